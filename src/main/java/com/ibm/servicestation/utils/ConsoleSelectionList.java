package com.ibm.servicestation.utils;

import java.util.ArrayList;

import org.eclipse.osgi.framework.console.CommandInterpreter;

/**
 * An array list for console objects that supports selection.
 * 
 */
public class ConsoleSelectionList<T> extends ArrayList<T>
{
  static final String COPYRIGHT = "Northwind Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Northwind Ltd. 2011, 2022"; //$NON-NLS-1$

  private static final long	  serialVersionUID	= 1L;

  /**
   * The selection is held apart from the list contents. Removing an element does not clear it;
   * only clear does.
   */
  private T        currentSelection;
  // Will be used for titling.
  private final String     name;

  public ConsoleSelectionList(String name) {
    this.name = name;
  }
  
  /**
   * Load the contents of this object.
   */
  public void load()
  {
  }

  @Override
  public void clear() {
    // Reset so the selection does not outlive the elements it pointed to.
    currentSelection = null;
    super.clear();
  }

  /**
   * Get the current selected object. Note that null would be returned if none is selected.
   * @return The current selection or null if none exist.
   */
  public T getCurrent()
  {
    return currentSelection;
  }
  
  /**
   * Get the current selected object. If currentSelection is empty, returns the passed object.
   * @return The current selection or the passed objects.
   */
  public T getCurrent(T def)
  {
    if (currentSelection == null) {
      return def;
    }
    return currentSelection;
  }
  
  /**
   * Performs a selection on the specified object. Any previous selections are replaced.
   * @param item The object to select
   * @return The selected object.
   */
  public T select(T item)
  {
    // The item need not be in the list, and null clears the selection.
    currentSelection = item;
    return item;
  }
  
  /**
   * Selects the specified index.
   * @param inx The index starting with index 1 as the first element!
   * @return The selected object.
   */
  public T select(int inx) throws IndexOutOfBoundsException {
    // Numbering starts at 1 to match printAllOn, so select(1) returns get(0). Passing 0 or a
    // number past the size throws IndexOutOfBoundsException.
    currentSelection = get(inx - 1);
    return currentSelection;
  }

  /**
   * Prints all of the contents of this collection, one numbered line
   * per element.
   *
   * @param ci  The console command interpreter
   */
  public void printAllOn(CommandInterpreter ci) {
    if (isEmpty()) {
      ci.println("No " + name + "(s)");
    } else {
      ci.println(name + "(s)");
      ci.println("--------------");
      // Starts at 1 so the printed numbers can be passed straight to select(int).
      int i = 1;
      for (T obj : this) {
        ci.println((i++) + ". " + obj);
      }
    }
  }

  public void printCurrentOn(CommandInterpreter ci) {
    if (currentSelection == null)
      ci.println("Current " + name + ": none!");
    else
      ci.println("Current " + name + ": " + currentSelection);
  }
}

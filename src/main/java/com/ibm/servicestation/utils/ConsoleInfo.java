/*
 * Collects console commands, each with optional parameter text and a description, and renders them
 * for an Equinox CommandInterpreter either as a captioned help listing or as the usage line of one
 * command. Commands are kept in the order addCommand was called, and getHelp prints them in that
 * order.
 */
package com.ibm.servicestation.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.framework.console.CommandInterpreter;

/**
 * Console framework support
 * 
 */
public class ConsoleInfo {

  static final String COPYRIGHT = "Northwind Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Northwind Ltd. 2011, 2022"; //$NON-NLS-1$

  /**
   * One registered command; toString renders "name params - desc", e.g. "show <id> - lists items",
   * or "show - lists items" when params is null.
   */
  private static class Command {
    private String  name;
    private String  params;
    private String  desc;

    public Command(String name, String params, String desc) {
      this.name     = name;
      this.params   = params;
      this.desc     = desc;
    }

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();

      s.append(name);
      if (params != null) {
        s.append(" ").append(params);
      }
      s.append(" - ").append(desc);

      return s.toString();
    }
  }

  private String               caption;
  private List<Command>        commands     = new ArrayList<Command>();

  public ConsoleInfo() {
  }

  public ConsoleInfo(String caption) {
    this.caption  = caption;
  }

  public void addCommand(String command, String description) {
    addCommand(command, null, description);
  }

  public void addCommand(String command, String parameters,
        String description) {
    // The assert only runs with assertions enabled; otherwise a null name is stored and can never
    // be matched by getUsage.
    assert command != null;
    commands.add(new Command(command, parameters, description));
  }

  public String getCaption() {
    return caption;
  }

  public String getHelp() {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw, true);
    try {
      // A caption that was never set prints as "---null---".
      pw.print("---");
      pw.print(getCaption());
      pw.println("---");
      for (Command command : commands) {
        pw.print("\t");
        pw.println(command);
      }
      pw.flush();
    } finally {
      pw.close();
    }
    return sw.toString();
  }

  public String getUsage(String name) {
    assert name != null;

    // The first command whose name matches wins, so a later duplicate is never reported.
    for (Command command : commands) {
      if (name.equals(command.name)) {
        return command.toString();
      }
    }

    return null;
  }

  public void printHelpOn(CommandInterpreter ci) {
    ci.println(getHelp());
  }

  public void printUsageOn(CommandInterpreter ci, String command) {
    // An unknown command prints "Usage is: null", since getUsage returns null.
    ci.println("Usage is: " + getUsage(command));
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }
}

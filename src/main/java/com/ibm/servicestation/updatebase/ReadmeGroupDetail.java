/*
 * Holds one readme group (a heading, a date string and a list of enhancement lines) and renders it
 * as an indented, dot-leader text block for diagnostic output.
 */
package com.ibm.servicestation.updatebase;

import java.util.ArrayList;
import java.util.List;

public class ReadmeGroupDetail {
   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

   private String       _heading      = null;
   private String       _date         = null;
   /**
    * Starts as an empty list; getEnhancements returns this same list and setEnhancements replaces
    * it, so setting null here makes dumpContents throw when it calls size.
    */
   private List<String> _enhancements = new ArrayList<>();

   public String getHeading() { return _heading; }

   public String getDate() { return _date; }

   public List<String> getEnhancements() { return _enhancements; }

   public void setHeading(String heading) {
      _heading = heading;
   }

   public void setDate(String date) {
      _date = date;
   }

   public void setEnhancements(List<String> enhancements) {
      _enhancements = enhancements;
   }

   public String dumpContents(boolean withEnhancements) {
      StringBuffer enhancements = new StringBuffer();

      String result;
      String blank      = "";          //$NON-NLS-1$
      String eol        = "\n";        //$NON-NLS-1$
      String eoblank    = eol + blank;
      String tab        = "    ";      //$NON-NLS-1$
      String tab2       = tab + tab;
      String bdTabGroup = eoblank + tab2 + tab;

      // The group header sits at 8 spaces and each field at 12; a null heading or date prints as
      // the quoted word null.
      result = eoblank + tab2 + "ReadmeGroupDetail .......... :" + //$NON-NLS-1$
            bdTabGroup + "Heading ................... : \"" + _heading //$NON-NLS-1$
            + "\"." + //$NON-NLS-1$
            bdTabGroup + "Date ...................... : \"" + getDate() //$NON-NLS-1$
            + "\"." + //$NON-NLS-1$
            bdTabGroup + "Number of enhancements .... : " + _enhancements.size() //$NON-NLS-1$
            + "."; //$NON-NLS-1$

      // Enhancements are added only when requested and present; tab2 widens to 12 spaces, so each
      // line sits at 16 spaces plus " => ", e.g. "fix" gives 16 spaces then " => fix".
      if (withEnhancements && (_enhancements.size() > 0)) {
         tab2 = tab2 + tab;
         enhancements.append(eoblank + tab2 + "Enhancement details ....... :"); //$NON-NLS-1$

         for (String enhancement : _enhancements) {
            enhancements.append(eoblank + tab2 + tab + " => " + enhancement); //$NON-NLS-1$
         } // for
      }

      result = result + enhancements.toString();

      return result;
   }

}

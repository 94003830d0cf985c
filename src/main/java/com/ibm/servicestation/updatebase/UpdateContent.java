/*
 * Holds the readme content of one update: a date, version and license version strings, a license
 * temporary directory and a list of readme groups. toString lays these out one per line and lists
 * each group by its position.
 */
package com.ibm.servicestation.updatebase;

import com.ibm.servicestation.utils.DateTimeFormat;

import java.util.Calendar;
import java.util.List;

public class UpdateContent {
   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

   private Calendar              _date;
   private List<ReadmeGroupDetail> _groupDetail;
   private String               _vrm;
   private String               _licenseVRM;
   private String _licenseTemporaryDirectory;

   public Calendar getDate() { return _date; }

   /**
    * Formatting goes through DateTimeFormat.Compact, the same formatter UpdateInfo.getDateTS uses,
    * so both show dates in one style.
    */
   public String getDateTS() {
      return DateTimeFormat.Compact.format(_date);
   }

   public String getVRM() { return _vrm; }

   public String getLicenseVRM() { return _licenseVRM; }

   public String getLicenseTemporaryDirectory() { return _licenseTemporaryDirectory; }

   public List<ReadmeGroupDetail> getGroupDetail() { return _groupDetail; }

   public void setDate(Calendar date) {
      _date = date;
   }

   /**
    * The list is kept by reference, so later changes to it show up here; it may stay null, which
    * toString handles.
    */
   public void setGroupDetail(List<ReadmeGroupDetail> groupDetail) {
      _groupDetail = groupDetail;
   }

   public void setVRM(String vrm) {
      _vrm = vrm;
   }

   public void setLicenseVRM(String licenseVRM) {
      _licenseVRM = licenseVRM;
   }

   public void setLicenseTemporaryDirectory(String licenseTemporaryDirectory) {
      _licenseTemporaryDirectory = licenseTemporaryDirectory;
   }

   @Override
   public String toString() {
      StringBuffer result = new StringBuffer(getClass().getName()
            + ":"); //$NON-NLS-1$
      String EOL = "\n";   //$NON-NLS-1$
      int ix = 0;
      result.append(EOL + "Date (TS): " + getDateTS() //$NON-NLS-1$
            + EOL + "VRM: " + getVRM() //$NON-NLS-1$
            + EOL + "License VRM: " + getLicenseVRM() //$NON-NLS-1$
            + EOL + "License Temporary Directory: " + getLicenseTemporaryDirectory() //$NON-NLS-1$
            + EOL + "List of Readme Group Details: " //$NON-NLS-1$
            );

      if (getGroupDetail() != null) {
         for (ReadmeGroupDetail rgd : getGroupDetail()) {
            ix += 1;
            // %02d gives at least two digits and %-20s left-justifies the date in a 20-character
            // field; e.g. the first group with date "r1" and heading "Fixes" prints "    01.- [
            // r1" plus 18 spaces, then " ] : Fixes".
            result.append(EOL + "    " + String.format("%02d", ix) + ".- " + String.format("[ %-20s ] : ", rgd.getDate()) + rgd.getHeading()); //$NON-NLS-1$ //$NON-NLS-2$
         }
      } else {
         // Printed right after the list label, on the same line.
         result.append("null"); //$NON-NLS-1$
      }

      return result.toString();
   }
}

/*
 * Describes one available update: id, product key, version, license version, size, date,
 * description and optional readme content. It offers two text forms, toString on one line and
 * getContents over several lines, and can build a placeholder UpdateContent when no readme exists.
 */
package com.ibm.servicestation.updatebase;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.utils.DateTimeFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UpdateInfo {
   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$


   private Calendar date;
   private String   description;
   private String   id;
   private long     size;
   private String   version;
   /**
    * Read and written only through getProductKey and setProductKey, and printed as product in both
    * text forms.
    */
   private String   product;
   private String   licenseVRM;
   /**
    * Stays null until setReadmeContent is called; getDefaultReadmeContent neither reads nor fills
    * it.
    */
   private UpdateContent readmeContent;

   public String getProductKey() {
      return product;
   }

   public void setProductKey(String productKey) {
      this.product = productKey;
   }

   public Calendar getDate() {
      return date;
   }

   public String getDateTS() {
      return DateTimeFormat.Compact.format(date);
   }

   public String getDescription() {
      return description;
   }

   public String getId() {
      return id;
   }

   public long getSize() {
      return size;
   }

   public String getVersion() {
      return version;
   }

   public String getLicenseVRM() {
      return licenseVRM;
   }

   public UpdateContent getReadmeContent() { return readmeContent; }

   /**
    * Builds a new UpdateContent on each call with one group whose heading is
    * Messages.no_readme_available; the content's date, version strings and directory, and the
    * group's date, all stay null, and the result is returned without being stored in
    * readmeContent.
    */
   public UpdateContent getDefaultReadmeContent () {
      UpdateContent defaultContent = new UpdateContent();
      List<ReadmeGroupDetail> rgdList = new ArrayList<ReadmeGroupDetail>();
      ReadmeGroupDetail rgd = new ReadmeGroupDetail();
      rgd.setHeading(Messages.no_readme_available);
      rgdList.add(rgd);
      defaultContent.setGroupDetail(rgdList);
      return defaultContent;
   }

   public void setDate(Calendar date) {
      this.date = date;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setId(String id) {
      this.id = id;
   }

   public void setSize(long size) {
      this.size = size;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public void setLicenseVRM(String licenseVRM) {
      this.licenseVRM = licenseVRM;
   }

   public void setReadmeContent (UpdateContent readmeContent) { this.readmeContent = readmeContent; }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("UpdateInfo [date="); //$NON-NLS-1$
      // Appends the Calendar's own toString, unlike getDateTS, which uses the compact format.
      builder.append(date);
      builder.append(", description="); //$NON-NLS-1$
      builder.append(description);
      builder.append(", id="); //$NON-NLS-1$
      builder.append(id);
      builder.append(", product="); //$NON-NLS-1$
      builder.append(product);
      builder.append(", size="); //$NON-NLS-1$
      builder.append(size);
      builder.append(", version="); //$NON-NLS-1$
      builder.append(version);
      builder.append(", licenseVRM="); //$NON-NLS-1$
      builder.append(licenseVRM);
      builder.append("]"); //$NON-NLS-1$
      return builder.toString();
   }

   /**
    * Omits the date and readme content; each field starts a new line with one leading space, and
    * an unset size shows as 0.
    */
   public String getContents () {
      String result = "\nUpdateInfo:"; //$NON-NLS-1$
      result = result + "\n Id: " + id; //$NON-NLS-1$
      result = result + "\n Description: " + description; //$NON-NLS-1$
      result = result + "\n Version: " + version; //$NON-NLS-1$
      result = result + "\n LicenseVRM: " + licenseVRM; //$NON-NLS-1$
      result = result + "\n Product: " + product; //$NON-NLS-1$
      result = result + "\n Size: " + size; //$NON-NLS-1$
      return result;
   }
}

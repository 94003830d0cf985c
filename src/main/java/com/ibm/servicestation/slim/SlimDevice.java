/*
 * Holds one device's inventory record as a mutable bean: addressing (IP address, pid, serial
 * number, model), fabric and control-group labels, a SlimDeviceType, login credentials and an
 * optional certificate. Every field is set and read through plain accessors with no checks, so any
 * value, null included, is stored as given. Instances can be copied with clone, written through
 * Java serialization, and rendered for logs with toString.
 */
package com.ibm.servicestation.slim;

import com.ibm.servicestation.utils.StringHelper;

import java.io.Serializable;

/**
 * A class that represents device information.
 */
public class SlimDevice implements Cloneable, Serializable {
   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

   /**
    * Fixed stream version for Java serialization; changing it makes instances serialized under the
    * old value fail to deserialize with an InvalidClassException.
    */
   private static final long serialVersionUID = 1L;

   public static final String SUB = "sub";

   private String controlGroup;
   private String description;
   private SlimDeviceType deviceType;
   private String fabricFlag;
   private String fabricName;
   private String ipAddress;
   /**
    * Starts at -1 and keeps that value until setLastModified is called, so a freshly built device
    * can be told apart from one that has been given a value.
    */
   private long lastModified = -1;
   private String model;
   private String pid;

   private String serialNumber;
   private boolean userDefined;

   private String userName;
   private String password;
   /**
    * Stored and returned as the same array reference, so whoever passes it in or reads it out
    * shares its bytes with this device.
    */
   private byte[] certificate;

   @Override
   public SlimDevice clone() {

      try {

         // Object.clone makes a shallow field-by-field copy: the strings and the enum are
         // immutable, but the clone and the original share one certificate array, so writing into
         // its bytes through either object changes both.
         final SlimDevice clone = (SlimDevice) super.clone();
         return clone;

      } catch (final CloneNotSupportedException exception) {

         // Should never happen because this class implements Cloneable.
         throw new Error();
      }
   }

   public String getControlGroup() {
      return controlGroup;
   }

   public String getDescription() {
      return description;
   }

   public SlimDeviceType getDeviceType() {
      return deviceType;
   }

   public String getFabricFlag() {
      return fabricFlag;
   }

   public String getFabricName() {
      return fabricName;
   }

   public String getIpAddress() {
      return ipAddress;
   }

   public long getLastModified() {
      return lastModified;
   }

   public String getModel() {
      return model;
   }

   public String getPid() {
      return pid;

   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(final String s) {
      userName = s;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(final String s) {
      password = s;
   }

   public void setCertificate(final byte[] b) {
      certificate = b;
   }

   public byte[] getCertificate() {
      return certificate;
   }

   public String getSerialNumber() {
      return serialNumber;
   }

   public boolean isUserDefined() {
      return userDefined;
   }

   public void setControlGroup(final String controlGroup) {
      this.controlGroup = controlGroup;
   }

   public void setDescription(final String description) {
      this.description = description;
   }

   public void setDeviceType(final SlimDeviceType deviceType) {
      this.deviceType = deviceType;
   }

   public void setFabricFlag(final String fabricFlag) {
      this.fabricFlag = fabricFlag;
   }

   public void setFabricName(final String fabricName) {
      this.fabricName = fabricName;
   }

   public void setIpAddress(final String ipAddress) {
      this.ipAddress = ipAddress;
   }

   public void setLastModified(final long lastModified) {
      this.lastModified = lastModified;
   }

   public void setModel(final String model) {
      this.model = model;
   }

   public void setPid(final String pid) {
      this.pid = pid;
   }

   public void setSerialNumber(final String serialNumber) {
      this.serialNumber = serialNumber;
   }

   public void setUserDefined(final boolean userDefined) {
      this.userDefined = userDefined;
   }

   @Override
   public String toString() {
      // Every field is printed as is except the password, which passes through
      // StringHelper.password first; the certificate bytes are left out of the text entirely.
      return String.format("SlimDevice [pid=%s, ipAddress=%s, userName=%s, password=%s, " //$NON-NLS-1$
            + "userDefined=%s, description=%s, lastModified=%s, controlGroup=%s, deviceType=%s, " //$NON-NLS-1$
            + "fabricFlag=%s, fabricName=%s, model=%s, serialNumber=%s]", pid, //$NON-NLS-1$
            ipAddress, userName, StringHelper.password(password), userDefined, description,
            lastModified, controlGroup, deviceType, fabricFlag, fabricName, model, serialNumber);
   }
}

package com.ibm.servicestation.updatebase;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Most methods declare Exception, but performUpdate declares no checked exception, so its failures
 * can surface only as unchecked exceptions. getUpdateError turns a thrown exception into an
 * Eclipse IStatus. The version getters declare no checked exception either.
 * reflashSectionsAvailable is passed to performUpdate as a plain int, with no range stated in this
 * interface.
 */
public interface IUpdateAdmin {
   static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
         + "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

   /**
    * Returns the UpdateContent for the given update.
    * @return Object containing details of readme data for an update.
    * @throws Exception
    */
   public UpdateContent getUpdateContent(String updateId) throws Exception;

   /**
    * @param refresh Boolean indicating whether to refresh the contents from the source or not.
    * @return List of available updates.
    * @throws Exception
    */
   public List<UpdateInfo> getUpdate(String productKey, boolean refresh) throws Exception;

   /**
    * @return Boolean indicating whether development mode is active.
    * @throws Exception
    */
   public boolean isDevelopmentMode() throws Exception;

   /**
    * Perform an update.
    * @param updateId The Id of the update to perform.
    */
   public void performUpdate(String productKey, String updateId, int reflashSectionsAvailable);

   /**
    * @return String containing the current, full application version.
    */
   public String getCurrentFullApplicationVersion();

   /**
    * @return String containing the current application version.
    */
   public String getCurrentApplicationVersion();

   /**
    * @return String containing the current SMCLI CLI version.
    */
   public String getCurrentSmcliVersion();

   /**
    * @return String containing the current XCLI CLI version.
    */
   public String getCurrentXcliVersion();

   /**
    * @return String containing the current DSCLI CLI version.
    */
   public String getCurrentDscliVersion();

   /**
    * @return String containing the current MCP Update version.
    */
   public String getCurrentMcpUpdateVersion();

   /**
    * @return String containing the current DB2 version.
    */
   public String getCurrentDB2Version();

   /**
    * @return String containing the current Discmgr version.
    */
   public String getCurrentDiscmgrVersion();

   /**
    * @return String containing the current Sensor version.
    */
   public String getCurrentSensorVersion();

   /**
    * @return String containing the mdc version.
    */
   public String getCurrentMdcVersion();

   /**
    * @return String containing the websphere liberty version.
    */
   public String getCurrentWebsphereLibertyVersion();

   /**
    * @return String containing the current patch level.
    */
   public String getCurrentPatchLevel();

   /**
    * @return String containing the current efix version.
    */
   public String getCurrentEfixVersion();

   /**
    * Get Eclipse Status Code from an exception that is specific to an update method.
    */
   public IStatus getUpdateError(Throwable e);
}

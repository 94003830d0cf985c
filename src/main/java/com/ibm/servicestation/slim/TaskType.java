package com.ibm.servicestation.slim;

/**
 * Meaning of the SLIM Task Types.
 */
public enum TaskType
{
  /**
   * Identifies a brocade collection task.
   */
  BROCADE_COLLECTION,

  /**
   * Identifies a cisco collection task.
   */
  CISCO_COLLECTION,

  /**
   * Identifies a ds4000 collection task.
   */
  DS4000_COLLECTION,

  /**
   * Identifies a ds8000 collection task.
   */
  DS8000_COLLECTION,

  /**
   * Identifies a netapp collection task.
   */
  NETAPP_COLLECTION,

  /**
   * Identifies a svc collection task.
   */
  SVC_COLLECTION,

  /**
   * Identifies a xiv collection task.
   */
  XIV_COLLECTION,

}

package com.ibm.servicestation.internal.audit;

/**
 * 
 * Singleton used to synchronize access to all audit files. This enum ensures
 * that there will be only one instance of the lock.
 * 
 */
public enum AuditLogLock {
    /**
     * Locked by both AuditLogEntry.write and AuditLogModel.readRolling.
     */
    INSTANCE
}

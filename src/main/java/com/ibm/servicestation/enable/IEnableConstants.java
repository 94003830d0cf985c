package com.ibm.servicestation.enable;

/**
 * Status codes are bit flags: MISSING_PREREQUISITE 0x100, SYSTEM_SUSPENDED 0x200, NOT_CONFIGURED
 * 0x400. The low bits 1, 2, 4 and 8 name what is not configured.
 */
public interface IEnableConstants {
    String COPYRIGHT = "Confidential\nExample Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    int WORLD_CHANGED = 0x00;
    int ENABLE_CHANGED = 0x01;

    /**
     * Constatnt code for missing prerequisite
     */
    int MISSING_PREREQUISITE = 1 << 8;
    /**
     * Constatnt code for system suspended
     */
    int SYSTEM_SUSPENDED = 1 << 9;
    /**
     * Constatnt code for component(s) are not configured.
     * 
     * @see #NETWORK_NOT_CONFIGURED
     * @see #REGISTRATION_NOT_CONFIGURED
     */
    int NOT_CONFIGURED = 1 << 10;
    /**
     * Constatnt code for network interface is not configured
     */
    int NETWORK_NOT_CONFIGURED = 1 << 10 | 2;
    /**
     * Constatnt code for clock configuration is not set
     */
    int CLOCK_NOT_CONFIGURED = 1 << 10 | 1;
    /**
     * Constatnt code for registration(or permission) is not configured
     */
    int REGISTRATION_NOT_CONFIGURED = 1 << 10 | 4;
    /**
     * Constatnt code for HTTP connectivity is not set
     */
    int CONNECTIVITY_NOT_CONFIGURED = 1 << 10 | 8;

    /**
     * ENABLED is 0x800, apart from the NOT_CONFIGURED detail bits.
     */
    int ENABLED = 1 << 11;

    /**
     * Constatnt code for running enable component in embedded mode.
     */
    int EMBEDDED = 1 << 14;
    /**
     * DEBUG is 0x4000 | 0x8000 = 0xC000. It includes the EMBEDDED bit, so a mask test for EMBEDDED
     * also matches DEBUG.
     */
    int DEBUG = 1 << 14 | 1 << 15;
}

package com.ibm.servicestation.slim;

/**
 * Each constant maps to a slim type string that differs from its name, so compare using
 * toSlimType, not name().
 */
public enum SlimDeviceType {

	/**
	 * Device type for Brocade switches.
	 */
	BROCADE("brocade"), //$NON-NLS-1$

	/**
	 * Device type for Cisco switches.
	 */
	CISCO("cisco"), //$NON-NLS-1$

	/**
	 * Device type for DS8000 devices.
	 */
	DS8000("ds8k"), //$NON-NLS-1$

	/**
	 * Device type for NetApp devices.
	 */
	NETAPP("vfiler"), //$NON-NLS-1$

	/**
	 * Device type for SVC devices.
	 */
	SVC("svc"), //$NON-NLS-1$

	/**
	 * Device type for XIV devices.
	 */
	XIV("xiv"), //$NON-NLS-1$

	/**
	 * Device type for Storwize V7000 Unified devices.
	 */
	V7000_UNIFIED("V7000Unified"), //$NON-NLS-1$

	/**
	 * Device type for FlashSystem devices.
	 */
	IBM_FLASHSYSTEM("IbmFlashSystem"), //$NON-NLS-1$

	/**
	 * Device type for older FlashSystem devices.
	 */
	IBM_FLASHSYSTEM_OLD("IbmFlashSystemOld"); //$NON-NLS-1$

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0" //$NON-NLS-1$
			+ "\n(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	/**
	 * Exact, case-sensitive match, so "v7000unified" finds nothing. Unknown strings return null,
	 * and a null argument throws NullPointerException.
	 */
	public static SlimDeviceType fromSlimType(final String slimType) {

		for (final SlimDeviceType enumItem : values()) {

			if (slimType.equals(enumItem.toSlimType())) {

				return enumItem;
			}
		}
		return null;
	}

	private final String slimType_;

	SlimDeviceType(final String slimType) {
		slimType_ = slimType;
	}

	public String toSlimType() {
		return slimType_;
	}
}

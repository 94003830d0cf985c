package com.ibm.servicestation.notification;

/**
 * This interface marks any Receiver which is used to send remote notifications to.
 *
 */
public interface IRemoteNotificationReceiver {

    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";

    /**
     * The key of the notification protocol.
     */
    static final String NOTIFICATION_PROTOCOL = "notification.protocol";

    /**
     * Each remote receiver exposes its configuration only through this accessor; the interface
     * declares no sending method of its own.
     */
    public ReceiverSettings getSettings();

}

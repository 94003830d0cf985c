package com.ibm.servicestation.security;

import com.ibm.servicestation.utils.I18nUtils;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.Locale;

public class UserContext {
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";

    /**
     * A thread started after a value is set inherits that value, copied when the thread is
     * created. Later changes in either thread are not seen by the other. Threads start with no
     * authorization.
     */
    private static final InheritableThreadLocal<IAuthorization> userAuthorization = new InheritableThreadLocal<IAuthorization>() {

        @Override
        protected IAuthorization initialValue() {
            return null;
        }
    };

    private static final InheritableThreadLocal<Locale> userLocale = new InheritableThreadLocal<Locale>() {
        @Override
        protected Locale initialValue() {
            // Evaluated on a thread's first get, or on the first get after remove, so the JVM
            // default locale at that moment is used.
            return Locale.getDefault();
        };
    };

    /**
     * Checks if an action represented by the specified permission is granted for the current user. In case the permission is not authorized an {@link AccessControlException} is thrown.
     * 
     * @param permission The permission representing the action to check the authorization for.
     */
    public static void authorize(final Permission permission) throws AccessControlException {
        final IAuthorization authorization = getAuthorization();
        // No authorization on this thread means denial, reported by an exception like any refused
        // permission.
        if (authorization == null) {
            throw new AccessControlException("No authorization");
        }
        authorization.authorize(permission);
    }

    /*
     * Determines whether the action represented by the specified permission is granted for the current user. Returns false if there is no authorization for the current thread.
     */
    public static boolean canAuthorize(final Permission permission) {
        final IAuthorization authorization = getAuthorization();
        if (authorization == null) {
            return false;
        }
        return authorization.canAuthorize(permission);
    }

    /**
     * Returns the current authorization for the logged on user if the thread is working on the user. It might be null otherwise.
     * 
     * @return The authorization for the thread a user is currently working on or null.
     */
    public final static IAuthorization getAuthorization() {
        return userAuthorization.get();
    }

    /**
     * Returns the current locale the user selected at his WEB interface.
     * 
     * @return The current locale which matches the locale used in the WEB interface.
     */
    public final static Locale getLocale() {
        return userLocale.get();
    }

    /*
     * Sets the user authorization for the current thread.
     */
    public final static void setAuthorization(final IAuthorization authorization) {
        if (authorization == null) {
            // remove rather than set(null): the next get runs initialValue again, which also
            // yields null.
            userAuthorization.remove();
        } else {
            userAuthorization.set(authorization);
        }
    }

    /*
     * Sets the locale to be used for the user's WEB interface.
     */
    public final static void setLocale(final Locale locale) {
        if (locale == null) {
            // Removing the value makes the next getLocale fall back to the JVM default locale.
            userLocale.remove();
        } else if (locale.getCountry().isEmpty()) {
            // A language-only locale has its country filled in by I18nUtils before it is stored.
            final Locale localLocale = I18nUtils.resolveCountryByLanguage(locale);
            userLocale.set(localLocale);
        } else {
            userLocale.set(locale);
        }
    }

}

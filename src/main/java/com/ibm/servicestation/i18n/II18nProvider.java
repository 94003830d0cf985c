package com.ibm.servicestation.i18n;

import java.util.Locale;

public interface II18nProvider {
	static final String COPYRIGHT = "Example Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022";

	/**
	 * I18n passes its message key as the first argument. No locale is given, so the provider
	 * chooses one.
	 */
	String bind(String type, Object... bindings);
	
	/**
	 * Returns the message for the given key bound for a particular {@link Locale}.
	 *
	 * @param locale the locale
	 * @param messageKey the message key
	 * @param substitutions the message arguments
	 * @return the locale message
	 */
	String bind(Locale locale, String messageKey, Object... substitutions);
}

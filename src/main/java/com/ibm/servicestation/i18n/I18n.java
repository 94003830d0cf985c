/*
 * Static entry point for message lookup: every bind call forwards to the II18nProvider held for
 * the current thread. A thread with no provider set gets a fallback that returns
 * Messages.message_not_found bound with the key. setProvider installs a provider for the calling
 * thread, and threads created from it afterwards inherit that provider.
 */
package com.ibm.servicestation.i18n;

import com.ibm.servicestation.core.Messages;

import java.util.Locale;

import org.eclipse.osgi.util.NLS;

public class I18n {
	
	static final String COPYRIGHT = "Example Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Fallback provider: it never translates, dropping the locale and bindings and reporting only
	 * the missing key.
	 */
	private static class DefaultProvider implements II18nProvider {
		@Override
		public String bind(String messageKey, Object... bindings) {
			return NLS.bind(Messages.message_not_found, messageKey);
		}

		@Override
		public String bind(Locale locale, String messageKey,
				Object... substitutions) {
			return NLS.bind(Messages.message_not_found, messageKey);
		}
	}
	
	private static DefaultProvider defaultProvider = new DefaultProvider();

	/**
	 * Inheritable, so a child thread starts with its parent's provider at creation time; later
	 * changes in either thread stay separate.
	 */
	private static final InheritableThreadLocal<II18nProvider> global 
	= new InheritableThreadLocal<II18nProvider>() {
		
		@Override
		protected II18nProvider initialValue() {
			return defaultProvider;
		}
	};
	
	public static String bind(String messageKey, Object... bindings) {
		return getProvider().bind(messageKey, bindings);
	}
	
	public static String bind(Locale locale, String messageKey,
			Object... substitutions) {
		return getProvider().bind(locale, messageKey, substitutions);
	}
	
	public static final II18nProvider getProvider() {
		return global.get();
	}
	
	public static final void setProvider(II18nProvider p) {
		// null resets to the default provider
		if (p == null) {
			// remove() clears this thread's value, so the next get runs initialValue and returns
			// the default provider again.
			global.remove();
		} else {
			global.set(p);
		}
	}
}

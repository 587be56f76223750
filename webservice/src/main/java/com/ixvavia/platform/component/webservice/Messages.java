/*
 * Looks up text by key in a resource bundle named after this class, with its dots turned into
 * slashes. When arguments are given, it fills them in with MessageFormat for the same locale. The
 * two shorter forms use the JVM default locale.
 */
package com.ixvavia.platform.component.webservice;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static String MESSAGE_BUNDLE_NAME = Messages.class.getName()
			.replace(".", "/");

	public static String getMessage(String messageId) {
		return getMessage(Locale.getDefault(), messageId, null);
	}

	public static String getMessage(String messageId, Object[] params) {
		return getMessage(Locale.getDefault(), messageId, params);
	}

	public static String getMessage(Locale locale, String messageId,
			Object[] params) {
		String message = null;
		ResourceBundle bundle = ResourceBundle.getBundle(MESSAGE_BUNDLE_NAME,
				locale, Messages.class.getClassLoader());
		if (bundle == null) {
			throw new NullPointerException();
		}

		try {
			// A missing key throws MissingResourceException, which is swallowed below, so message
			// stays null and null is returned. A missing bundle fails earlier in getBundle and is
			// not caught.
			message = bundle.getString(messageId);
			if (message == null) {
				return null;
			}
		} catch (MissingResourceException e) {
		}

		return getFormattedString(locale, message, params);
	}

	private static String getFormattedString(Locale locale, String msgtext,
			Object[] params) {
		if (params != null && msgtext != null) {
			StringBuffer b = new StringBuffer(100);
			MessageFormat mf = new MessageFormat(msgtext);
			mf.setLocale(locale);
			b.append(mf.format(params));
			return b.toString();
		}
		return msgtext;
	}
}

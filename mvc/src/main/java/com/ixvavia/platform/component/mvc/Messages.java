/*
 * Looks up a message text by id in a resource bundle and, when parameters are given, fills them in
 * with MessageFormat. The two shorter overloads fix the locale to simplified Chinese and pass on
 * to the locale-aware one.
 */
package com.ixvavia.platform.component.mvc;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    public static final String MESSAGE_ID_LOGIN_TIMETOUT = "framework.mvc.LOGIN_TIMEOUT";

    public static final String MESSAGE_ID_REFUSE_ACCESS = "framework.mvc.REFUSE_ACCESS";

    /**
     * Yields "com/ixvavia/platform/component/mvc/Messages", the base name of the properties
     * files.
     */
    private static String MESSAGE_BUNDLE_NAME = Messages.class.getName().replace(".", "/");

    public static String getMessage(String messageId) {
        return getMessage(Locale.SIMPLIFIED_CHINESE, messageId, null);
    }

    public static String getMessage(String messageId, Object[] params) {
        return getMessage(Locale.SIMPLIFIED_CHINESE, messageId, params);
    }

    public static String getMessage(Locale locale, String messageId, Object[] params) {
        String message = null;

        // The bundle is loaded through the thread's context class loader, so it comes from
        // whatever loader the calling thread has set.
        ResourceBundle bundle =
            ResourceBundle.getBundle(MESSAGE_BUNDLE_NAME, locale, Thread.currentThread().getContextClassLoader());
        if (bundle == null) {
            throw new NullPointerException();
        }

        // A missing key is swallowed, which leaves message null, and null is returned.
        try {
            message = bundle.getString(messageId);
            if (message == null) {
                return null;
            }

        } catch (MissingResourceException e) {
        }

        return getFormattedString(locale, message, params);
    }

    private static String getFormattedString(Locale locale, String msgtext, Object[] params) {
        String localizedStr = null;

        // With no params or no text, the text is returned as found. Otherwise "Hi {0}" with {"Li"}
        // gives "Hi Li".
        if (params == null || msgtext == null) {
            localizedStr = msgtext;
        }
        else {

            MessageFormat mf = new MessageFormat(msgtext);

            mf.setLocale(locale);
            localizedStr = mf.format(params);
        }

        return localizedStr;
    }

}

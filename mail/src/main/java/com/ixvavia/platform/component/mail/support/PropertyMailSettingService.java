/*
 * Builds fresh setting objects from platform properties on each call, so property changes show up
 * on the next lookup. Both getters go through read, which fills the shared host, port and
 * credential fields and reports whether a host exists, and property, which trims values and maps
 * blanks to a default.
 */
package com.ixvavia.platform.component.mail.support;

import com.ixvavia.platform.component.common.config.PropertyResourceConfigurer;
import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.mail.MailSettingService;
import com.ixvavia.platform.component.mail.setting.MailSetting;
import com.ixvavia.platform.component.mail.setting.Pop3Setting;
import com.ixvavia.platform.component.mail.setting.SmtpSetting;
import com.ixvavia.platform.component.mail.setting.SmtpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 默认邮件设置: one SMTP server per type and one POP3 mailbox, read from the platform properties
 * (META-INF/conf/*.properties) on every call:
 * <pre>
 * com.ixvavia.platform.component.mail.smtp.primary.host / port / auth / username / password / from
 * com.ixvavia.platform.component.mail.smtp.secondary.(same keys)
 * com.ixvavia.platform.component.mail.pop3.enable / host / port / username / password / frequency
 * </pre>
 * A server without host is not configured.
 */
@Activate
public class PropertyMailSettingService implements MailSettingService {

    public static final String SMTP_PREFIX = "com.ixvavia.platform.component.mail.smtp.";

    public static final String POP3_PREFIX = "com.ixvavia.platform.component.mail.pop3.";

    @Override
    public Collection<SmtpSetting> getSmtpSetting(SmtpType smtpType) {
        // For PRIMARY this gives "com.ixvavia.platform.component.mail.smtp.primary.".
        String prefix = SMTP_PREFIX + smtpType.name().toLowerCase() + ".";
        List<SmtpSetting> settings = new ArrayList<SmtpSetting>();
        SmtpSetting setting = new SmtpSetting();
        // Only one server per type can be configured here, so the list holds zero or one entries.
        if (read(setting, prefix, "25")) {
            setting.setFrom(property(prefix + "from", null));
            settings.add(setting);
        }
        // Returned empty rather than null when no host is set, as the interface promises.
        return settings;
    }

    @Override
    public Pop3Setting getPop3Setting() {
        Pop3Setting setting = new Pop3Setting();
        // With no host there is no mailbox, and enable and frequency are not read at all.
        if (!read(setting, POP3_PREFIX, "110")) {
            return null;
        }
        setting.setEnable(Boolean.parseBoolean(property(POP3_PREFIX + "enable", "false")));
        // A non-numeric frequency or port makes parseInt throw NumberFormatException to the
        // caller.
        setting.setFrequency(Integer.parseInt(property(POP3_PREFIX + "frequency", "5")));
        return setting;
    }

    private boolean read(MailSetting setting, String prefix, String defaultPort) {
        setting.setHost(property(prefix + "host", null));
        // Returns before the other keys are read, leaving the remaining fields at their defaults.
        if (setting.getHost() == null) {
            return false;
        }
        setting.setPort(Integer.parseInt(property(prefix + "port", defaultPort)));
        setting.setNeedAuth(Boolean.parseBoolean(property(prefix + "auth", "false")));
        setting.setUsername(property(prefix + "username", null));
        setting.setPassword(property(prefix + "password", null));
        return true;
    }

    private String property(String key, String defaultValue) {
        String value = PropertyResourceConfigurer.getInstance().getProperty(key);
        // A blank value counts as missing, and " 25 " becomes "25" before it is parsed.
        return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
    }
}

package com.ixvavia.platform.component.mail.setting;

/**
 * PRIMARY servers are tried first, SECONDARY ones when all of them fail.
 */
public enum SmtpType {
    PRIMARY, SECONDARY
}

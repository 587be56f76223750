/*
 * Holds one plain-text mail in five mutable fields with no validation; callers fill it, and
 * JavaMailSenderImpl.send reads each getter to build a UTF-8 MIME message.
 */
package com.ixvavia.platform.component.mail.internal;

import java.util.Date;

/**
 * 纯文本邮件.
 */
public class SimpleMailMessage {

    /**
     * When null, JavaMailSenderImpl sets no From header on the message.
     */
    private String from;
    private String to;
    private String subject;
    private String text;
    /**
     * May stay null: JavaMailSenderImpl then stamps the current time just before the message is
     * saved and sent.
     */
    private Date   sentDate;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    @Override
    public String toString() {
        return "SimpleMailMessage: from=" + from + "; to=" + to + "; sentDate=" + sentDate
               + "; subject=" + subject + "; text=" + text;
    }
}

/*
 * Polls a POP3 mailbox periodically by scheduling a MailReceiverTask on a single-thread scheduler.
 * The receiver and the setting service come from the default extensions, and the setters can swap
 * them before start. start reads the POP3 setting, does nothing if it is missing or disabled, and
 * otherwise schedules the task. stop cancels the scheduled task and clears the running flag. The
 * scheduler itself is kept, so start can schedule again, which restart relies on.
 */
package com.ixvavia.platform.component.mail.support;

import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.mail.MailReceiver;
import com.ixvavia.platform.component.mail.MailSettingService;
import com.ixvavia.platform.component.mail.setting.Pop3Setting;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pop3 服务器.
 * 
 */
public class Pop3Server {

    private static Logger              logger                 = LoggerFactory
                                                                  .getLogger(Pop3Server.class);

    private MailSettingService         mailSettingService;

    /** 是否正在运行. */
    private volatile boolean           running                = false;

    private MailReceiver  mailReceiver;

    /**
     * A single thread, so polling runs of this server never execute concurrently.
     */
    private final ScheduledExecutorService scheduler              = Executors
                                                                      .newScheduledThreadPool(
                                                                          1);
    private ScheduledFuture<?>         future;

    public Pop3Server() {
        mailReceiver = ExtensionLoader.getExtensionLoader(MailReceiver.class)
                .getDefaultExtension();
        mailSettingService = ExtensionLoader.getExtensionLoader(
                MailSettingService.class).getDefaultExtension();

    }

    public void start() {

        // Prevents a second task from being scheduled while one is active.
        if (running == true) {
            logger.info("Pop3Server has been running....");
            return;
        }
        Pop3Setting currentPop3Setting = mailSettingService.getPop3Setting();
        if(currentPop3Setting==null){
            logger.info("currentPop3Setting was not config");
            return;
        }
        if (!currentPop3Setting.isEnable()) {
            logger.info("currentPop3Setting was not open");
            return;
        }
        MailReceiverTask mailReceiverTask = new MailReceiverTask(
                currentPop3Setting, mailReceiver);
        // The frequency serves as both the initial delay and the period, in minutes: with a
        // frequency of 5, the first poll runs five minutes after start and then every five
        // minutes.
        future = scheduler.scheduleAtFixedRate(mailReceiverTask,
                currentPop3Setting.getFrequency(),
                currentPop3Setting.getFrequency(), TimeUnit.MINUTES);

        running = true;
        logger.info("Pop3 Server start OK!");
    }

    public void stop() {

        // Nothing to do if start never scheduled a task or the task was already cancelled.
        if (future == null || future.isCancelled()) {
            return;
        }
        try {
            // Passing true interrupts a poll that is in progress.
            future.cancel(true);
            running = false;

        } catch (Throwable tx) {
            logger.error("error while destory", tx);
        }

    }

    public void pause() {

    }

    public void restart() {
        // Only a running server is restarted; start re-reads the POP3 setting, so a changed
        // frequency or enable flag takes effect here.
        if (isRunning()) {
            this.stop();
            this.start();
        }

    }

    public boolean isRunning() {
        return running;
    }

    public void setMailSettingService(MailSettingService mailSettingService) {
        this.mailSettingService = mailSettingService;
    }

    public MailSettingService getMailSettingService() {
        return mailSettingService;
    }

    public MailReceiver getMailReceiver() {
        return mailReceiver;
    }

    public void setMailReceiver(MailReceiver mailReceiver) {
        this.mailReceiver = mailReceiver;
    }

}

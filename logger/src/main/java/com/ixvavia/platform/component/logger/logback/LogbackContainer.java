/*
 * Builds the Logback configuration in code at startup: it registers five custom pattern words,
 * creates a console appender and three rolling file appenders (info, warn and SQL), and attaches
 * all four to the root logger. The log directory is read once in the constructor and the root
 * level at startup, both from EnvironmentHolder properties. Conversion words are registered before
 * any encoder starts, and each appender is started only after it is fully configured.
 */
package com.ixvavia.platform.component.logger.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.action.ConversionRuleAction;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.spi.FilterReply;

import com.ixvavia.platform.component.common.Container;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.common.extension.Activate;
import com.ixvavia.platform.component.logger.logback.appender.MessageFormatRollingFileAppender;
import com.ixvavia.platform.component.logger.logback.converter.AppNameConverter;
import com.ixvavia.platform.component.logger.logback.converter.ClientIPConverter;
import com.ixvavia.platform.component.logger.logback.converter.FreeMemoryConverter;
import com.ixvavia.platform.component.logger.logback.converter.RequestIdConverter;
import com.ixvavia.platform.component.logger.logback.converter.UserNameConverter;

import org.slf4j.LoggerFactory;

@Activate
public class LogbackContainer implements Container {
    /**
     * Directory for active and archived log files; set once in the constructor and used as the
     * prefix of every file path and rolling pattern.
     */
    private String  logPath;
    private static final String LOG_FILE_INFO = "cap-info.log";
    private static final String LOG_FILE_WARN = "cap-warn.log";
    private static final String LOG_FILE_SQL = "cap-sql.log";
    /**
     * The words %appName, %requestId, %clientIP, %userName and %freeMem only parse because
     * doInitializer registers them before building encoders; %logger{100} abbreviates logger names
     * toward 100 characters.
     */
    private static final String LOG_PATTERN_FILE = "【%appName】【%d{yyyy-MM-dd HH:mm:ss}】【%requestId】【%clientIP】【%userName】" +
            "【%freeMem】【%-5level】【%logger{100}】【%msg】%n";
    private static final String LOG_PATTERN_CONSOLE = "【%appName】【%d{yyyy-MM-dd HH:mm:ss}】【%requestId】【%clientIP】【%userName】【%freeMem】" +
            "【%-5level】【%logger{100}】【%msg】%n";
    private static final String LOG_PATTERN_CONSOLE2 = "【%d{yyyy-MM-dd HH:mm:ss}】【%highlight(%-5level)】【%cyan(%logger{100})】【%msg】%n";

    /**
     * Only a missing (null) property triggers the "logs" default, which as a relative path is
     * resolved against the process working directory.
     */
    public LogbackContainer(){
        String path = EnvironmentHolder.getProperty("com.ixvavia.platform.logger.storepath");
        if(path!=null){
            logPath = path;
        }else{
            logPath = "logs";
        }
    }

    @Override
    public void startup() {
        doInitializer();
    }

    @Override
    public void stop() {

    }

    /**
     * Builds a started LevelFilter that returns onMatch when an event's level equals filterLevel
     * exactly and onMismatch otherwise; chaining several lets an appender accept a set of levels,
     * because Logback stops at the first reply that is not NEUTRAL.
     */
    private LevelFilter createLevelFilter(LoggerContext loggerContext, Level filterLevel,
                                          FilterReply onMatch, FilterReply onMismatch) {
        LevelFilter levelFilter = new LevelFilter();
        levelFilter.setLevel(filterLevel);
        levelFilter.setContext(loggerContext);
        levelFilter.setOnMatch(onMatch);
        levelFilter.setOnMismatch(onMismatch);
        levelFilter.start();
        return levelFilter;
    }

    /**
     * Callers pass a pattern with an aux month token for the folder and a daily token for the file
     * name, so archives roll once per day into per-month folders, and a maxHistory of 31 keeps
     * about a month of daily files.
     */
    private TimeBasedRollingPolicy<ILoggingEvent> createTimeBasedRollingPolicy(
            LoggerContext loggerContext,FileAppender<ILoggingEvent> fileAppender,
            int maxHistory, String fileNamePattern) {
        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setMaxHistory(maxHistory);
        rollingPolicy.setFileNamePattern(fileNamePattern);
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.start();
        return rollingPolicy;
    }

    /**
     * Each appender gets its own encoder; start() compiles the pattern against the context, so
     * custom words must already be registered.
     */
    private PatternLayoutEncoder createPatternLayoutEncoder(LoggerContext loggerContext, String logPattern){
        /*格式化日志输出节点 */
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern(logPattern);
        encoder.start(); // 启动PatternLayoutEncoder
        return encoder;
    }

    @SuppressWarnings("unchecked")
    private void doInitializer(){
        // The cast requires SLF4J to be bound to Logback Classic; with another binding it throws
        // ClassCastException.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        //注册新的转化词
        ConversionRuleAction conversionRuleAction = new ConversionRuleAction();
        conversionRuleAction.setContext(loggerContext);
        DummyAttributes appNameAttributes = new DummyAttributes();
        appNameAttributes.setValue("conversionWord", "appName");
        appNameAttributes.setValue("converterClass", AppNameConverter.class.getName());
        DummyAttributes requestIdAttributes = new DummyAttributes();
        requestIdAttributes.setValue("conversionWord", "requestId");
        requestIdAttributes.setValue("converterClass", RequestIdConverter.class.getName());
        DummyAttributes clientIPAttributes = new DummyAttributes();
        clientIPAttributes.setValue("conversionWord", "clientIP");
        clientIPAttributes.setValue("converterClass", ClientIPConverter.class.getName());
        DummyAttributes userNameAttributes = new DummyAttributes();
        userNameAttributes.setValue("conversionWord", "userName");
        userNameAttributes.setValue("converterClass", UserNameConverter.class.getName());
        DummyAttributes freeMemAttributes = new DummyAttributes();
        freeMemAttributes.setValue("conversionWord", "freeMem");
        freeMemAttributes.setValue("converterClass", FreeMemoryConverter.class.getName());
        // Each begin call maps a custom word to its converter class in the context's pattern rule
        // registry; this must run before the encoders below are started, or patterns using these
        // words would not resolve.
        conversionRuleAction.begin(null,"appName",appNameAttributes);
        conversionRuleAction.begin(null,"requestId",requestIdAttributes);
        conversionRuleAction.begin(null,"clientIP",clientIPAttributes);
        conversionRuleAction.begin(null,"userName",userNameAttributes);
        conversionRuleAction.begin(null,"freeMem",freeMemAttributes);

        /*控制台Appender */
        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
        consoleAppender.setContext(loggerContext);
        consoleAppender.setName("STDOUT");
        consoleAppender.setWithJansi(true);
        consoleAppender.setEncoder(createPatternLayoutEncoder(loggerContext,LOG_PATTERN_CONSOLE));

        /*info log Appender*/
        RollingFileAppender<ILoggingEvent> infoAppender = new MessageFormatRollingFileAppender();
        infoAppender.setContext(loggerContext);
        infoAppender.setName("infoAppender");
        infoAppender.setAppend(true);
        infoAppender.setFile(logPath + "/" + LOG_FILE_INFO);
        /*过滤info log*/
        infoAppender.addFilter(createLevelFilter(loggerContext,Level.INFO,FilterReply.ACCEPT,FilterReply.NEUTRAL));
        infoAppender.addFilter(createLevelFilter(loggerContext,Level.WARN,FilterReply.ACCEPT,FilterReply.NEUTRAL));
        infoAppender.addFilter(createLevelFilter(loggerContext,Level.ERROR,FilterReply.ACCEPT,FilterReply.DENY));

        /*格式化日志输出节点 */
        infoAppender.setEncoder(createPatternLayoutEncoder(loggerContext,LOG_PATTERN_FILE));

        /*日志info归档 */
        infoAppender.setRollingPolicy(createTimeBasedRollingPolicy(loggerContext,infoAppender,
                31,logPath+"/info/%d{yyyy-MM,aux}/%d{yyyy-MM-dd}.log"));


        /**warn log Appender **/
        RollingFileAppender<ILoggingEvent> warnAppender = new MessageFormatRollingFileAppender();
        warnAppender.setContext(loggerContext);
        warnAppender.setName("warnAppender");
        warnAppender.setAppend(true);
        warnAppender.setFile(logPath + "/" + LOG_FILE_WARN);

        /*过滤warn log*/
        warnAppender.addFilter(createLevelFilter(loggerContext,Level.WARN,FilterReply.ACCEPT,FilterReply.NEUTRAL));
        warnAppender.addFilter(createLevelFilter(loggerContext,Level.ERROR,FilterReply.ACCEPT,FilterReply.DENY));

        /*格式化日志输出节点 */
        warnAppender.setEncoder(createPatternLayoutEncoder(loggerContext,LOG_PATTERN_FILE));

        /*日志warn归档 */
        warnAppender.setRollingPolicy(createTimeBasedRollingPolicy(loggerContext,warnAppender,
                31,logPath+"/warn/%d{yyyy-MM,aux}/%d{yyyy-MM-dd}.log"));


        /**sql appender **/
        RollingFileAppender<ILoggingEvent> sqlAppender = new MessageFormatRollingFileAppender();
        sqlAppender.setContext(loggerContext);
        sqlAppender.setName("sqlAppender");
        sqlAppender.setAppend(true);
        // This file has no level filters, so only the SQLFilter added next decides which events it
        // receives, after the root level check.
        sqlAppender.setFile(logPath + "/" + LOG_FILE_SQL);

        /*过滤sql log*/
        sqlAppender.addFilter(new SQLFilter());

        /*格式化日志输出节点 */
        sqlAppender.setEncoder(createPatternLayoutEncoder(loggerContext,LOG_PATTERN_FILE));

        /*日志sql归档 */
        sqlAppender.setRollingPolicy(createTimeBasedRollingPolicy(loggerContext,sqlAppender,
                31,logPath+"/sql/%d{yyyy-MM,aux}/%d{yyyy-MM-dd}.log"));

        Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        // Removes whatever appenders the root already had, for instance from Logback's default
        // setup, so events are not also written by leftover appenders.
        rootLogger.detachAndStopAllAppenders();
        // The root level gates all four appenders: with WARN, for example, INFO events never reach
        // the info file, which then holds only WARN and ERROR.
        rootLogger.setLevel(getLevel());
        rootLogger.addAppender(consoleAppender);
        rootLogger.addAppender(infoAppender);
        rootLogger.addAppender(warnAppender);
        rootLogger.addAppender(sqlAppender);
        rootLogger.setAdditive(false);

        // Sets the atomikos logger's own threshold to ERROR and turns off additivity, so its
        // events are not passed to the root logger's appenders.
        Logger atomikosLogger = loggerContext.getLogger("atomikos");
        atomikosLogger.setLevel(Level.ERROR);
        atomikosLogger.setAdditive(false);

        // Started last, once encoders, filters and rolling policies are in place; an appender that
        // has not been started does not write the events it receives.
        consoleAppender.start();
        infoAppender.start();
        warnAppender.start();
        sqlAppender.start();
    }

    /**
     * Level.toLevel ignores case and returns INFO when the property is missing or not recognised,
     * e.g. "debug" gives DEBUG while "verbose" gives INFO.
     */
    private ch.qos.logback.classic.Level getLevel(){
        String logLevel = EnvironmentHolder.getProperty("com.ixvavia.platform.logger.level");
        return ch.qos.logback.classic.Level.toLevel(logLevel,ch.qos.logback.classic.Level.INFO);
    }

    @Override
    public int index() {
        return -1;
    }
}

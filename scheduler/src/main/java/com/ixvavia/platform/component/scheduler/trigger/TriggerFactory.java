package com.ixvavia.platform.component.scheduler.trigger;

import com.ixvavia.platform.component.scheduler.impl.QuartzTriggerWrapper;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务触发器工厂类<br>
 *
 *
 */
public class TriggerFactory {
    private static Logger logger = LoggerFactory.getLogger(TriggerFactory.class);
    
    /**
     * 判断触发器是否还可以触发，判断将要触发的时间，避免不必要的触发器放入调度器
     * 
     * @param trigger 任务触发器包装
     * @return 是否可以触发
     */
    public static boolean isTriggerCanFire(TriggerWrapper trigger) {
        // Works on a clone, so the caller's trigger is never touched by this check. Any Throwable,
        // including a null trigger or a failed clone, counts as "cannot fire".
        try {

            Trigger quartzTrigger = trigger.clone()
                    .getTriggerImplementation();
            if (quartzTrigger == null)
                return false;
            
            // A null next fire time after now means the trigger has no future firing, for example
            // because its end time or repeat count is used up.
            if (quartzTrigger.getFireTimeAfter(new Date()) != null) {
                return true;
            } else { // 不能触发的不要加入
                return false;
            }
        } catch (Throwable ignore) {
            // 出错时视为不能触发
        }
        return false;
    }
    
    /**
     * 创建固定点的重复次数为1的简单触发器<br>
     * 
     * @param times 要触发的时间点列表
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的 
     * @return 触发器
     */
    public static TriggerWrapper[] createFixTimeTrigger(Date[] times, int misfireInstruction) {
        
        // The array's runtime type is QuartzTriggerWrapper[], so storing any other TriggerWrapper
        // in it throws ArrayStoreException. A null times array throws, and an empty one yields an
        // empty array.
        TriggerWrapper[] triggers = new QuartzTriggerWrapper[times.length];

        for (int i = 0; i < times.length; i++) {
            // A repeatCount of 1 becomes a Quartz repeat count of 0, so each trigger fires exactly
            // once at times[i] and has no end time. Because the count is never 0, no element is
            // null.
            triggers[i] = createImmediateTrigger(0L,
                    1, times[i], null, misfireInstruction);
        }
        
        return triggers;
    }
    
    /**
     * 创建指定间隔和重复次数的简单的触发器,这种触发器一般使用在特定的间隔触发上，否则使用具体的创建方法较好<br>
     * 
     *  
     * @param intervalInMillSeconds 触发的时间间隔，以毫秒为单位
     * @param repeatCount 重复次数,小于0表示一直重复
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createImmediateTrigger(
            long intervalInMillSeconds, int repeatCount, int misfireInstruction) {
        // Starts now and has no end time.
        return createImmediateTrigger(intervalInMillSeconds, repeatCount,
                new Date(), null, misfireInstruction);
    }
    
    /**
     * 创建指定间隔和重复次数的简单的触发器,这种触发器一般使用在特定的间隔触发上，否则使用具体的创建方法较好<br>
     * 
     * @param intervalInMillSeconds 触发的时间间隔，以毫秒为单位
     * @param repeatCount 重复次数,小于0表示一直重复
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createImmediateTrigger(
            long intervalInMillSeconds, int repeatCount, Date startTime,
            Date endTime, int misfireInstruction) {
        SimpleTrigger trig = new SimpleTrigger();

        trig.setStartTime(startTime);
        trig.setEndTime(endTime);

        // Negative counts are passed through unchanged, so -1 is Quartz's repeat-forever value.
        if (repeatCount < 0) { // -1是一直执行
            trig.setRepeatCount(repeatCount);
        } else if (repeatCount == 0) {
            // Zero total fires gives no trigger at all, so callers receive null.
            return null;
        } else {
            // 不包括第一次
            trig.setRepeatCount(repeatCount - 1);
        }

        trig.setRepeatInterval(intervalInMillSeconds);
        
        setMisfireInstruction(trig, misfireInstruction);
        
        return new QuartzTriggerWrapper(trig);
    }
    
    /**
     * 给触发器设置不分发的指令
     * @param trigger 触发器
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的 
     */
    private static void setMisfireInstruction(Trigger trigger, int misfireInstruction){
        trigger.setMisfireInstruction(misfireInstruction);
    }

    /**
     * 创建指定秒为单位间隔一直重复的简单触发器
     * @param intervalInSeconds 秒为单位的间隔
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createSecondIntervalTrigger(int intervalInSeconds, int misfireInstruction) {
        return createSecondIntervalTrigger(intervalInSeconds, -1, misfireInstruction);
    }


    /**
     * 创建指定秒为单位间隔、重复次数的简单触发器
     * @param intervalInSeconds 秒为单位的间隔
     * @param repeatCount 重复次数,小于0表示一直重复
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createSecondIntervalTrigger(
            int intervalInSeconds, int repeatCount, int misfireInstruction) {
        return createSecondIntervalTrigger(intervalInSeconds, repeatCount,
                new Date(), null, misfireInstruction);
    }

    /**
     * 创建指定秒为单位间隔、重复次数的简单触发器
     * @param intervalInSeconds 秒为单位的间隔
     * @param repeatCount 重复次数,小于0表示一直重复
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createSecondIntervalTrigger(
            int intervalInSeconds, int repeatCount, Date startTime,
            Date endTime, int misfireInstruction) {
        // The long literal keeps the multiplication in long. For example, 30 s becomes 30000 ms.
        return createImmediateTrigger(1000L * intervalInSeconds, repeatCount, startTime, endTime,
                misfireInstruction);
    }

    /**
     * 创建指定分钟为单位间隔一直重复的简单触发器
     * @param intervalInMinutes 分钟为单位的间隔
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createMinuteIntervalTrigger(
            int intervalInMinutes, int misfireInstruction) {
        return createMinuteIntervalTrigger(intervalInMinutes, -1, misfireInstruction);
    }


    /**
     * 创建指定分钟为单位间隔、重复次数的简单触发器
     * @param intervalInMinutes 分钟为单位的间隔
     * @param repeatCount 重复次数,小于0表示一直重复
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createMinuteIntervalTrigger(
            int intervalInMinutes, int repeatCount, int misfireInstruction) {
        return createMinuteIntervalTrigger(intervalInMinutes, repeatCount,
                new Date(), null, misfireInstruction);
    }

    /**
     * 创建指定分钟为单位间隔、重复次数的简单触发器
     * @param intervalInMinutes 分钟为单位的间隔
     * @param repeatCount 重复次数,小于0表示一直重复
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createMinuteIntervalTrigger(
            int intervalInMinutes, int repeatCount, Date startTime,
            Date endTime, int misfireInstruction) {
        // For example, 5 min becomes 300000 ms. In int arithmetic, anything over 35791 minutes
        // would overflow.
        return createImmediateTrigger(60000L * intervalInMinutes, repeatCount, startTime, endTime,
                misfireInstruction);
    }

    /**
     * 创建指定小时为单位间隔一直重复的简单触发器
     * @param intervalInHours 小时为单位的间隔
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createHourIntervalTrigger(int intervalInHours, int misfireInstruction) {
        return createHourIntervalTrigger(intervalInHours, -1, misfireInstruction);
    }


    /**
     * 创建指定小时为单位间隔、重复次数的简单触发器
     * @param intervalInHours 小时为单位的间隔
     * @param repeatCount 重复次数,小于0表示一直重复
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createHourIntervalTrigger(int intervalInHours,
            int repeatCount, int misfireInstruction) {
        return createHourIntervalTrigger(intervalInHours, repeatCount, new Date(),
                null, misfireInstruction);
    }

    /**
     * 创建指定小时为单位间隔、重复次数的简单触发器
     * @param intervalInHours 小时为单位的间隔
     * @param repeatCount 重复次数,小于0表示一直重复
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createHourIntervalTrigger(int intervalInHours,
            int repeatCount, Date startTime, Date endTime,
            int misfireInstruction) {
        // For example, 2 h becomes 7200000 ms. With int arithmetic, 600 h (2160000000) would
        // already exceed Integer.MAX_VALUE.
        return createImmediateTrigger(3600000L * intervalInHours, repeatCount, startTime, endTime,
                misfireInstruction);
    }


    /**
     * 创建每天这个时间点触发的触发器
     * @param hour 时
     * @param minute 分
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createDailyTrigger(int hour, int minute, int misfireInstruction) {
        return createDailyTrigger(hour,minute,new Date(), null, misfireInstruction);
    }
    
    /**
     * 创建每天这个时间点触发的触发器
     * @param hour 时
     * @param minute 分
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createDailyTrigger(int hour, int minute, 
            Date startTime, Date endTime, 
            int misfireInstruction) {
        Trigger trig = TriggerUtils.makeDailyTrigger(hour, minute);
        // Start and end are applied after the daily schedule is built, so they only bound which
        // daily fire times are used.
        trig.setStartTime(startTime);
        trig.setEndTime(endTime);
        setMisfireInstruction(trig, misfireInstruction);
        return new QuartzTriggerWrapper(trig);
    }

    /**
     * 创建特定某天某时某分开始的周期触发器
     * @param dayOfWeek 周几
     * @param hour 小时
     * @param minute 分钟
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createWeeklyTrigger(int dayOfWeek, int hour, int minute, int misfireInstruction) {
        // No start or end time is set here, unlike the daily trigger, so the trigger keeps
        // whatever TriggerUtils gives it.
        Trigger trig = TriggerUtils.makeWeeklyTrigger(dayOfWeek, hour, minute);
        setMisfireInstruction(trig, misfireInstruction);
        return new QuartzTriggerWrapper(trig);
    }


    /**
     * 创建特定某天的某时某分开始的月周期触发器
     * @param dayOfMonth 号数
     * @param hour 小时
     * @param minute 分钟
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createMonthlyTrigger(int dayOfMonth, int hour, int minute, int misfireInstruction) {
        Trigger trig = TriggerUtils.makeMonthlyTrigger(dayOfMonth, hour, minute);
        setMisfireInstruction(trig, misfireInstruction);
        return new QuartzTriggerWrapper(trig);
    }
    
    
    /**
     * 使用Cron表达式定义的触发器
     * @param cronExpression Cron表达式
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createCommonTrigger(String cronExpression, int misfireInstruction) {
        return createCommonTrigger(cronExpression, null, null, misfireInstruction);
    }
    
    /**
     * 使用Cron表达式定义的触发器
     * @param cronExpression Cron表达式
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param misfireInstruction 不分发指令同Quartz的TriggerConstant中的
     * @return 触发器
     */
    public static TriggerWrapper createCommonTrigger(String cronExpression, Date startTime, Date endTime, int misfireInstruction) {
        CronTrigger trig = new CronTrigger();
        try {
            // A bad expression is logged and turned into a null return rather than an exception,
            // so callers must check for null.
            trig.setCronExpression(cronExpression);
        } catch (ParseException e) {
            logger.error("CronTrigger parse [cronExpression="+cronExpression+"] error!",e);
            return null;
        }
        // A missing start time means the schedule begins at creation. A null end time means it
        // never ends.
        if (startTime == null) {
            startTime = new Date();
        }
        trig.setStartTime(startTime);
        trig.setEndTime(endTime);
        setMisfireInstruction(trig, misfireInstruction);
        return new QuartzTriggerWrapper(trig);
    }
}

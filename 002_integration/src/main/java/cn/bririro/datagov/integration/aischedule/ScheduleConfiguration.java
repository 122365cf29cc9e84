/*
 * Declares a single-thread task scheduler bean named assistantScheduleScheduler and turns on
 * Spring's scheduled-task processing.
 */
package cn.bririro.datagov.integration.aischedule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableScheduling
class ScheduleConfiguration {
    @Bean("assistantScheduleScheduler")
    ThreadPoolTaskScheduler scheduler() {
        var scheduler = new ThreadPoolTaskScheduler();
        // With one thread, tasks on this scheduler run one at a time; shutdown does not wait for
        // them, and cancelled tasks leave the queue at once.
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("assistant-schedule-");
        scheduler.setWaitForTasksToCompleteOnShutdown(false);
        scheduler.setRemoveOnCancelPolicy(true);
        return scheduler;
    }
}

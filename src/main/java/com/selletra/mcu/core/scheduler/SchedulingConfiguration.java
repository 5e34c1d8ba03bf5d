/*
 * Enables Spring's processing of @Scheduled methods, such as the log-trimming job.
 */
package com.selletra.mcu.core.scheduler;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class SchedulingConfiguration {
    
}

/*
 * Registers a Spring service that builds one ThreadPoolTaskExecutor in its constructor and returns
 * that same instance from the getter, so every caller shares one pool.
 */
package com.selletra.mcu.core.task;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service("mtps2")
public class MultiThreadPoolSrv2 {
    private ThreadPoolTaskExecutor taskExecutor = null;

    public MultiThreadPoolSrv2() {
        taskExecutor = multiThreadPoolTaskExecutor();
    }

    public ThreadPoolTaskExecutor getThreadPoolTaskExecutor() {
        return taskExecutor;
    }

    private ThreadPoolTaskExecutor multiThreadPoolTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Five core threads; idle threads beyond the core are reclaimed after 60 seconds.
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(Integer.MAX_VALUE);
        executor.setKeepAliveSeconds(60);
        executor.setThreadNamePrefix("mul_task_executor_thread2");
        // initialize creates the underlying pool; until it runs the executor cannot accept tasks.
        executor.initialize();
        return executor;
    }
}

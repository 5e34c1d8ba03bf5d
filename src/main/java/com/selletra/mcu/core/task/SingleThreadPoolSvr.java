/*
 * Builds a Spring task executor with one core and one maximum thread in the constructor, so every
 * task handed out through the getter runs on that single thread in submission order.
 */
package com.selletra.mcu.core.task;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * As MultiThreadPoolSrv, with one thread: contract-result updates run one after another.
 */
@Service("stps")
public class SingleThreadPoolSvr {

    private ThreadPoolTaskExecutor taskExecutor = null;

    public SingleThreadPoolSvr() {
	taskExecutor = new ThreadPoolTaskExecutor();
	taskExecutor.setCorePoolSize(1);
	taskExecutor.setMaxPoolSize(1);
	taskExecutor.setThreadNamePrefix("single_task_executor_thread");
	// initialize must follow the setters, because the pool reads its sizes and name prefix when it
	// starts.
	taskExecutor.initialize();
    }

    public ThreadPoolTaskExecutor getThreadPoolTaskExecutor() {
	return taskExecutor;
    }
}

package com.selletra.mcu.core.task;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * As MultiThreadPoolSrv, with one thread: contract-result updates run one after another.
 */
@Service("stps")
public class SingleThreadPoolSvr {

    private ThreadPoolTaskExecutor m = null;

    public SingleThreadPoolSvr() {
	m = new ThreadPoolTaskExecutor();
	m.setCorePoolSize(1);
	m.setMaxPoolSize(1);
	m.setThreadNamePrefix("single_task_executor_thread");
	m.initialize();
    }

    public ThreadPoolTaskExecutor getThreadPoolTaskExecutor() {
	return m;
    }
}

/*
 * Owns one pool of five worker threads. The pool is built when the service is constructed and
 * handed out through getThreadPoolTaskExecutor.
 */
package com.selletra.mcu.core.task;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service("mtps")
public class MultiThreadPoolSrv {


    private ThreadPoolTaskExecutor taskExecutor = null;

    public MultiThreadPoolSrv() {
	taskExecutor = multiThreadPoolTaskExecutor();
    }

    public ThreadPoolTaskExecutor getThreadPoolTaskExecutor() {
	return taskExecutor;
    }

    /**
     * 
     * Describe:创建线程池
     */
    private ThreadPoolTaskExecutor multiThreadPoolTaskExecutor() {		
	// Core and max are both 5, so the pool never grows. Tasks beyond five wait in the executor's
	// queue.
	ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
	//设置核心线程数
	executor.setCorePoolSize(5);
	//设置最大线程数
	executor.setMaxPoolSize(5);
	//设置默认线程名称
	executor.setThreadNamePrefix("mul_task_executor_thread");
	//初始化线程
	executor.initialize();
	return executor;
    }

}

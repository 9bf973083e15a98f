/*
 * A ThreadPoolExecutor subclass that only passes its arguments on, and requires the work queue to
 * be a LinkedBlockingQueue.
 */
package org.galvilio.shared;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool that decodes incoming messages.
 */
public class StatsThreadPool extends ThreadPoolExecutor {

	public StatsThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			LinkedBlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
}

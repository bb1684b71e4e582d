/*
 * Wraps a fixed-size executor, so at most size tasks run at once and the rest wait in its queue;
 * each getNewIntance call makes a new, separate pool.
 */
package com.ralnevel.android.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

	private final ExecutorService executor;

	private ThreadPool(int size) {
		executor = Executors.newFixedThreadPool(size);
	}

	public static ThreadPool getNewIntance(int size) {
		return new ThreadPool(size);
	}

	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}
}

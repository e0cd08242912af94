/*
 * clearThreadPool stops the shared pool's tasks with shutdownNow and resets it to null under the
 * class lock; a repeat call does nothing.
 */
package com.fenletro.cloud;

import java.util.concurrent.ExecutorService;

/**
 * Picture requests share one thread pool; a screen that leaves clears it.
 */
public class McldCallGetPic {
	static ExecutorService sThreadPool;

	public static synchronized void clearThreadPool() {
		if (sThreadPool != null) {
			sThreadPool.shutdownNow();
			sThreadPool = null;
		}
	}
}

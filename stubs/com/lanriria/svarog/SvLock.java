package com.lanriria.svarog;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the platform's SvLock: in-process locks by key.
 */
public class SvLock {
	private static final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

	/**
	 * With wait false a lock held by another thread is refused at once.
	 */
	public static Boolean getLock(String key, Boolean wait) {
		ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
		if (wait) {
			lock.lock();
			return true;
		}
		return lock.tryLock();
	}

	public static void releaseLock(String key) {
		ReentrantLock lock = locks.get(key);
		if (lock != null && lock.isHeldByCurrentThread())
			lock.unlock();
	}
}

package com.sydalor.og.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Matches a response to a waiting thread by a long key. Either side may arrive first, because both
 * create the slot on demand.
 */
public class ResponseWaiter {
	private final long timeout = 120000;
	private Map pending = new ConcurrentHashMap();

	public Object await(long key, long millis) throws TimeOutException,
			InterruptedException {
		Waiter waiter = slotFor(Long.valueOf(key));

		synchronized (waiter) {
			// A response delivered before await is returned at once.
			if (waiter.response != null) {
				pending.remove(key);
				return waiter.response;
			}
			// Waking without a response, spurious or not, counts as a timeout. millis 0 waits
			// without limit.
			waiter.wait(millis);

			pending.remove(key);

			if (waiter.response == null) {
				throw new TimeOutException();
			}

			return waiter.response;
		}
		
	}

	public void deliver(long key, Object response) {
		Waiter waiter = slotFor(Long.valueOf(key));

		synchronized (waiter) {
			waiter.response = response;
			waiter.notifyAll();
		}
	}

	/**
	 * Every lookup drops delivered slots older than 120 s, so a response delivered more than 120 s
	 * before await is lost. A slot that a thread is still awaiting holds no response and stays.
	 */
	private Waiter slotFor(long key) {
		synchronized (this) {
			Object[] waiters = pending.values().toArray();
			for (Object w : waiters) {
				if (((Waiter) w).response != null && System.currentTimeMillis() - ((Waiter) w).created > timeout) {
					pending.values().remove(w);
				}
			}
			Waiter waiter = (Waiter) pending.get(key);
			if (waiter == null) {
				waiter = new Waiter();
			}
			pending.put(key, waiter);
			return waiter;
		}
	}

	private class Waiter {
		private long created = System.currentTimeMillis();
		private Object response;
	}
}

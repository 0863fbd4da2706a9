/*
 * Stand-in for the maker's com.megasoft.ikernel library (never fetched): a bounded blocking FIFO
 * queue. Times are in milliseconds; a time of 0 or less waits without limit.
 */
package com.megasoft.ikernel;

import java.util.LinkedList;

public class MSCola {
	private final LinkedList<Object> items = new LinkedList<Object>();
	private final int size;

	public MSCola() {
		this(Integer.MAX_VALUE);
	}

	public MSCola(int size) {
		this.size = size;
	}

	/** Waits while the queue is full. */
	public synchronized void addItem(Object item) throws InterruptedException {
		while (items.size() >= size) {
			wait();
		}
		items.addLast(item);
		notifyAll();
	}

	/** Waits until an item is there. */
	public synchronized Object removeItem() throws InterruptedException {
		return removeItem(0);
	}

	/** Waits at most milis for an item; null when none came. */
	public synchronized Object removeItem(int milis) throws InterruptedException {
		long end = System.currentTimeMillis() + milis;
		while (items.isEmpty()) {
			long left = end - System.currentTimeMillis();
			if (milis > 0 && left <= 0) {
				return null;
			}
			wait(milis > 0 ? left : 0);
		}
		notifyAll();
		return items.removeFirst();
	}

	public synchronized int getCountObjects() {
		return items.size();
	}
}

/*
 * Stand-in for the maker's com.megasoft.ikernel library (never fetched): a pool of worker threads.
 * Each worker gets its own action from the factory (starting, then ready), takes requests from the
 * MSIServer and runs action on each, and calls ending when it stops. The pool starts with the
 * initial count and grows up to the maximum while every worker is busy; a worker above the initial
 * count that stays idle longer than the time-out ends. Workers are daemon threads; join waits
 * until all of them have ended after finaliza.
 */
package com.megasoft.ikernel;

import java.util.ArrayList;
import java.util.List;

public class MSGenServer {
	private final int min;
	private final int max;
	private final MSIServer server;
	private final MSIActionFactory factory;
	private final String name;
	private final ThreadGroup group;
	private final List<MSClient> clients = new ArrayList<MSClient>();
	private int timeOut = 15000;
	private boolean running = false;
	private int created = 0;
	private int free = 0;
	private long requests = 0;
	private long maxWait = 0, minWait = -1, maxProc = 0, minProc = -1;

	public MSGenServer(int min, int max, MSIServer server, MSIActionFactory factory, String name, ThreadGroup group) {
		this.min = Math.max(min, 1);
		this.max = Math.max(max, this.min);
		this.server = server;
		this.factory = factory;
		this.name = name;
		this.group = group;
	}

	/** Idle time, in milliseconds, after which a worker above the initial count ends. */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/** Starts the initial workers; their actions are made and started here, so a failure stops the start. */
	public void start() throws Exception {
		synchronized (this) {
			running = true;
		}
		server.runInicio();
		for (int i = 0; i < min; i++) {
			MSClient client = new MSClient();
			try {
				client.action = factory.create();
				client.action.starting(this, client);
			} catch (Exception e) {
				unregister(client);
				finaliza();
				throw e;
			}
			client.start();
		}
	}

	/** Stops the pool: idle workers are woken, busy ones end after their current request. */
	public synchronized void finaliza() {
		running = false;
		for (MSClient c : clients) {
			if (c.idle) {
				c.thread.interrupt();
			}
		}
		notifyAll();
	}

	/** Waits until every worker has ended. */
	public synchronized void join() throws InterruptedException {
		while (!clients.isEmpty()) {
			wait();
		}
	}

	public synchronized long getCantidadRequest() { return requests; }
	public synchronized int getTotalCreatedThreads() { return created; }
	public synchronized int getTotalActiveThreads() { return clients.size(); }
	public synchronized int getTotalFreeThreads() { return free; }
	public synchronized int getTotalBusyThreads() { return clients.size() - free; }
	public synchronized long getTiempoMaximoEspera() { return maxWait; }
	public synchronized long getTiempoMaximoProcesamiento() { return maxProc; }
	public synchronized long getTiempoMinimoEspera() { return Math.max(minWait, 0); }
	public synchronized long getTiempoMinimoProcesamiento() { return Math.max(minProc, 0); }

	/** A took request: marks the worker busy and adds a worker when none is left free. */
	private synchronized boolean busy(MSClient client, long wait) {
		if (!running) {
			return false;
		}
		client.idle = false;
		free--;
		requests++;
		maxWait = Math.max(maxWait, wait);
		minWait = minWait < 0 ? wait : Math.min(minWait, wait);
		if (free == 0 && clients.size() < max) {
			new MSClient().start();
		}
		return true;
	}

	private synchronized void done(MSClient client, long proc) {
		client.idle = true;
		free++;
		maxProc = Math.max(maxProc, proc);
		minProc = minProc < 0 ? proc : Math.min(minProc, proc);
	}

	/** An idle worker ends when the pool stops, or when it is above the initial count and idle too long. */
	private synchronized boolean ends(MSClient client, long idleSince) {
		return !running || client.finalizado
				|| (clients.size() > min && System.currentTimeMillis() - idleSince >= timeOut);
	}

	private synchronized boolean isRunning() {
		return running;
	}

	private synchronized void register(MSClient client) {
		clients.add(client);
		created++;
		free++;
	}

	private synchronized void unregister(MSClient client) {
		if (clients.remove(client) && client.idle) {
			free--;
		}
		notifyAll();
	}

	/** One worker of the pool. */
	public class MSClient implements Runnable {
		private final String clientName;
		private final Thread thread;
		private MSIClientAction action;
		private volatile boolean idle = true;
		private volatile boolean finalizado = false;

		MSClient() {
			synchronized (MSGenServer.this) {
				clientName = name + "-" + (created + 1);
				register(this);
			}
			thread = new Thread(group, this, clientName);
			thread.setDaemon(true);
		}

		public String getName() {
			return clientName;
		}

		/** This worker ends after its current request. */
		public void finalizar() {
			finalizado = true;
		}

		void start() {
			thread.start();
		}

		public void run() {
			try {
				if (action == null) {
					action = factory.create();
					action.starting(MSGenServer.this, this);
				}
				action.ready();
				long idleSince = System.currentTimeMillis();
				while (true) {
					Object request;
					try {
						request = server.getRequest();
					} catch (Exception e) {
						if (isRunning()) {
							server.finaliza(e);
						}
						break;
					}
					long now = System.currentTimeMillis();
					if (request == null) {
						if (ends(this, idleSince)) {
							break;
						}
						continue;
					}
					if (!busy(this, now - idleSince)) {
						break;
					}
					try {
						action.action(request);
					} finally {
						idleSince = System.currentTimeMillis();
						done(this, idleSince - now);
					}
					if (ends(this, idleSince)) {
						break;
					}
				}
			} catch (Throwable t) {
				System.err.println(clientName + ": " + t);
			} finally {
				try {
					if (action != null) {
						action.ending();
					}
				} catch (Throwable t) {
					System.err.println(clientName + ": ending: " + t);
				}
				unregister(this);
			}
		}
	}
}

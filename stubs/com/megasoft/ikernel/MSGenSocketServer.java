/*
 * Stand-in for the maker's com.megasoft.ikernel library (never fetched): listens on a port, with
 * TLS when a keystore file is given, and hands each accepted socket to an action of its
 * MSGenServer pool. The pool starts with the constructor.
 */
package com.megasoft.ikernel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MSGenSocketServer implements MSIServer {
	/** Accepting waits this long at a time, so idle workers can end. */
	private static final int ACCEPT_TIMEOUT = 5000;
	private final ServerSocket serverSocket;
	private final MSGenServer servidor;

	/** A plain listener whose actions are new instances of actionClass. */
	public MSGenSocketServer(int port, final Class actionClass) throws Exception {
		this(null, null, port, new MSIActionFactory() {
			public MSIClientAction create() throws Exception {
				return (MSIClientAction) actionClass.getDeclaredConstructor().newInstance();
			}
		}, 1, 10, 50, actionClass.getSimpleName(), null);
	}

	public MSGenSocketServer(String keystoreFile, String keystorePass, int port, MSIActionFactory factory,
			int min, int max, int backlog, String name, ThreadGroup group) throws Exception {
		if (keystoreFile == null || keystoreFile.trim().length() == 0) {
			serverSocket = new ServerSocket(port, backlog);
		} else {
			char[] pass = keystorePass == null ? null : keystorePass.toCharArray();
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(keystoreFile)) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			serverSocket = ctx.getServerSocketFactory().createServerSocket(port, backlog);
		}
		serverSocket.setSoTimeout(ACCEPT_TIMEOUT);
		servidor = new MSGenServer(min, max, this, factory, name, group);
		try {
			servidor.start();
		} catch (Exception e) {
			serverSocket.close();
			throw e;
		}
	}

	public MSGenServer getServidor() {
		return servidor;
	}

	public void runInicio() {
	}

	/** The next accepted socket, or null when none came in time. */
	public Object getRequest() throws Exception {
		try {
			return serverSocket.accept();
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** Stops listening and stops the pool. */
	public void finaliza(Exception e) {
		try {
			serverSocket.close();
		} catch (Exception ignored) {
		}
		servidor.finaliza();
	}
}

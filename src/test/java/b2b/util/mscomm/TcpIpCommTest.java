/*
 * Runs TcpIpComm's exchanges against ModuloSeguridad on a free local port, and against plain
 * sockets that refuse, stay mute or reset. In each of these failures the test expects null, not an
 * exception.
 */
package b2b.util.mscomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import simulador.ModuloSeguridad;

/**
 * TcpIpComm against the security module's stand-in.
 */
public class TcpIpCommTest {

	@Test
	void intercambioReturnsTheModulesReply() throws Exception {
		// Port 0 lets the module take any free port, which getPort then reports.
		try (ModuloSeguridad hsm = new ModuloSeguridad(0)) {
			assertEquals("[AP;AK0E0D;]", new TcpIpComm().intercambio("[AODESD;BS0F0F;AK0102;]", "127.0.0.1", hsm.getPort()));
		}
	}

	@Test
	void multiBlockHsmSendsWholeBlocksOfEachFieldAndDropsTheShortTail() throws Exception {
		try (ModuloSeguridad hsm = new ModuloSeguridad(0)) {
			String campos = new TcpIpComm().multiBlockHSM("0102030405060708090A;1112131415161718;ignorado;", "127.0.0.1",
					hsm.getPort(), 8, 2, "FF");
			// Each field comes back as 16 hex digits: the first, 20 digits long, loses its last 4,
			// and the third field is not in the result.
			assertEquals("FEFDFCFBFAF9F8F7;EEEDECEBEAE9E8E7;", campos);
		}
	}

	@Test
	void nobodyListeningOrNoReplyGivesNull() throws Exception {
		int port;
		// Opening and closing a socket finds a port on which nothing listens, so the connect below
		// is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertNull(new TcpIpComm().intercambio("[AODESD;]", "127.0.0.1", port));
		try (ServerSocket mute = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread closer = new Thread(() -> {
				// Accepts the two connections below, intercambio's and then multiBlockHSM's, and
				// closes each after one byte without replying.
				for (int i = 0; i < 2; i++) {
					try (Socket s = mute.accept()) {
						s.getInputStream().read();
					} catch (Exception e) {
						return;
					}
				}
			});
			closer.start();
			assertNull(new TcpIpComm().intercambio("[AODESD;]", "127.0.0.1", mute.getLocalPort()));
			assertNull(new TcpIpComm().multiBlockHSM("01020304;", "127.0.0.1", mute.getLocalPort(), 4, 1, "FF"));
		}
		// the second block's reply fails after the first one came
		try (ServerSocket reset = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread once = new Thread(() -> {
				try (Socket s = reset.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					in.readLine();
					s.getOutputStream().write("[AP;AK0000;]\n".getBytes());
					in.readLine();
					// Zero linger makes the close reset the connection instead of ending it
					// cleanly.
					s.setSoLinger(true, 0);
				} catch (Exception e) {
					// the client has gone
				}
			});
			once.start();
			// The first block's reply did come, yet the result is null rather than a partial
			// answer.
			assertNull(new TcpIpComm().multiBlockHSM("0102030405060708;", "127.0.0.1", reset.getLocalPort(), 4, 1, "FF"));
		}
	}
}

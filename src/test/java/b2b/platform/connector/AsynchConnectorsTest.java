/*
 * Sends DummyInterface text to ports 9121, 9122 and 9123 and reads the ISO answer fields out of
 * the reply text. Events that arrive without a request, such as the logon and sign-on exchanges,
 * are awaited in the shared platform log. Tests that silence or close the host restore it, and the
 * closing test restarts every connector, so the shared platform stays usable.
 */
package b2b.platform.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import b2b.platform.PlatformTest;
import b2b.platform.base.IsoCmd;
import b2b.platform.connector.ConnectorAsynchProvincial.ConnectorGetKey;

import java.io.EOFException;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * The three asynchronous connector packages of the sample configuration against the outside
 * host's stand-in, each behind a DummyInterface whose output names it.
 */
public class AsynchConnectorsTest extends PlatformTest {
	static String request(int stan) {
		return "msgId|1|b004|1000|b011|" + stan + "|b041|TERM0001|vtid|T1|seqnum|" + stan;
	}

	static void assertApproved(String reply, int stan) {
		// In these answers field 41 comes back padded with spaces after TERM0001, unlike the
		// answers of the synchronous connectors.
		assertTrue(reply.contains(" b011=" + stan + ","), reply);
		assertTrue(reply.matches("(?s).* b038=\\d{6}, b039=00, b041=TERM0001   ,.*"), reply);
	}

	static void awaitLog(String text) throws Exception {
		// Polls the log every 100 ms for up to 10 seconds, then asserts once more so that a miss
		// fails with the text.
		long end = System.currentTimeMillis() + 10000;
		while (!platform.log().contains(text) && System.currentTimeMillis() < end) Thread.sleep(100);
		assertTrue(platform.log().contains(text), text);
	}

	static CompletableFuture<String> sendLater(int port, String text) {
		// Sends on another thread, so a second request can be sent while the first still waits.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return send(port, text);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void asynchConnectorLogsOnAndPairsAnswersWithTwoRequestsInFlight() throws Exception {
		// the host's answer to the logon comes back with no request waiting for it
		awaitLog("Key=1=LOGON No encontrada en Tabla de Transacciones.");
		// The first request is still unanswered when the second is sent, so the connector must
		// match each answer to its own request.
		CompletableFuture<String> first = sendLater(9121, request(31));
		assertApproved(send(9121, request(32)), 32);
		assertApproved(first.get(), 31);
	}

	@Test
	void provincialConnectorPairsAnswersWithTwoRequestsInFlight() throws Exception {
		CompletableFuture<String> first = sendLater(9123, request(41));
		assertApproved(send(9123, request(42)), 42);
		assertApproved(first.get(), 41);
	}

	@Test
	void gatewaySignsOnAndAnswersTheHostsRequests() throws Exception {
		awaitLog("de SignOn");
		awaitLog("Se recibio un mensaje 0810 asi que no es necesario responderlo");
		// noSolicitado makes the host send a request of its own, which the gateway answers.
		platform.host.noSolicitado();
		awaitLog("Se envio respuesta al IST");
		// a terminal's request reaches the host; the gateway does not wait for the answer
		String reply = send(9122, request(51));
		assertFalse(reply.contains("b038="), reply);
		assertTrue(platform.log().contains("[:T1:51] Procesando transaccion"));
	}

	@Test
	void unansweredRequestComesBackWhenTheConnectorsTimeoutCleansIt() throws Exception {
		// With the host silent, the reply carries no b038 and takes between 2.5 and 7.5 seconds,
		// the span in which the connector's timeout clears the waiting request. The finally block
		// lets the host answer again.
		platform.host.callar(true);
		try {
			long t0 = System.currentTimeMillis();
			String reply = send(9121, request(61));
			long took = System.currentTimeMillis() - t0;
			assertFalse(reply.contains("b038="), reply);
			assertTrue(took >= 2500 && took < 7500, "took " + took);
		} finally {
			platform.host.callar(false);
		}
		assertApproved(send(9121, request(62)), 62);
	}

	@Test
	void processorTimeoutAlreadyPassedReturnsTheRequestUnanswered() throws Exception {
		for (int port : new int[] {9121, 9123}) {
			long t0 = System.currentTimeMillis();
			// A processor_timeout of 1 has already passed before the host can answer, so the
			// request returns unanswered in under 2.5 seconds.
			String reply = send(port, request(81) + "|processor_timeout|1");
			assertTrue(reply.contains(" b011=81,") && !reply.contains("b038="), reply);
			assertTrue(System.currentTimeMillis() - t0 < 2500);
		}
	}

	@Test
	void hostClosingTheConnectionEndsTheConnectorAndItsWaitingRequest() throws Exception {
		platform.host.callar(true);
		CompletableFuture<String> waiting = sendLater(9123, request(71));
		Thread.sleep(500);
		platform.host.cerrar();
		platform.host.callar(false);
		Exception e = assertThrows(Exception.class, waiting::get);
		// get wraps the failure in an ExecutionException around the RuntimeException thrown in
		// sendLater, so the EOFException sits two causes deep.
		assertTrue(e.getCause().getCause() instanceof EOFException, e.toString());
		awaitLog("Conector Desactivado ---> host-asincrono FINALIZADO.");
		// Stopping and starting all connectors brings the ended one back before the next request.
		platform.command("cmd=connector-stop");
		platform.command("cmd=connector-start");
		assertApproved(send(9121, request(72)), 72);
	}

	@Test
	void provincialKeyReadsTheAuditNumberAsANumber() throws Exception {
		IsoCmd cmd = new IsoCmd();
		cmd.setTransactionId("0021");
		cmd.setTerminalId("T1   ");
		// "0021" becomes 21 and the trailing spaces of "T1   " are dropped, giving "21=T1".
		assertEquals("21=T1", new ConnectorGetKey().getKey(cmd));
	}
}

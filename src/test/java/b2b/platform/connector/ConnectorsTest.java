/*
 * Sends DummyInterface purchase requests to ports 9116 to 9120, one per connector kind. Each test
 * checks the approved answer in the reply text, together with the connector's request count from
 * the status page and lines in the platform log. Tests that stop a connector or close the host's
 * connection start the connectors again, since the platform is shared with the class's other
 * tests.
 */
package b2b.platform.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import b2b.platform.PlatformTest;

import java.io.EOFException;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The socket connectors of the sample configuration against the outside host's stand-in, each
 * behind a DummyInterface whose output names it.
 */
public class ConnectorsTest extends PlatformTest {
	/** A purchase request as DummyInterface text, with the fields the ISO definition encodes. */
	static String request(int stan) {
		return "msgId|0200|primarybitmap|7020000000800000|b002|4111111111111111|b003|0|b004|1000|b011|" + stan
				+ "|b041|TERM0001|vtid|T1|seqnum|" + stan;
	}

	static void assertApproved(String reply, int stan) {
		assertTrue(reply.contains(" b011=" + stan + ","), reply);
		assertTrue(reply.matches("(?s).* b038=\\d{6}, b039=00, b041=TERM0001,.*"), reply);
	}

	/** CantidadRequest of a row of the status page. */
	static long requests(String name) throws Exception {
		// The regex takes the third cell of the row, after the name and one numeric cell. find
		// fails the test if the row is missing.
		Matcher m = Pattern.compile("<tr><td>" + name + "</td><td>\\d+</td><td>(\\d+)<td>").matcher(platform.command("cmd=status"));
		assertTrue(m.find());
		return Long.parseLong(m.group(1));
	}

	@ParameterizedTest
	@CsvSource({"9116, host", "9117, host-serial", "9118, host-bi", "9119, host-trx", "9120, host-provi"})
	void eachConnectorKindGetsTheHostsAnswer(int port, String connector) throws Exception {
		long before = requests(connector);
		assertApproved(send(port, request(11)), 11);
		assertApproved(send(port, request(12)), 12);
		// Exactly two more requests show that each request passed once through the connector named
		// for the port.
		assertEquals(before + 2, requests(connector));
	}

	/** How many times the platform log holds the text. */
	static int times(String text) throws Exception {
		// The -1 limit keeps trailing empty strings, so the count is pieces minus one even when
		// the text ends the log. For "ab" in "xab", split gives "x" and "", a count of 1; without
		// the limit the empty piece would drop and the count would be 0.
		return platform.log().split(Pattern.quote(text), -1).length - 1;
	}

	@Test
	void unsolicitedMessageGoesToTheConnectorsOutput() throws Exception {
		String forwarded = "no existe transaccion con esa clave, enviando a procesador";
		int before = times(forwarded);
		// The processor count is read first. Other traffic may raise it by more than two, so only
		// a lower bound is checked.
		long handled = requests("procesador");
		platform.host.noSolicitado();
		long end = System.currentTimeMillis() + 10000;
		while (times(forwarded) < before + 2 && System.currentTimeMillis() < end) Thread.sleep(100);
		// host-bi and host-provi each hand it to procesador
		assertEquals(before + 2, times(forwarded));
		assertTrue(requests("procesador") >= handled + 2);
	}

	@Test
	void twoRequestsInFlightGetTheirOwnAnswers() throws Exception {
		// The first request runs on its own thread and is still in flight when the second is sent
		// on the same connector.
		CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> {
			try {
				return send(9118, request(21));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		String second = send(9118, request(22));
		assertApproved(second, 22);
		assertApproved(first.get(), 21);
	}

	@Test
	void stoppedConnectorIsInactiveAndItsRequestsFailUntilStarted() throws Exception {
		assertTrue(platform.command("cmd=connector-stop&connector-name=host-trx").contains("Detenido Conector 'host-trx'"));
		assertTrue(platform.command("cmd=status").contains("<tr><td>host-trx</td><td>INACTIVO</td>"));
		// While host-trx is stopped, the interface closes the connection without an answer, which
		// the terminal sees as an EOFException.
		assertThrows(EOFException.class, () -> send(9119, request(31)));
		assertTrue(platform.command("cmd=connector-start&connector-name=host-trx").contains("Conector 'host-trx' Iniciado."));
		assertApproved(send(9119, request(32)), 32);
	}

	@Test
	void processorTimeoutAlreadyPassedReturnsTheRequestUnanswered() throws Exception {
		long t0 = System.currentTimeMillis();
		// A processor_timeout of 1 ends the wait at once: the reply holds the request's fields
		// without a b039. The next request shows that the connector still answers.
		String reply = send(9118, request(41) + "|processor_timeout|1");
		assertTrue(reply.contains(" b011=41,") && !reply.contains("b039="), reply);
		assertTrue(System.currentTimeMillis() - t0 < 4000);
		assertTrue(platform.log().contains("Connector [T1:41] ERROR: PROCESO FINALIZADO POR TIEMPO DE ESPERA AGOTADO"));
		assertApproved(send(9118, request(42)), 42);
	}

	@Test
	void hostClosingTheConnectionEndsThePersistentConnectors() throws Exception {
		platform.host.cerrar();
		long end = System.currentTimeMillis() + 10000;
		while (!(platform.log().contains("Conector Desactivado ---> host-bi FINALIZADO.") && platform.log().contains("Conector Desactivado ---> host-provi FINALIZADO."))
				&& System.currentTimeMillis() < end) Thread.sleep(100);
		assertTrue(platform.log().contains("Conector Desactivado ---> host-bi FINALIZADO."));
		assertTrue(platform.log().contains("Conector Desactivado ---> host-provi FINALIZADO."));
		// Port 9120 is served by host-provi, which the host's close has ended.
		assertThrows(EOFException.class, () -> send(9120, request(51)));
		// Stopping and starting all connectors reopens the persistent ones, as the next two
		// answers show.
		platform.command("cmd=connector-stop");
		platform.command("cmd=connector-start");
		assertApproved(send(9120, request(52)), 52);
		assertApproved(send(9118, request(53)), 53);
	}
}

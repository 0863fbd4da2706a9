/*
 * Checks the platform's status page and its connector stop and start commands by reading HTML rows
 * from "cmd=status" and sending terminal traffic to port 9101. The platform is shared with the
 * class's other tests, so every test that stops a connector starts it again before it ends. The
 * last test starts its own process so that it can stop it for good.
 */
package b2b.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The platform as the README starts it: its status port and a terminal on the sample interface.
 */
public class StarterTest extends PlatformTest {
	/**
	 * Returns the status-table row whose first cell is exactly the name, from its opening tag up
	 * to but not including "</tr>", or null when no such row exists. A name that only prefixes
	 * another, such as "host" and "host-bi", doesn't match because the closing cell tag is part of
	 * the search.
	 */
	static String row(String status, String name) {
		int at = status.indexOf("<tr><td>" + name + "</td>");
		return at < 0 ? null : status.substring(at, status.indexOf("</tr>", at));
	}

	@Test
	void statusListsProcessorAndConnectorWithPoolFigures() throws Exception {
		// One transaction goes through first, so the processor's request count is at least 1 when
		// the status is read.
		try (Terminal t = new Terminal(platform.port(9101))) {
			t.exchange("transcode|0200|vtid|T9|seqnum|1");
		}
		String status = platform.command("cmd=status");
		// procesador: at least one request handled, 2 threads created (inicial)
		assertTrue(row(status, "procesador").matches(".*<td>[1-9]\\d*<td>2</td><td>2</td>.*"), status);
		assertTrue(row(status, "host").contains("<td>1</td><td>1</td><td>1</td><td>0</td>"), status);
	}

	@Test
	void terminalTransactionGoesThroughTheProcessorQueue() throws Exception {
		for (int i = 1; i <= 2; i++) {
			try (Terminal t = new Terminal(platform.port(9101))) {
				String reply = t.exchange("transcode|0200|vtid|T1|seqnum|" + i);
				assertTrue(reply.contains("{, algoritmoconexion=, seqnum=" + i + ", transcode=0200, vtid=T1}"), reply);
				assertTrue(reply.contains("source=127.0.0.1"), reply);
				assertTrue(reply.endsWith("componente=dummy}"), reply);
			}
		}
	}

	@Test
	void connectorStopAndStartByNameAndForAll() throws Exception {
		// Stopping by name affects only that row. The commands without connector-name act on all
		// connectors, and both halves end with host running again for the other tests.
		assertTrue(platform.command("cmd=connector-stop&connector-name=nadie").contains("Conector 'nadie' No Encontrado"));
		assertTrue(platform.command("cmd=connector-stop&connector-name=host").contains("Detenido Conector 'host'"));
		assertTrue(row(platform.command("cmd=status"), "host").contains("<td>INACTIVO</td>"));
		assertTrue(platform.command("cmd=connector-start&connector-name=host").contains("Conector 'host' Iniciado."));
		assertFalse(row(platform.command("cmd=status"), "host").contains("INACTIVO"));
		assertTrue(platform.command("cmd=connector-start&connector-name=host").contains("se encuentra actualmente Activo"));

		assertTrue(platform.command("cmd=connector-stop").contains("Conectores Detenidos..."));
		assertTrue(row(platform.command("cmd=status"), "host").contains("<td>INACTIVO</td>"));
		assertTrue(platform.command("cmd=connector-start").contains("Connectores Iniciados."));
		assertFalse(row(platform.command("cmd=status"), "host").contains("INACTIVO"));
	}

	@Test
	void connectorStartReadsTheStartedConfigurationAndStopEndsTheProcess() throws Exception {
		// A second process runs from the unchanged "Plataforma.xml", since the function returns
		// the configuration as given, so "cmd=stop" can end it without touching the shared
		// platform.
		try (PlatformProcess other = new PlatformProcess("Plataforma.xml", config -> config)) {
			assertTrue(other.command("cmd=connector-stop&connector-name=host").contains("Detenido Conector 'host'"));
			assertTrue(other.command("cmd=connector-start&connector-name=host").contains("Conector 'host' Iniciado."));
			assertTrue(other.command("cmd=connector-stop").contains("Conectores Detenidos..."));
			assertTrue(other.command("cmd=connector-start").contains("Connectores Iniciados."));
			assertFalse(row(other.command("cmd=status"), "host").contains("INACTIVO"));
			assertTrue(other.command("cmd=stop").startsWith("<html>Finalizando servicio..."));
			// waitFor gives the process 20 seconds to exit after the stop command, and its log is
			// shown if it doesn't.
			assertTrue(other.process.waitFor(20, TimeUnit.SECONDS), other.log());
			assertEquals(0, other.process.exitValue());
		}
	}
}

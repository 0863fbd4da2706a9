/*
 * Shows the two paths of Processor.enviaTransaction. With no "<output>-instance" entry, the
 * transaction is put on the output's Cola, and a worker thread must take it and call ready. With
 * the entry bound to a Processor object or to a class name, its procesar runs at once and no
 * worker is involved.
 */
package b2b.platform.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import b2b.platform.processor.Processor;

import java.util.concurrent.CompletableFuture;

import javax.naming.InitialContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Process.enviaTransaction: a direct call when "<output>-instance" is bound, the output's queue
 * otherwise.
 */
public class ProcessTest {

	@BeforeAll
	static void config() {
		// Set before any test creates an InitialContext or a Processor.
		System.setProperty("merchant-config", "config/ServerConfig.xml");
	}

	/** A processor that marks what it processed. */
	public static class Marca extends Processor {
		public boolean procesar(IsoCmdTransport cmd) {
			cmd.addField("procesado", "instancia");
			return true;
		}
	}

	@Test
	void withNothingBoundTheTransactionGoesThroughTheQueue() throws Exception {
		Cola cola = new Cola(5);
		((QueueManager) new InitialContext().lookup("QueueManager")).put("ProcessTest-cola", cola);
		CompletableFuture<Void> worker = CompletableFuture.runAsync(() -> {
			try {
				int[] ixs = new int[1];
				// The worker blocks on removeItem until the transaction is queued, then completes
				// the handover so that enviaTransaction returns.
				IsoCmdTransport t = IsoCmdTransport.getIsoCmd(cola.removeItem(), 5000, ixs);
				t.addField("procesado", "cola");
				t.ready(ixs[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		IsoCmdTransport tx = new IsoCmdTransport("vtid|T1|seqnum|1");
		assertNull(new Processor().getInstanceProcess("ProcessTest-cola"));
		assertSame(tx, new Processor().enviaTransaction(tx, "ProcessTest-cola", 5000));
		assertEquals("cola", tx.getString("procesado"));
		// get rethrows any failure of the worker thread.
		worker.get();
	}

	@Test
	void boundInstanceOrClassNameIsCalledDirectly() throws Exception {
		new InitialContext().bind("ProcessTest-estatico-instance", new Marca());
		new InitialContext().bind("ProcessTest-dinamico-instance", Marca.class.getName());
		for (String output : new String[] {"ProcessTest-estatico", "ProcessTest-dinamico"}) {
			IsoCmdTransport tx = new IsoCmdTransport("vtid|T1|seqnum|2");
			// With only 100 ms and no worker on a queue, only the direct call can add
			// "procesado=instancia".
			assertSame(tx, new Processor().enviaTransaction(tx, output, 100));
			assertEquals("instancia", tx.getString("procesado"));
		}
	}
}

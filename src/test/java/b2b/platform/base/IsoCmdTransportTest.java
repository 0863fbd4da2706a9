/*
 * Drives an IsoCmdTransport from two sides. A sender thread blocks in waitTransaction, while a
 * worker calls getIsoCmd, which hands back the transaction and puts a slot index in ixs[0], and
 * then calls ready with that index. Each test checks one way the handover ends: released, timed
 * out on either side, or repeated.
 */
package b2b.platform.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.megasoft.ikernel.TimeOut;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The handover between a sender parked in waitTransaction and the worker that takes the
 * transaction with getIsoCmd and releases it with ready.
 */
public class IsoCmdTransportTest {
	/** A sender parked in waitTransaction on its own thread; completes with its exception, or null. */
	static CompletableFuture<Exception> sender(IsoCmdTransport tx, int timeout) {
		// Catches the exception and returns it, so a test can inspect a timeout's message. A
		// normal return completes with null.
		return CompletableFuture.supplyAsync(() -> {
			try {
				tx.waitTransaction(timeout);
				return null;
			} catch (Exception e) {
				return e;
			}
		});
	}

	@Test
	void workerTakesTheTransactionAndReadyReleasesTheSender() throws Exception {
		IsoCmdTransport tx = new IsoCmdTransport("vtid|T1|seqnum|5");
		CompletableFuture<Void> sender = CompletableFuture.runAsync(() -> {
			try {
				tx.waitTransaction(5000);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		int[] ixs = new int[1];
		// The worker gets back the same object the sender waits on, so fields it adds are seen by
		// the sender.
		IsoCmdTransport taken = IsoCmdTransport.getIsoCmd(tx, 5000, ixs);
		assertSame(tx, taken);
		assertEquals(0, ixs[0]);
		taken.addField("respuesta", "00");
		// After 100 ms the sender must still be blocked, because waitTransaction returns only once
		// ready is called.
		Thread.sleep(100);
		assertTrue(!sender.isDone());
		taken.ready(ixs[0]);
		sender.get(5, TimeUnit.SECONDS);
		assertEquals("00", tx.getString("respuesta"));
	}

	@Test
	void senderTimesOutWhenNobodyTakesTheTransactionAndTheNextHandoverWorks() throws Exception {
		IsoCmdTransport tx = new IsoCmdTransport();
		long t0 = System.currentTimeMillis();
		// Nobody takes the transaction, so waitTransaction fails after its full 300 ms with a
		// TimeOut as the cause.
		B2BException e = assertThrows(B2BException.class, () -> tx.waitTransaction(300));
		assertTrue(System.currentTimeMillis() - t0 >= 300);
		assertEquals("IsoCmd no ha iniciado ningun proceso", e.getMessage());
		assertInstanceOf(TimeOut.class, e.getCause());

		// The same transport must still hand over after a timed-out wait.
		CompletableFuture<Exception> next = sender(tx, 5000);
		int[] ixs = new int[1];
		IsoCmdTransport.getIsoCmd(tx, 5000, ixs).ready(ixs[0]);
		assertNull(next.get(5, TimeUnit.SECONDS));
	}

	@Test
	void slotsReleasedOutOfOrderAreFreedForLaterHandovers() throws Exception {
		IsoCmdTransport tx = new IsoCmdTransport();
		// Twenty-five rounds, each taking two transactions before either is released, check that
		// slots come free again and are reused rather than used up.
		for (int i = 0; i < 25; i++) {
			CompletableFuture<Exception> first = sender(tx, 5000);
			int[] a = new int[1];
			IsoCmdTransport.getIsoCmd(tx, 5000, a);
			CompletableFuture<Exception> second = sender(tx, 5000);
			int[] b = new int[1];
			IsoCmdTransport.getIsoCmd(tx, 5000, b);
			tx.ready(a[0]);
			tx.ready(b[0]);
			assertNull(first.get(5, TimeUnit.SECONDS));
			assertNull(second.get(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void senderTimesOutWhenTheWorkerNeverCallsReady() throws Exception {
		IsoCmdTransport tx = new IsoCmdTransport();
		CompletableFuture<Exception> sender = sender(tx, 500);
		// The worker takes the transaction but never calls ready, so the sender's 500 ms wait ends
		// with a different message than when nobody takes it.
		IsoCmdTransport.getIsoCmd(tx, 5000, new int[1]);
		Exception e = sender.get(5, TimeUnit.SECONDS);
		assertEquals("IsoCmd ha excedido el tiempo de espera", e.getMessage());
	}

	@Test
	void workerTimesOutWhenNoSenderWaits() {
		// Without a waiting sender, getIsoCmd throws TimeOut itself after 200 ms.
		assertThrows(TimeOut.class, () -> IsoCmdTransport.getIsoCmd(new IsoCmdTransport(), 200, new int[1]));
	}

	@Test
	void queueManagerRefusesAnUnknownOutput() throws Exception {
		IsoCmdTransport tx = new IsoCmdTransport("vtid|T1|seqnum|5");
		Exception e = assertThrows(Exception.class, () -> new QueueManager().enviaTransaction(tx, "nadie", 100));
		// The message starts with the transaction's vtid and seqnum, here "[T1:5]".
		assertTrue(e.getMessage().startsWith("[T1:5] Error: No se pudo obtener cola: nadie."), e.getMessage());
	}
}

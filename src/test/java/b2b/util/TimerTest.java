/*
 * Checks Timer's life cycle: Start arms it, it times out unless Stop comes first, and WaitTimerOff
 * blocks its caller until that timer has ended. waitOff runs WaitTimerOff on its own thread, so
 * the test thread stays free to stop the timer or watch the waiter, and joining that thread marks
 * when the wait returned.
 */
package b2b.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Timer: started, it times out after its time unless stopped first.
 */
public class TimerTest {

	static Thread waitOff(Timer timer) {
		Thread waiter = new Thread(timer::WaitTimerOff);
		waiter.start();
		return waiter;
	}

	@Test
	@Timeout(10)
	void timesOutAfterItsTime() throws Exception {
		Timer timer = new Timer();
		timer.Start(300, "prueba");
		assertFalse(timer.IsTimeOut());
		// A second Start on a timer that is still running throws.
		assertThrows(Exception.class, () -> timer.Start(100));
		Thread waiter = waitOff(timer);
		waiter.join();
		assertTrue(timer.IsTimeOut());
	}

	@Test
	@Timeout(10)
	void stopBeforeItsTimeEndsItWithoutTimeOut() throws Exception {
		Timer timer = new Timer();
		timer.Start(5000);
		Thread waiter = waitOff(timer);
		// Gives the waiter time to block before Stop is called.
		Thread.sleep(200);
		long t0 = System.currentTimeMillis();
		timer.Stop();
		waiter.join();
		// Far below the 5000 given to Start, so Stop itself woke the waiter.
		assertTrue(System.currentTimeMillis() - t0 < 2000);
		assertFalse(timer.IsTimeOut());
	}

	@Test
	@Timeout(10)
	void waitTimerOffWaitsForItsOwnTimerOnly() throws Exception {
		Timer largo = new Timer();
		Timer corto = new Timer();
		largo.Start(1500);
		corto.Start(100);
		Thread waiter = waitOff(largo);
		corto.WaitTimerOff();
		// Once corto has ended, largo's waiter must still be blocked, so one timer ending wakes no
		// waiter of another.
		Thread.sleep(200);
		assertTrue(waiter.isAlive());
		waiter.join();
		assertTrue(largo.IsTimeOut());
		// the timer has already ended: no wait
		largo.WaitTimerOff();
	}
}

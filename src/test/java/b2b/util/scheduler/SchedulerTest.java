/*
 * Runs MSCScheduler on one-task temporary files and counts the task's runs through Registro, which
 * adds each run's parameters to the shared runs list. Tasks keep running after their test ends and
 * all write to that one list, so each test gives its task its own id in the nombre parameter, and
 * count and await filter by it.
 */
package b2b.util.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * MSCScheduler on small scheduler files whose tasks record each run.
 */
public class SchedulerTest {
	/**
	 * Scheduler threads add to it while tests read it, hence the synchronized list.
	 */
	static final List<Map> runs = Collections.synchronizedList(new ArrayList<Map>());

	/** Records the parameters of each run. */
	public static class Registro implements SchedulerBusyInterface {
		public void run(Map parameters) {
			runs.add(parameters);
		}
	}

	static String file(String id, String timing) throws Exception {
		Path f = Files.createTempFile("scheduler", ".xml");
		// The class parameter names Registro as what the task runs; nombre carries the id.
		Files.writeString(f, "<tasks><task id=\"" + id + "\"><class>b2b.util.scheduler.MSCSchedulerTask</class>" + timing
				+ "<parameter name=\"class\" value=\"" + Registro.class.getName() + "\"/><parameter name=\"nombre\" value=\"" + id
				+ "\"/></task></tasks>");
		return f.toString();
	}

	static long count(String id) {
		// A stream over a synchronized list iterates it, which must hold the list's lock while
		// other threads add to it.
		synchronized (runs) {
			return runs.stream().filter(p -> id.equals(p.get("nombre"))).count();
		}
	}

	/** Waits at most milis for the task to have run that many times. */
	static long await(String id, long times, long milis) throws Exception {
		long end = System.currentTimeMillis() + milis;
		while (count(id) < times && System.currentTimeMillis() < end) Thread.sleep(20);
		return count(id);
	}

	@Test
	void mainStartsTheSchedulerAndRunsItsTaskWithTheExtraParameters() throws Exception {
		MSCScheduler.main(new String[] {file("asdfff", "<delay>300ms</delay>")});
		// No wait here: main has already run the task once by the time it returns, or get()
		// throws. That run also carries fch_bus and nname, which the file does not set.
		Map direct = runs.stream().filter(p -> "asdfff".equals(p.get("nombre"))).findFirst().get();
		assertEquals("20050609", direct.get("fch_bus"));
		assertEquals("TD", direct.get("nname"));
		// The direct run plus the one after the 300 ms delay make 2.
		assertEquals(2, await("asdfff", 2, 3000));
	}

	@Test
	void timeAloneRunsOnceAtThatTime() throws Exception {
		long at = System.currentTimeMillis() + 2000;
		// HH:mm:ss drops the milliseconds, so the scheduled time can fall up to 999 ms before at;
		// hence the at - 1000 check below.
		new MSCScheduler(file("hora", "<time>" + new SimpleDateFormat("HH:mm:ss").format(new Date(at)) + "</time>")).init();
		// Unlike main, init runs nothing at once.
		assertEquals(0, count("hora"));
		assertEquals(1, await("hora", 1, 4000));
		assertTrue(System.currentTimeMillis() >= at - 1000);
	}

	@Test
	void timeWithPeriodRepeatsFromThatTime() throws Exception {
		// A start time long past still gives runs: three at a 200 ms period within 2000 ms.
		new MSCScheduler(file("hora-periodo", "<time>2020-01-01 06:00:00</time><period>200ms</period>")).init();
		assertEquals(3, await("hora-periodo", 3, 2000));
	}

	@Test
	void delayAloneRunsOnceAfterTheDelay() throws Exception {
		new MSCScheduler(file("demora", "<delay>200ms</delay>")).init();
		assertEquals(0, count("demora"));
		assertEquals(1, await("demora", 1, 2000));
		// Twice the delay passes with no further run, so without a period the task runs once.
		Thread.sleep(400);
		assertEquals(1, count("demora"));
	}

	@Test
	void delayWithPeriodRepeats() throws Exception {
		new MSCScheduler(file("demora-periodo", "<delay>100ms</delay><period>150ms</period>")).init();
		// Runs come at about 100, 250 and 400 ms, well within the 2000.
		assertEquals(3, await("demora-periodo", 3, 2000));
	}

	@Test
	void timeWithDelayOrAnUnknownClassStopsInit() throws Exception {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new MSCScheduler(file("ambas", "<time>06:00:00</time><delay>1s</delay>")).init());
		assertTrue(e.getMessage().contains("No Timer.shedule() method could be found matching supplied arguments."), e.getMessage());
		String unknown = file("desconocida", "<delay>1s</delay>");
		// Swaps the task class for a name that no class has, after the file is written.
		Files.writeString(Path.of(unknown), Files.readString(Path.of(unknown)).replace("b2b.util.scheduler.MSCSchedulerTask", "no.Existe"));
		e = assertThrows(RuntimeException.class, () -> new MSCScheduler(unknown).init());
		// The actual message is passed as the failure text, so a mismatch shows it.
		assertTrue(e.getMessage().contains("Provided class name does not exists"), e.getMessage());
	}
}

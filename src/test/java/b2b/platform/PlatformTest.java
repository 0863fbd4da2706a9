/*
 * Starts one platform process before a subclass's tests and closes it after them, so every test in
 * that class shares the same process, its connectors and its log. send opens a fresh terminal
 * connection for each call.
 */
package b2b.platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * A test class that runs against one platform started for it from the sample configuration.
 */
public abstract class PlatformTest {
	protected static PlatformProcess platform;

	@BeforeAll
	static void startPlatform() throws Exception {
		platform = new PlatformProcess();
	}

	@AfterAll
	static void endPlatform() {
		platform.close();
	}

	/** Sends the text to an interface of the sample configuration, on a new connection, and returns the answer. */
	protected static String send(int port, String text) throws Exception {
		try (Terminal t = new Terminal(platform.port(port))) {
			return t.exchange(text);
		}
	}
}

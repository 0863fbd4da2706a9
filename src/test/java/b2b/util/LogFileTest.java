/*
 * Redirects System.out into a log file in a temporary directory twice: once with the directory and
 * prefix given apart, and once joined. Both lines must land in one file named with the prefix and
 * four digits. System.out is restored in finally because LogFile replaces it.
 */
package b2b.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * LogFile sends standard output to a file of the day.
 */
public class LogFileTest {

	@Test
	void standardOutputGoesToTheDaysFileAndASecondStartAppends() throws Exception {
		Path dir = Files.createTempDirectory("logfile");
		PrintStream out = System.out;
		try {
			new LogFile(dir + File.separator, "prueba");
			System.out.println("uno");
			System.out.flush();
			new LogFile(dir + File.separator + "prueba");
			System.out.println("dos");
			System.out.flush();
		} finally {
			System.setOut(out);
		}
		File[] files = dir.toFile().listFiles();
		assertEquals(1, files.length);
		assertEquals(true, files[0].getName().matches("prueba\\d{4}\\.log"), files[0].getName());
		assertEquals(List.of("uno", "dos"), Files.readAllLines(files[0].toPath()));
	}
}

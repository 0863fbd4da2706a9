/*
 * Starts the platform in a separate JVM for tests, from a temporary copy of every .xml and
 * .properties file in config/. Each 9xxx port in a port or value element is rewritten to a free
 * port, with one mapping shared by all files. ServerConfig.xml can be edited first and is saved
 * under configName. The constructor creates HostAutorizador on the mapped 9200–9203, generates a
 * keystore, launches Starter and waits for the status port. command and close need a started
 * instance.
 */
package b2b.platform;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import simulador.HostAutorizador;

/**
 * The platform started as the README starts it, in its own JVM, from a copy of config/ whose
 * ports are replaced by free ones, with the outside host's stand-in listening where its
 * connectors connect.
 */
public class PlatformProcess implements AutoCloseable {
	/**
	 * Matches only 9000–9999 directly after <port> or <value> and before "<". For example,
	 * "<port>9100<" becomes "<port>23456<" if 9100 maps to 23456.
	 */
	private static final Pattern PORT = Pattern.compile("(<port>|<value>)(9\\d\\d\\d)<");
	public final Path dir;
	public final Process process;
	/** The stand-in of the outside host, on the ports the connectors of the configuration name. */
	public final HostAutorizador host;
	/**
	 * Configured port to free port, shared across all copied files, so the same 9xxx number
	 * becomes the same free port everywhere.
	 */
	private final Map<Integer, Integer> ports = new HashMap<>();

	public PlatformProcess() throws Exception {
		this(config -> config);
	}

	public PlatformProcess(UnaryOperator<String> change) throws Exception {
		this("ServerConfig.xml", change);
	}

	/**
	 * @param configName the name ServerConfig.xml is copied under and started with
	 * @param change changes the text of ServerConfig.xml before the start
	 */
	public PlatformProcess(String configName, UnaryOperator<String> change) throws Exception {
		dir = Files.createTempDirectory("b2b");
		Files.createDirectories(dir.resolve("config"));
		for (File f : new File("config").listFiles((d, name) -> name.endsWith(".xml") || name.endsWith(".properties"))) {
			String text = Files.readString(f.toPath(), StandardCharsets.UTF_8);
			// The change runs before port rewriting, so 9xxx ports that it adds are remapped too.
			if (f.getName().equals("ServerConfig.xml")) text = change.apply(text);
			Matcher m = PORT.matcher(text);
			StringBuilder out = new StringBuilder();
			while (m.find()) {
				int port = ports.computeIfAbsent(Integer.parseInt(m.group(2)), k -> freePort());
				m.appendReplacement(out, m.group(1) + port + "<");
			}
			m.appendTail(out);
			// The name matches -Dmerchant-config below, so the process reads the edited copy.
			String name = f.getName().equals("ServerConfig.xml") ? configName : f.getName();
			Files.writeString(dir.resolve("config").resolve(name), out, StandardCharsets.UTF_8);
		}
		host = new HostAutorizador(port(9200), port(9201), port(9202), port(9203), "config");
		keytool("-genkeypair", "-alias", "b2b", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-storepass", "cambiame", "-keypass", "cambiame", "-keystore", "config/keystore.p12");
		// Uses the test's own java binary and classpath. The working directory is dir, so relative
		// config/ paths resolve to the copy, and both output streams go to platform.log.
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-Dmerchant-config=config/" + configName,
				"-Dlog4j.configuration=file:config/log4j.properties",
				"b2b.platform.Starter")
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("platform.log").toFile()).start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// The platform counts as ready once the status port accepts a connection; the socket
			// is closed at once.
			try (Socket s = new Socket("127.0.0.1", port(9100))) {
				break;
			} catch (Exception e) {
				// Gives up early if the process has exited, and close() also releases the host
				// before the log is reported.
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					close();
					throw new IllegalStateException("the platform did not start:\n" + log());
				}
				Thread.sleep(100);
			}
		}
	}

	/** Runs keytool in the platform's folder. */
	public void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read before waitFor so a full pipe cannot stall keytool.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
	}

	/** The free port that replaced a port of the sample configuration. */
	public int port(int configured) {
		// A port absent from the sample configuration yields null, and unboxing it throws
		// NullPointerException.
		return ports.get(configured);
	}

	/** Sends one status-port command line and returns the whole answer. */
	public String command(String query) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port(9100))) {
			// readAllBytes returns only when the server closes the connection, so this 20-second
			// timeout bounds a stalled answer.
			s.setSoTimeout(20000);
			OutputStream out = s.getOutputStream();
			out.write(("GET /?" + query + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = s.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	public String log() throws Exception {
		return Files.readString(dir.resolve("platform.log"), StandardCharsets.ISO_8859_1);
	}

	public void close() {
		process.destroyForcibly();
		try {
			// Errors from the host are swallowed so close never throws, even when called from the
			// failed-start path.
			host.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Shared by all instances in this JVM, hence the synchronized freePort.
	 */
	private static final Set<Integer> given = new HashSet<>();
	private static final Random random = new Random();

	/**
	 * A port that binds now, below the range the system hands out to outgoing connections, and not
	 * given before in this run.
	 */
	static synchronized int freePort() {
		while (true) {
			// Picks a port from 20000 to 31999.
			int port = 20000 + random.nextInt(12000);
			// Skips ports handed out earlier even if they bind now, since an earlier instance may
			// not have bound them yet.
			if (!given.add(port)) continue;
			// Binding and closing at once only shows the port was free at that moment.
			try (ServerSocket s = new ServerSocket(port)) {
				return port;
			} catch (Exception e) {
				// in use: try another
			}
		}
	}
}

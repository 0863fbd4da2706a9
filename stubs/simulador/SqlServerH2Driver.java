/*
 * Stand-in for the SQL Server JDBC driver (SQL Server cannot be had here): a driver registered with
 * DriverManager for URLs "jdbc:sqlserver-h2:<H2 database>" that hands every call on to H2 in its
 * MSSQLServer mode. From the SQL it drops only the table hints "with (rowlock)" and
 * "with (nolock)", which H2 cannot parse; the rest goes to H2 as written.
 */
package simulador;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class SqlServerH2Driver implements Driver {
	static final String PREFIX = "jdbc:sqlserver-h2:";

	static {
		try {
			DriverManager.registerDriver(new SqlServerH2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		Connection h2 = DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=MSSQLServer", info);
		return (Connection) handOn(h2, Connection.class);
	}

	/** The SQL without the table hints H2 cannot parse. */
	static String withoutHints(String sql) {
		// SQL Server itself honors these hints: rowlock takes row locks, and nolock reads without
		// shared locks. Here they are removed, so the statements run under H2's own locking and
		// isolation.
		return sql.replaceAll("(?i)\\s+with\\s*\\(\\s*(rowlock|nolock)\\s*\\)", "");
	}

	/** A proxy that hands each call on to target, with the SQL argument cleaned. */
	private static Object handOn(Object target, Class<?> type) {
		return Proxy.newProxyInstance(SqlServerH2Driver.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String && method.getName().matches(
					"prepareStatement|prepareCall|nativeSQL|execute|executeQuery|executeUpdate|executeLargeUpdate|addBatch")) {
				args[0] = withoutHints((String) args[0]);
			}
			try {
				Object result = method.invoke(target, args);
				return result instanceof Statement && !(result instanceof PreparedStatement) ? handOn(result, Statement.class) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	/**
	 * The SQL Server driver returns its own logger here, but this stub always throws.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}

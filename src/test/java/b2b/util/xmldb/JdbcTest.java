/*
 * Exercises Jdbc and IsoCmdDB against the database behind jdbc/b2b: plain updates, transactions,
 * prepared statements and stored-procedure lists taken by id from the query file, and IsoCmdDB's
 * save and load with its sequence keys and transaction handling. Rows are told apart by vtid, so
 * each test counts only its own. DSource is checked separately on an in-memory H2 database, and
 * main on the demo query file.
 */
package b2b.util.xmldb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import b2b.platform.base.B2BException;
import b2b.platform.base.IIsoCmdDB;
import b2b.platform.base.IsoCmdDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jdbc and IsoCmdDB on the data source jdbc/b2b and the query file querys/b2b of the sample
 * configuration, over the SQL Server stand-in.
 */
public class JdbcTest {

	@BeforeAll
	static void config() {
		System.setProperty("merchant-config", "config/ServerConfig.xml");
	}

	/**
	 * Builds the SQL by concatenation; every where text passed in is fixed in these tests.
	 */
	static int count(Jdbc db, String where) throws Exception {
		java.sql.ResultSet rs = db.executeQuery("select count(*) from orden where " + where);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void queriesByIdPreparedStatementsUpdatesSpsAndTransactions() throws Exception {
		Jdbc db = new Jdbc("jdbc/b2b", "querys/b2b");
		assertEquals(1, db.executeUpdate("insert into orden with (rowlock) (ordenid, vtid, monto) values (9001, 'JDBC', 100)"));
		db.beginTrans();
		db.executeUpdate("insert into orden (ordenid, vtid, monto) values (9002, 'JDBC', 250)");
		// 9002 is discarded and 9003 kept, so the query below sees 9001 and 9003 only, in that
		// order.
		db.rollback();
		db.beginTrans();
		db.executeUpdate("insert into orden (ordenid, vtid, monto) values (9003, 'JDBC', 50)");
		db.commit();

		java.sql.PreparedStatement ps = db.getPrepareStatement("ordenes-por-terminal");
		ps.setString(1, "JDBC");
		java.sql.ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(9001, rs.getInt("ordenid"));
		assertTrue(rs.next());
		assertEquals(9003, rs.getInt("ordenid"));
		assertFalse(rs.next());

		// The two-argument form names the query file, rather than using the one given to the
		// constructor.
		java.sql.PreparedStatement anular = db.getPrepareStatement("querys/b2b", "anular");
		anular.setInt(1, 9003);
		assertEquals(1, anular.executeUpdate());
		rs = db.executeQuery("querys/b2b", "total");
		assertTrue(rs.next());

		ArrayList sp = db.getSp("cierre");
		// getSp leaves a transaction open, which the commit below ends.
		assertTrue(db.inTransaction());
		assertEquals(3, sp.size());
		db.getPrepareStatement(sp.get(1)).executeUpdate();
		db.commit();
		// One JDBC row ends CERRADA after cierre's statement, and one ANULADA from anular above.
		assertEquals(1, count(db, "vtid = 'JDBC' and estado = 'CERRADA'"));
		assertEquals(1, count(db, "vtid = 'JDBC' and estado = 'ANULADA'"));
		db.close();
	}

	@Test
	void saveInsertsWithItsSequenceThenUpdatesAndLoadReadsItBack() throws Exception {
		Jdbc db = new Jdbc("jdbc/b2b", "querys/b2b");
		IsoCmdDB orden = new IsoCmdDB("vtid|SAVE|seqnum|1|monto|1500");
		// The first save inserts: the key comes from the table's sequence and is also written into
		// the field named after the table plus id, ordenid here.
		assertTrue(orden.save("orden", null, db));
		int id = orden.getTableID();
		assertEquals(String.valueOf(id), orden.getString("ordenid"));
		orden.replace("monto", "2000");
		// With the key already set, this save updates rather than inserting, as the count of 1
		// below shows.
		assertTrue(orden.save("orden", null, db));
		assertEquals(id, orden.getTableID());
		assertEquals(1, count(db, "vtid = 'SAVE'"));

		IsoCmdDB leida = new IsoCmdDB();
		leida.setTableID(id);
		assertTrue(leida.load("orden", db));
		assertEquals("2000", leida.getString("monto"));
		// Load reads every column back as text, seqnum included.
		assertEquals("1", leida.getString("seqnum"));
		IsoCmdDB siguiente = new IsoCmdDB("vtid|SAVE|seqnum|2");
		siguiente.save("orden", null, db);
		// Consecutive saves take consecutive keys from the sequence.
		assertEquals(id + 1, siguiente.getTableID());
	}

	@Test
	void failedSaveRollsBackItsOwnTransactionAndLeavesTheCallersOpen() throws Exception {
		Jdbc db = new Jdbc("jdbc/b2b", "querys/b2b");
		// No sequence_numbers row is added for sinsecuencia, so saving to it fails with Error de
		// secuencia; if not exists lets the test run again.
		db.executeUpdate("create table if not exists sinsecuencia (sinsecuenciaid int primary key, vtid varchar(20))");
		IIsoCmdDB antes = new IIsoCmdDB() {
			public void preSave(Jdbc db, IsoCmdDB cmd) throws Exception {
				// A write made inside save, to see whether save's rollback reaches it.
				db.executeUpdate("insert into orden (ordenid, vtid) values (9101, 'ROLLBACK')");
			}

			public void postSave(Jdbc db, IsoCmdDB cmd) {
			}
		};
		B2BException e = assertThrows(B2BException.class, () -> new IsoCmdDB("vtid|X").save("sinsecuencia", antes, db));
		assertEquals("Guardando ISOCmdDB", e.getMessage());
		assertEquals("Error de secuencia", e.getCause().getMessage());
		// With no transaction of the caller's open, save began its own, and its failure rolled
		// back preSave's row and ended that transaction.
		assertFalse(db.inTransaction());
		assertEquals(0, count(db, "vtid = 'ROLLBACK'"));

		db.beginTrans();
		new IsoCmdDB("vtid|CALLER").save("orden", null, db);
		assertTrue(db.inTransaction());
		assertThrows(B2BException.class, () -> new IsoCmdDB("vtid|X").save("sinsecuencia", antes, db));
		// Inside the caller's transaction a failed save leaves it open, and the caller's rollback
		// then removes both its CALLER row and preSave's row.
		assertTrue(db.inTransaction());
		db.rollback();
		assertEquals(0, count(db, "vtid = 'CALLER' or vtid = 'ROLLBACK'"));
	}

	@Test
	void pooledDataSourceClosesThePhysicalConnectionWithTheLogicalOne() throws Exception {
		DSource source = new DSource("org.h2.jdbcx.JdbcDataSource", new String[] {"setURL", "Ljava.lang.String", "jdbc:h2:mem:pool"});
		java.sql.Connection conn = source.getConnection();
		conn.createStatement().execute("create table quedo (id int)");
		// If close only handed the connection back to a pool, the database would live on and the
		// select below would find the table.
		conn.close();
		// the in-memory database ends with its last physical connection
		java.sql.Connection otra = source.getConnection();
		assertThrows(java.sql.SQLException.class, () -> otra.createStatement().executeQuery("select * from quedo"));
	}

	@Test
	void tableColumnsAreReadOnceAndKept() throws Exception {
		Jdbc db = new Jdbc("jdbc/b2b", "querys/b2b");
		db.executeUpdate("create table cache (cacheid int primary key, vtid varchar(20))");
		// Seeds cache's sequence at 0, so its saves can take keys.
		db.executeUpdate("insert into sequence_numbers (table_name, next_id) values ('cache', 0)");
		new IsoCmdDB("vtid|A").save("cache", null, db);
		// The column is added after the first save has read the table's columns.
		db.executeUpdate("alter table cache add column extra varchar(20)");
		IsoCmdDB segunda = new IsoCmdDB("vtid|B|extra|nuevo");
		segunda.save("cache", null, db);
		java.sql.ResultSet rs = db.executeQuery("select extra from cache where cacheid = " + segunda.getTableID());
		assertTrue(rs.next());
		// The extra value was not stored, since save keeps using the columns it read the first
		// time.
		assertNull(rs.getString(1));
	}

	@Test
	void unknownAndRepeatedQueryIdsAreRefused() throws Exception {
		// The message names the file that querys/b2b resolves to, config/querys.xml.
		Exception e = assertThrows(Exception.class, () -> new Jdbc("jdbc/b2b", "querys/b2b").getPrepareStatement("no-existe"));
		assertEquals("XML Error: Estructura incorrecta dentro del query no-existe archivo file:config/querys.xml", e.getMessage());
		Path dup = Files.createTempFile("querys", ".xml");
		Files.writeString(dup, "<db><querys><query id=\"q\"><query-value>select 1</query-value></query>"
				+ "<query id=\"q\"><query-value>select 2</query-value></query></querys></db>");
		// Duplicate ids fail with NonUniqueElement once the query is asked for.
		assertInstanceOf(NonUniqueElement.class,
				assertThrows(Exception.class, () -> new Jdbc("jdbc/b2b", dup.toUri().toString()).getPrepareStatement("q")));
	}

	@Test
	void mainFindsTheDemoFile() {
		Logger logger = Logger.getLogger(Jdbc.class);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures main's printed line; true makes every println flush into the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			Jdbc.main(new String[0]);
		} finally {
			System.setOut(out);
			// Null returns the logger to its inherited level, so the DEBUG set here does not reach
			// later tests.
			logger.setLevel(null);
			logger.removeAppender(appender);
		}
		assertEquals("en  main de 2", printed.toString().trim());
		File demo = new File("config/querys.xml");
		// The debug line carries the demo file's absolute path and its length in bytes.
		assertTrue(log.toString().contains("********* " + demo.getAbsolutePath() + " #### " + demo.length()), log.toString());
	}
}

/*
 * Extends this package's Statement wrapper and keeps the driver's prepared statement, typed as
 * java.sql.PreparedStatement, in ps. The constructor prepares the SQL on the given connection, and
 * each method then forwards to ps unchanged, except executeQuery, which wraps its result in this
 * package's ResultSet. Parameters are set by index before execution, and they keep their values
 * across executions until they are cleared or set again.
 */
package b2b.util.xmldb;

import java.sql.*;

/**
 * The driver's PreparedStatement for one SQL text, prepared on the given connection; every call
 * goes to the driver's statement.
 */
public class PreparedStatement extends Statement implements java.sql.PreparedStatement {
	/**
	 * Typed reference for the prepared-statement calls below, so no cast is needed at each use.
	 */
	protected java.sql.PreparedStatement ps;

	public PreparedStatement(Connection conn, String sql) throws SQLException {
		// prepareStatement runs inside the super call, because nothing may come before it in a
		// constructor. If the SQL is rejected there, no object is built.
		super(conn.prepareStatement(sql));
		ps = (java.sql.PreparedStatement) statement;
	}

	/**
	 * Adds the current parameter values as one batch entry. All entries then run together through
	 * executeBatch of the Statement interface.
	 */
	public void addBatch() throws SQLException { ps.addBatch(); }
	/**
	 * Clears every parameter value at once. Without this, values stay set from one execution to
	 * the next.
	 */
	public void clearParameters() throws SQLException { ps.clearParameters(); }
	/**
	 * Returns true when the first result is a result set, and false for an update count or no
	 * result.
	 */
	public boolean execute() throws SQLException { return ps.execute(); }
	/**
	 * Here, unlike the other calls, the driver's result set is wrapped in this package's ResultSet
	 * before it is returned.
	 */
	public java.sql.ResultSet executeQuery() throws SQLException { return new ResultSet(ps.executeQuery()); }
	/**
	 * Returns the row count for INSERT, UPDATE or DELETE, and 0 for statements that return
	 * nothing.
	 */
	public int executeUpdate() throws SQLException { return ps.executeUpdate(); }
	/**
	 * Describes the columns the query will return. A driver may return null when it cannot know
	 * them before execution.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { return ps.getMetaData(); }
	/**
	 * Describes the '?' markers: how many there are, their types and whether they accept NULL, as
	 * far as the driver can tell.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException { return ps.getParameterMetaData(); }
	/**
	 * Parameter indexes start at 1 for the first '?' in the SQL text, and this holds for every
	 * setter below. An index out of range throws SQLException.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException { ps.setArray(parameterIndex, x); }
	/**
	 * The stream is read when the statement runs, not here, so it must stay open until then.
	 * length counts bytes, and the form without a length reads to the end of the stream.
	 */
	public void setAsciiStream(int parameterIndex, java.io.InputStream stream, int length) throws SQLException { ps.setAsciiStream(parameterIndex, stream, length); }
	public void setAsciiStream(int parameterIndex, java.io.InputStream stream, long length) throws SQLException { ps.setAsciiStream(parameterIndex, stream, length); }
	public void setAsciiStream(int parameterIndex, java.io.InputStream stream) throws SQLException { ps.setAsciiStream(parameterIndex, stream); }
	/**
	 * Keeps the exact decimal digits of the value.
	 */
	public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException { ps.setBigDecimal(parameterIndex, x); }
	/**
	 * Same stream rules as setAsciiStream, for raw bytes.
	 */
	public void setBinaryStream(int parameterIndex, java.io.InputStream stream, int length) throws SQLException { ps.setBinaryStream(parameterIndex, stream, length); }
	public void setBinaryStream(int parameterIndex, java.io.InputStream stream, long length) throws SQLException { ps.setBinaryStream(parameterIndex, stream, length); }
	public void setBinaryStream(int parameterIndex, java.io.InputStream stream) throws SQLException { ps.setBinaryStream(parameterIndex, stream); }
	/**
	 * The length form tells the driver in advance how many bytes to send. The other form reads
	 * until the stream ends.
	 */
	public void setBlob(int parameterIndex, java.io.InputStream stream, long length) throws SQLException { ps.setBlob(parameterIndex, stream, length); }
	public void setBlob(int parameterIndex, java.io.InputStream stream) throws SQLException { ps.setBlob(parameterIndex, stream); }
	public void setBlob(int parameterIndex, Blob x) throws SQLException { ps.setBlob(parameterIndex, x); }
	public void setBoolean(int parameterIndex, boolean x) throws SQLException { ps.setBoolean(parameterIndex, x); }
	public void setByte(int parameterIndex, byte x) throws SQLException { ps.setByte(parameterIndex, x); }
	/**
	 * The array is sent as one binary value.
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException { ps.setBytes(parameterIndex, x); }
	/**
	 * Here length counts characters, not bytes.
	 */
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException { ps.setCharacterStream(parameterIndex, reader, length); }
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException { ps.setCharacterStream(parameterIndex, reader, length); }
	public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException { ps.setCharacterStream(parameterIndex, reader); }
	public void setClob(int parameterIndex, java.io.Reader reader, long length) throws SQLException { ps.setClob(parameterIndex, reader, length); }
	public void setClob(int parameterIndex, java.io.Reader reader) throws SQLException { ps.setClob(parameterIndex, reader); }
	public void setClob(int parameterIndex, Clob x) throws SQLException { ps.setClob(parameterIndex, x); }
	/**
	 * The Calendar gives the time zone used to build the stored value. The form without a Calendar
	 * uses the JVM's default zone.
	 */
	public void setDate(int parameterIndex, Date x, java.util.Calendar cal) throws SQLException { ps.setDate(parameterIndex, x, cal); }
	public void setDate(int parameterIndex, Date x) throws SQLException { ps.setDate(parameterIndex, x); }
	public void setDouble(int parameterIndex, double x) throws SQLException { ps.setDouble(parameterIndex, x); }
	public void setFloat(int parameterIndex, float x) throws SQLException { ps.setFloat(parameterIndex, x); }
	public void setInt(int parameterIndex, int x) throws SQLException { ps.setInt(parameterIndex, x); }
	public void setLong(int parameterIndex, long x) throws SQLException { ps.setLong(parameterIndex, x); }
	/**
	 * The N forms are for national character columns such as NCHAR, NVARCHAR and NCLOB.
	 */
	public void setNCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException { ps.setNCharacterStream(parameterIndex, reader, length); }
	public void setNCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException { ps.setNCharacterStream(parameterIndex, reader); }
	public void setNClob(int parameterIndex, java.io.Reader reader, long length) throws SQLException { ps.setNClob(parameterIndex, reader, length); }
	public void setNClob(int parameterIndex, java.io.Reader reader) throws SQLException { ps.setNClob(parameterIndex, reader); }
	public void setNClob(int parameterIndex, NClob x) throws SQLException { ps.setNClob(parameterIndex, x); }
	public void setNString(int parameterIndex, String x) throws SQLException { ps.setNString(parameterIndex, x); }
	/**
	 * typeName is needed for user-defined and REF types. The two-argument form passes only the
	 * java.sql.Types code.
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { ps.setNull(parameterIndex, sqlType, typeName); }
	/**
	 * A SQL NULL needs a java.sql.Types code, because there is no value from which to infer the
	 * type.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException { ps.setNull(parameterIndex, sqlType); }
	/**
	 * scaleOrLength is the number of digits after the point for DECIMAL and NUMERIC, or the length
	 * for stream and reader values.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { ps.setObject(parameterIndex, x, targetSqlType, scaleOrLength); }
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { ps.setObject(parameterIndex, x, targetSqlType); }
	/**
	 * The driver picks the SQL type from the Java class of x. A null x may need setNull.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException { ps.setObject(parameterIndex, x); }
	public void setRef(int parameterIndex, Ref x) throws SQLException { ps.setRef(parameterIndex, x); }
	public void setRowId(int parameterIndex, RowId x) throws SQLException { ps.setRowId(parameterIndex, x); }
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { ps.setSQLXML(parameterIndex, x); }
	public void setShort(int parameterIndex, short x) throws SQLException { ps.setShort(parameterIndex, x); }
	/**
	 * The value is sent bound and not spliced into the SQL, so quotes inside x do not change the
	 * statement text.
	 */
	public void setString(int parameterIndex, String x) throws SQLException { ps.setString(parameterIndex, x); }
	/**
	 * As with setDate, the Calendar gives the zone; without it the default zone is used.
	 */
	public void setTime(int parameterIndex, Time x, java.util.Calendar cal) throws SQLException { ps.setTime(parameterIndex, x, cal); }
	public void setTime(int parameterIndex, Time x) throws SQLException { ps.setTime(parameterIndex, x); }
	/**
	 * The Calendar gives the time zone used to store the timestamp.
	 */
	public void setTimestamp(int parameterIndex, Timestamp x, java.util.Calendar cal) throws SQLException { ps.setTimestamp(parameterIndex, x, cal); }
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { ps.setTimestamp(parameterIndex, x); }
	/**
	 * Sends the URL as a DATALINK value.
	 */
	public void setURL(int parameterIndex, java.net.URL x) throws SQLException { ps.setURL(parameterIndex, x); }
	/**
	 * The JDBC API has deprecated this in favour of setCharacterStream, but the call is still
	 * forwarded as it is.
	 */
	public void setUnicodeStream(int parameterIndex, java.io.InputStream stream, int length) throws SQLException { ps.setUnicodeStream(parameterIndex, stream, length); }
}

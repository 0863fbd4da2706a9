package b2b.util.xmldb;

import java.sql.*;

/**
 * The driver's PreparedStatement for one SQL text, prepared on the given connection; every call
 * goes to the driver's statement.
 */
public class PreparedStatement extends Statement implements java.sql.PreparedStatement {
	protected java.sql.PreparedStatement ps;

	public PreparedStatement(Connection conn, String sql) throws SQLException {
		super(conn.prepareStatement(sql));
		ps = (java.sql.PreparedStatement) d;
	}

	public void addBatch() throws SQLException { ps.addBatch(); }
	public void clearParameters() throws SQLException { ps.clearParameters(); }
	public boolean execute() throws SQLException { return ps.execute(); }
	public java.sql.ResultSet executeQuery() throws SQLException { return new ResultSet(ps.executeQuery()); }
	public int executeUpdate() throws SQLException { return ps.executeUpdate(); }
	public ResultSetMetaData getMetaData() throws SQLException { return ps.getMetaData(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { return ps.getParameterMetaData(); }
	public void setArray(int p0, Array p1) throws SQLException { ps.setArray(p0, p1); }
	public void setAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException { ps.setAsciiStream(p0, p1, p2); }
	public void setAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException { ps.setAsciiStream(p0, p1, p2); }
	public void setAsciiStream(int p0, java.io.InputStream p1) throws SQLException { ps.setAsciiStream(p0, p1); }
	public void setBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException { ps.setBigDecimal(p0, p1); }
	public void setBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException { ps.setBinaryStream(p0, p1, p2); }
	public void setBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException { ps.setBinaryStream(p0, p1, p2); }
	public void setBinaryStream(int p0, java.io.InputStream p1) throws SQLException { ps.setBinaryStream(p0, p1); }
	public void setBlob(int p0, java.io.InputStream p1, long p2) throws SQLException { ps.setBlob(p0, p1, p2); }
	public void setBlob(int p0, java.io.InputStream p1) throws SQLException { ps.setBlob(p0, p1); }
	public void setBlob(int p0, Blob p1) throws SQLException { ps.setBlob(p0, p1); }
	public void setBoolean(int p0, boolean p1) throws SQLException { ps.setBoolean(p0, p1); }
	public void setByte(int p0, byte p1) throws SQLException { ps.setByte(p0, p1); }
	public void setBytes(int p0, byte[] p1) throws SQLException { ps.setBytes(p0, p1); }
	public void setCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException { ps.setCharacterStream(p0, p1, p2); }
	public void setCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException { ps.setCharacterStream(p0, p1, p2); }
	public void setCharacterStream(int p0, java.io.Reader p1) throws SQLException { ps.setCharacterStream(p0, p1); }
	public void setClob(int p0, java.io.Reader p1, long p2) throws SQLException { ps.setClob(p0, p1, p2); }
	public void setClob(int p0, java.io.Reader p1) throws SQLException { ps.setClob(p0, p1); }
	public void setClob(int p0, Clob p1) throws SQLException { ps.setClob(p0, p1); }
	public void setDate(int p0, Date p1, java.util.Calendar p2) throws SQLException { ps.setDate(p0, p1, p2); }
	public void setDate(int p0, Date p1) throws SQLException { ps.setDate(p0, p1); }
	public void setDouble(int p0, double p1) throws SQLException { ps.setDouble(p0, p1); }
	public void setFloat(int p0, float p1) throws SQLException { ps.setFloat(p0, p1); }
	public void setInt(int p0, int p1) throws SQLException { ps.setInt(p0, p1); }
	public void setLong(int p0, long p1) throws SQLException { ps.setLong(p0, p1); }
	public void setNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException { ps.setNCharacterStream(p0, p1, p2); }
	public void setNCharacterStream(int p0, java.io.Reader p1) throws SQLException { ps.setNCharacterStream(p0, p1); }
	public void setNClob(int p0, java.io.Reader p1, long p2) throws SQLException { ps.setNClob(p0, p1, p2); }
	public void setNClob(int p0, java.io.Reader p1) throws SQLException { ps.setNClob(p0, p1); }
	public void setNClob(int p0, NClob p1) throws SQLException { ps.setNClob(p0, p1); }
	public void setNString(int p0, String p1) throws SQLException { ps.setNString(p0, p1); }
	public void setNull(int p0, int p1, String p2) throws SQLException { ps.setNull(p0, p1, p2); }
	public void setNull(int p0, int p1) throws SQLException { ps.setNull(p0, p1); }
	public void setObject(int p0, Object p1, int p2, int p3) throws SQLException { ps.setObject(p0, p1, p2, p3); }
	public void setObject(int p0, Object p1, int p2) throws SQLException { ps.setObject(p0, p1, p2); }
	public void setObject(int p0, Object p1) throws SQLException { ps.setObject(p0, p1); }
	public void setRef(int p0, Ref p1) throws SQLException { ps.setRef(p0, p1); }
	public void setRowId(int p0, RowId p1) throws SQLException { ps.setRowId(p0, p1); }
	public void setSQLXML(int p0, SQLXML p1) throws SQLException { ps.setSQLXML(p0, p1); }
	public void setShort(int p0, short p1) throws SQLException { ps.setShort(p0, p1); }
	public void setString(int p0, String p1) throws SQLException { ps.setString(p0, p1); }
	public void setTime(int p0, Time p1, java.util.Calendar p2) throws SQLException { ps.setTime(p0, p1, p2); }
	public void setTime(int p0, Time p1) throws SQLException { ps.setTime(p0, p1); }
	public void setTimestamp(int p0, Timestamp p1, java.util.Calendar p2) throws SQLException { ps.setTimestamp(p0, p1, p2); }
	public void setTimestamp(int p0, Timestamp p1) throws SQLException { ps.setTimestamp(p0, p1); }
	public void setURL(int p0, java.net.URL p1) throws SQLException { ps.setURL(p0, p1); }
	public void setUnicodeStream(int p0, java.io.InputStream p1, int p2) throws SQLException { ps.setUnicodeStream(p0, p1, p2); }
}

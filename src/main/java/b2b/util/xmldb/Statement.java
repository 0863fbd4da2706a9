package b2b.util.xmldb;

import java.sql.*;

/**
 * The driver's Statement as Jdbc hands it out; every call goes to the driver's statement, and the
 * result sets it gives come wrapped in ResultSet.
 */
public class Statement implements java.sql.Statement {
	protected java.sql.Statement d;

	public Statement(java.sql.Statement statement) {
		d = statement;
	}

	public void addBatch(String p0) throws SQLException { d.addBatch(p0); }
	public void cancel() throws SQLException { d.cancel(); }
	public void clearBatch() throws SQLException { d.clearBatch(); }
	public void clearWarnings() throws SQLException { d.clearWarnings(); }
	public void close() throws SQLException { d.close(); }
	public void closeOnCompletion() throws SQLException { d.closeOnCompletion(); }
	public boolean execute(String p0, int[] p1) throws SQLException { return d.execute(p0, p1); }
	public boolean execute(String p0, String[] p1) throws SQLException { return d.execute(p0, p1); }
	public boolean execute(String p0, int p1) throws SQLException { return d.execute(p0, p1); }
	public boolean execute(String p0) throws SQLException { return d.execute(p0); }
	public int[] executeBatch() throws SQLException { return d.executeBatch(); }
	public java.sql.ResultSet executeQuery(String p0) throws SQLException { return new ResultSet(d.executeQuery(p0)); }
	public int executeUpdate(String p0, int[] p1) throws SQLException { return d.executeUpdate(p0, p1); }
	public int executeUpdate(String p0, String[] p1) throws SQLException { return d.executeUpdate(p0, p1); }
	public int executeUpdate(String p0, int p1) throws SQLException { return d.executeUpdate(p0, p1); }
	public int executeUpdate(String p0) throws SQLException { return d.executeUpdate(p0); }
	public Connection getConnection() throws SQLException { return d.getConnection(); }
	public int getFetchDirection() throws SQLException { return d.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return d.getFetchSize(); }
	public java.sql.ResultSet getGeneratedKeys() throws SQLException { return d.getGeneratedKeys(); }
	public int getMaxFieldSize() throws SQLException { return d.getMaxFieldSize(); }
	public int getMaxRows() throws SQLException { return d.getMaxRows(); }
	public boolean getMoreResults() throws SQLException { return d.getMoreResults(); }
	public boolean getMoreResults(int p0) throws SQLException { return d.getMoreResults(p0); }
	public int getQueryTimeout() throws SQLException { return d.getQueryTimeout(); }
	public java.sql.ResultSet getResultSet() throws SQLException { return new ResultSet(d.getResultSet()); }
	public int getResultSetConcurrency() throws SQLException { return d.getResultSetConcurrency(); }
	public int getResultSetHoldability() throws SQLException { return d.getResultSetHoldability(); }
	public int getResultSetType() throws SQLException { return d.getResultSetType(); }
	public int getUpdateCount() throws SQLException { return d.getUpdateCount(); }
	public SQLWarning getWarnings() throws SQLException { return d.getWarnings(); }
	public boolean isCloseOnCompletion() throws SQLException { return d.isCloseOnCompletion(); }
	public boolean isClosed() throws SQLException { return d.isClosed(); }
	public boolean isPoolable() throws SQLException { return d.isPoolable(); }
	public boolean isWrapperFor(Class<?> p0) throws SQLException { return d.isWrapperFor(p0); }
	public void setCursorName(String p0) throws SQLException { d.setCursorName(p0); }
	public void setEscapeProcessing(boolean p0) throws SQLException { d.setEscapeProcessing(p0); }
	public void setFetchDirection(int p0) throws SQLException { d.setFetchDirection(p0); }
	public void setFetchSize(int p0) throws SQLException { d.setFetchSize(p0); }
	public void setMaxFieldSize(int p0) throws SQLException { d.setMaxFieldSize(p0); }
	public void setMaxRows(int p0) throws SQLException { d.setMaxRows(p0); }
	public void setPoolable(boolean p0) throws SQLException { d.setPoolable(p0); }
	public void setQueryTimeout(int p0) throws SQLException { d.setQueryTimeout(p0); }
	public <T> T unwrap(Class<T> p0) throws SQLException { return d.unwrap(p0); }
}

/*
 * Helpers for PostgreSQL access: one builds a pooling data source from host settings, and the
 * others close a connection, run a list of SQL strings as one transaction, fetch the next value of
 * a named sequence, and strip quote characters from text before it goes into SQL.
 */
package org.altevex.gis.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.sql.DataSource;

import org.postgresql.ds.PGPoolingDataSource;

public class DbUtils {

	// get connection to Postgres database
	public static DataSource getConnectionToPostgresDB(String ip, int port, String dbname,
			String user, String passwd){
		//prepare connection
		PGPoolingDataSource pgds = new PGPoolingDataSource();
		// Only settings are stored here; connections are obtained later through the returned
		// source's getConnection.
		pgds.setServerName(ip);
		pgds.setDatabaseName(dbname);
		pgds.setPortNumber(port);
		pgds.setUser(user);
		pgds.setPassword(passwd);
		return pgds;
	}
	
	// disconnect database
	public static void closeConnection(Connection dbcon){
		try{
			if(dbcon !=null) dbcon.close();
		}catch (Exception ex) {
			System.err.println("DbUtils.closeConnection - " + ex.toString());
		}
	}
	
	public static void executeBatch(Connection con, Vector<String> queries) throws SQLException{
		if(con==null) throw new SQLException("Connection is not initialized!");
		String errorString = null;
		try{
			boolean autoCommit = con.getAutoCommit();
			// Auto-commit is turned off so all batched statements commit or roll back together;
			// the caller's mode is put back only after a successful commit.
			con.setAutoCommit(false);		

			Statement statement = con.createStatement();
			statement.clearBatch();
			// add all statements to the list
			for(String query : queries){
				statement.addBatch(query);
			}
			// execute all statements
			statement.executeBatch();
			con.commit();
			con.setAutoCommit(autoCommit);
		}catch (Exception ex) {
			errorString = new String(ex.toString());
			System.err.println("DbUtils.executeBatch - " + errorString);
			con.rollback();
		}finally{
			// The connection is closed whether the batch succeeds or fails, so the caller must not
			// use it afterwards.
			con.close();
		}
		// The error text is rethrown after cleanup so the caller still sees the failure.
		if(errorString!=null) 
			throw new SQLException(errorString);
	}
	
	
	// get new value of the given sequence
	public static int getNewSeqValue(Connection con, String seqName) throws SQLException{
		// Returns -1 when there is no connection or the query yields no row; the sequence name is
		// passed to nextval as a bound parameter.
		if(con==null) return -1;
		PreparedStatement st = con.prepareStatement("select nextval(?);");
		st.setString(1, seqName);
		ResultSet rs = st.executeQuery();
		int value = -1;
		if (rs.next()) value = rs.getInt(1);
		rs.close();
		st.close();
		return value;
	}
	
	public static String getDbFormattedText(String text){
		// Blank input gives null; single and double quotes are then deleted rather than escaped,
		// so it's becomes its, and text left blank by that also gives null.
		if(text==null || text.trim().length()<=0) return null;
		// string cannot contain ' or " in db 
		text = text.replaceAll("'", "");
		text = text.replaceAll("\"", "");
		// check if string contains only white space
		if(text.trim().length()<=0) return null;
		return text;
	}

}

/* Stand-in for the host server's API: a database endpoint reached over JDBC. */
package com.carlbro.cbinfo.datasource.impl.database;

import java.sql.DriverManager;
import java.sql.SQLException;

public class DBEndpoint {
	private final String dbType;
	private final int srid;
	private final String url;
	private final String user;
	private final String password;

	public DBEndpoint(String dbType, int srid, String url, String user, String password) {
		this.dbType = dbType;
		this.srid = srid;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getDbType() {
		return dbType;
	}

	public int getSrid() {
		return srid;
	}

	public DBConnection createConnection() throws SQLException {
		return new DBConnection(DriverManager.getConnection(url, user, password));
	}
}

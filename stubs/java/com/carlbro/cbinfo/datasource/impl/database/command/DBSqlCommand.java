/* Stand-in for the host server's API: a named SQL command. */
package com.carlbro.cbinfo.datasource.impl.database.command;

public class DBSqlCommand {
	private final String name;
	private final String sql;

	public DBSqlCommand(String name, String sql) {
		this.name = name;
		this.sql = sql;
	}

	public String getName() {
		return name;
	}

	public String getSql() {
		return sql;
	}
}

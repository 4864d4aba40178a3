/* Stand-in for the host server's API: a datasource that reads its rows with SQL commands on an endpoint. */
package com.carlbro.cbinfo.datasource.datasourcemanager;

import com.carlbro.cbinfo.datasource.impl.database.DBContext;
import com.carlbro.cbinfo.datasource.impl.database.DBEndpoint;
import com.carlbro.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.carlbro.cbinfo.datasource.interfaces.Connection;

import java.sql.SQLException;
import java.util.Map;

public class Datasource {
	private final String name;
	private final DBEndpoint endpoint;
	private final Map<String, DBSqlCommand> commands;

	public Datasource(String name, DBEndpoint endpoint, Map<String, DBSqlCommand> commands) {
		this.name = name;
		this.endpoint = endpoint;
		this.commands = commands;
	}

	public String getName() {
		return name;
	}

	public Connection createConnection() throws SQLException {
		return endpoint.createConnection();
	}

	public DBSqlCommand getCommand(String name) {
		return commands.get(name);
	}

	public DBContext getContext() {
		return new DBContext();
	}
}

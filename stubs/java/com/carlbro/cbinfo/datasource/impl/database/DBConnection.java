/* Stand-in for the host server's API: a connection to a database endpoint, on one JDBC connection. */
package com.carlbro.cbinfo.datasource.impl.database;

import com.carlbro.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.carlbro.cbinfo.datasource.interfaces.Connection;
import com.carlbro.cbinfo.datasource.interfaces.Iterator;
import com.carlbro.jdaf.pcollection.Row;
import com.carlbro.jdaf.pcollection.RowList;
import com.carlbro.jdaf.pcollection.RowMetadata;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DBConnection implements Connection {
	private final java.sql.Connection connection;

	public DBConnection(java.sql.Connection connection) {
		this.connection = connection;
	}

	public void beginTransaction() throws SQLException {
		connection.setAutoCommit(false);
	}

	public void commitTransaction() throws SQLException {
		connection.commit();
		connection.setAutoCommit(true);
	}

	@Override
	public Object execute(DBSqlCommand command, DBContext context, Row input) throws SQLException {
		Statement statement = connection.createStatement();
		if (!statement.execute(command.getSql())) {
			statement.close();
			return null;
		}
		ResultIterator rows = new ResultIterator(statement);
		RowList list = new RowList(command.getName(), rows.metadata);
		while (rows.hasNext()) {
			list.add(rows.next());
		}
		rows.close();
		return list;
	}

	@Override
	public Iterator createIterator(DBSqlCommand command, DBContext context, Row input) throws SQLException {
		Statement statement = connection.createStatement();
		statement.execute(command.getSql());
		return new ResultIterator(statement);
	}

	/** The host hands out pooled connections; here the connection is its own. */
	public DBConnection getPConnection() {
		return this;
	}

	public java.sql.Connection getConnection() {
		return connection;
	}

	@Override
	public void close() throws SQLException {
		connection.close();
	}

	private static class ResultIterator implements Iterator {
		private final Statement statement;
		private final ResultSet resultSet;
		private final RowMetadata metadata;
		private Boolean ahead;

		ResultIterator(Statement statement) throws SQLException {
			this.statement = statement;
			this.resultSet = statement.getResultSet();
			ResultSetMetaData md = resultSet.getMetaData();
			String[] names = new String[md.getColumnCount()];
			for (int i = 0; i < names.length; i++) {
				names[i] = md.getColumnLabel(i + 1);
			}
			this.metadata = new RowMetadata(names);
		}

		@Override
		public boolean hasNext() throws SQLException {
			if (ahead == null) ahead = resultSet.next();
			return ahead;
		}

		@Override
		public Row next() throws SQLException {
			hasNext();
			ahead = null;
			Object[] values = new Object[metadata.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = resultSet.getObject(i + 1);
			}
			return new Row(metadata, values);
		}

		@Override
		public void close() throws SQLException {
			statement.close();
		}
	}
}

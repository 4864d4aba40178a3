/* Stand-in for the host server's API: a connection that runs a datasource's commands. */
package com.carlbro.cbinfo.datasource.interfaces;

import com.carlbro.cbinfo.datasource.impl.database.DBContext;
import com.carlbro.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.carlbro.jdaf.pcollection.Row;

public interface Connection {
	Iterator createIterator(DBSqlCommand command, DBContext context, Row input) throws Exception;

	/** A RowList for a query, null for an update. */
	Object execute(DBSqlCommand command, DBContext context, Row input) throws Exception;

	void close() throws Exception;
}

/* Stand-in for the host server's API: the columns of a row as values. */
package com.carlbro.jdaf.expression;

import com.carlbro.jdaf.pcollection.Row;

public class RowAdapter implements ValueInterface {
	private final Row row;

	public RowAdapter(Row row) {
		this.row = row;
	}

	@Override
	public String getValue(String name) {
		return row.columnExists(name) ? row.column(name).toString() : null;
	}
}

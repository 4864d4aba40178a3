/*
 * Stand-in for the host server's API: a named list of rows sharing one metadata. Not a
 * java.util.List, so remove(Integer) removes by position.
 */
package com.carlbro.jdaf.pcollection;

import java.util.ArrayList;
import java.util.List;

public class RowList {
	private final String name;
	private final RowMetadata metadata;
	private final List<Row> rows = new ArrayList<>();

	public RowList(String name, RowMetadata metadata) {
		this.name = name;
		this.metadata = metadata;
	}

	public RowList(RowMetadata metadata) {
		this(null, metadata);
	}

	public String getName() {
		return name;
	}

	public RowMetadata getMetadata() {
		return metadata;
	}

	public Row row(int index) {
		return rows.get(index);
	}

	/** The first row matching an expression such as label="shape_wkt", or null. */
	public Row row(String expression) {
		int equals = expression.indexOf('=');
		String column = expression.substring(0, equals).trim();
		String value = expression.substring(equals + 1).trim().replaceAll("^\"|\"$", "");
		for (Row row : rows) {
			if (value.equals(row.column(column).toString())) return row;
		}
		return null;
	}

	public int size() {
		return rows.size();
	}

	public void add(Row row) {
		rows.add(row);
	}

	public void set(int index, Row row) {
		rows.set(index, row);
	}

	public int indexOf(Row row) {
		return rows.indexOf(row);
	}

	public void remove(int index) {
		rows.remove(index);
	}
}

/* Stand-in for the host server's API: one value of a row. */
package com.carlbro.jdaf.pcollection;

public class Column {
	private final Object value;

	public Column(Object value) {
		this.value = value;
	}

	/** The value as text, or null for SQL NULL. */
	@Override
	public String toString() {
		return value == null ? null : value.toString();
	}

	public int toInt() {
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(toString().trim());
	}
}

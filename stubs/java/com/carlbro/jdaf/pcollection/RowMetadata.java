/* Stand-in for the host server's API: the column names of a row. */
package com.carlbro.jdaf.pcollection;

public class RowMetadata {
	private final String[] names;

	public RowMetadata(int columnCount) {
		this(new String[columnCount]);
	}

	public RowMetadata(String... names) {
		this.names = names;
	}

	public int size() {
		return names.length;
	}

	public String getColumnName(int index) {
		return names[index];
	}

	/** The position of the column, ignoring case, or -1. */
	public int indexOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) return i;
		}
		return -1;
	}
}

/* Stand-in for the host server's API: one row of named values. */
package com.carlbro.jdaf.pcollection;

public class Row {
	private final RowMetadata metadata;
	private final Object[] values;

	public Row(RowMetadata metadata, Object... values) {
		this.metadata = metadata;
		this.values = values;
	}

	public RowMetadata getMetadata() {
		return metadata;
	}

	public boolean columnExists(String name) {
		return metadata.indexOf(name) > -1;
	}

	public Column column(String name) {
		int index = metadata.indexOf(name);
		if (index < 0) throw new IllegalArgumentException("No column " + name);
		return new Column(values[index]);
	}
}

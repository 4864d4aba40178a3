/* Stand-in for the host server's API: the host's params, read from its config file. */
package com.carlbro.cbinfo.global;

import com.carlbro.jdaf.pcollection.Row;
import com.carlbro.jdaf.pcollection.RowList;
import com.carlbro.jdaf.pcollection.RowMetadata;

import java.util.Map;

public class CBInfoParam {
	private final Map<String, String> values;

	public CBInfoParam(Map<String, String> values) {
		this.values = values;
	}

	public String getLocalStringValue(String name) {
		return values.get(name);
	}

	/** One row with a column per param. */
	public RowList toRowList() {
		RowList rows = new RowList("params", new RowMetadata(values.keySet().toArray(new String[0])));
		rows.add(new Row(rows.getMetadata(), values.values().toArray()));
		return rows;
	}
}

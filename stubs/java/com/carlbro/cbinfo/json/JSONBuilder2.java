/* Stand-in for the host server's API: row lists as JSON, through minimal-json. */
package com.carlbro.cbinfo.json;

import com.carlbro.jdaf.pcollection.Row;
import com.carlbro.jdaf.pcollection.RowList;
import com.carlbro.jdaf.pcollection.RowMetadata;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class JSONBuilder2 {
	/** The rows as {"name": ..., "rows": [{"column": "value", ...}, ...]}. */
	public String buildPCollection(RowList rows) {
		JsonArray array = new JsonArray();
		RowMetadata metadata = rows.getMetadata();
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.row(i);
			JsonObject object = new JsonObject();
			for (int c = 0; c < metadata.size(); c++) {
				object.add(metadata.getColumnName(c), row.column(metadata.getColumnName(c)).toString());
			}
			array.add(object);
		}
		return new JsonObject().add("name", rows.getName()).add("rows", array).toString();
	}
}

package dk.teldavex.spatialsuite.search;

import com.eclipsesource.json.JsonObject;

/*
 * JSON representation of an indexed feature
 */
public class IndexedFeature {
	private JsonObject me = new JsonObject();
	private JsonObject properties;
	
	public IndexedFeature(String datasource, String featureid, String title, String description, String wkt, String json) {
		me.add("datasource", datasource);
		me.add("featureid", featureid);
		me.add("title", title);
		me.add("description", description);
		me.add("wkt", wkt);
		// json is parsed here, so it must hold JSON object text or construction fails.
		me.add("pcol", JsonObject.readFrom(json));
		this.properties = new JsonObject();
		// The same properties object stays in me, so values from setProperty appear in getJson.
		me.add("properties", this.properties);
	}
	
	public void setProperty(String name, int value) {
		this.properties.add(name, value);
	}
		
	public String getJson() {
		return me.toString();
	}
	
}

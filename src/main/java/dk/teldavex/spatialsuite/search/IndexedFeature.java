package dk.teldavex.spatialsuite.search;

import com.eclipsesource.json.JsonObject;

/*
 * JSON representation of an indexed feature
 */
public class IndexedFeature {
	private JsonObject featureJson = new JsonObject();
	private JsonObject properties;
	
	public IndexedFeature(String datasource, String featureid, String title, String description, String wkt, String json) {
		featureJson.add("datasource", datasource);
		featureJson.add("featureid", featureid);
		featureJson.add("title", title);
		featureJson.add("description", description);
		featureJson.add("wkt", wkt);
		// json is parsed here, so it must hold JSON object text or construction fails.
		featureJson.add("pcol", JsonObject.readFrom(json));
		this.properties = new JsonObject();
		// The same properties object stays in featureJson, so values from setProperty appear in getJson.
		featureJson.add("properties", this.properties);
	}
	
	public void setProperty(String name, int value) {
		this.properties.add(name, value);
	}
		
	public String getJson() {
		return featureJson.toString();
	}
	
}

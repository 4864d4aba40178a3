/*
 * Collects per-datasource search results along with the query, limit and datasource filter, and
 * serialises them into one JSON object with a "query" part and a "results" array.
 */
package dk.teldavex.spatialsuite.search;

import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class QueryResults implements IQueryResults {

	List<BaseDataSourceSearchResult> results = new ArrayList<BaseDataSourceSearchResult>();
	private String query;
	private int limit;
	private String datasources;
	
	public QueryResults(String query, int limit, String datasources) {
		this.query = query;
		this.limit = limit;
		this.datasources = datasources;
	}
	
	public void putResult(BaseDataSourceSearchResult dataSourceSearchResult) {
		results.add(dataSourceSearchResult);
	}

	@Override
	public String toJson() {
		// JsonValue.valueOf quotes and escapes the string values, so the query text cannot break
		// the JSON structure.
		String result = "{\"query\":{\"query\":" + JsonValue.valueOf(query).toString() + ", \"limit\":" + JsonValue.valueOf(limit).toString() + ", \"datasources\":" + JsonValue.valueOf(datasources).toString() + "}";		
		result += ",\"results\": [";
		
		// Only elements after the first get a leading comma, so an empty result list produces
		// "results": [].
		if (results.size() > 0) result += results.get(0).toJson();
		for (int i = 1; i < results.size(); i++) {
			result += "," + results.get(i).toJson();
		}
		
		result += "]}";
		
		return result;
	}
}

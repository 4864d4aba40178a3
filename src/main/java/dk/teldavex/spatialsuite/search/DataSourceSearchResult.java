/*
 * Wraps an indexed datasource as a search result whose JSON is tagged with type "Datasource" and
 * embeds the datasource JSON.
 */
package dk.teldavex.spatialsuite.search;

public class DataSourceSearchResult extends BaseDataSourceSearchResult{

	protected DataSourceSearchResult(IndexedDatasource datasource) {
		super(datasource);
	}

	@Override
	public String toJson() {
		return "{\"type\": \"Datasource\", \"datasource\": " + getDatasourceJson() + "}";
	}

}

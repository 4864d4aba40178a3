/*
 * Search result for a datasource that has matching features; it emits only the datasource JSON
 * under its own type tag.
 */
package dk.teldavex.spatialsuite.search;

public class DatasourceWithMatchingFeatures extends BaseDataSourceSearchResult {

	protected DatasourceWithMatchingFeatures(IndexedDatasource datasource) {
		super(datasource);
	}

	@Override
	public String toJson() {
		// No features array is written here, unlike DatasourceWithMatchingFeaturesIncluded, which
		// appends the matched features.
		return "{\"type\": \"DatasourceWithMatchingFeatures\", \"datasource\": " + getDatasourceJson() + "}";
	}

}

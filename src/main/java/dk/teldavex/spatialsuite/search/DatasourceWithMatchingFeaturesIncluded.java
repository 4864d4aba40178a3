/*
 * Search result that pairs a datasource with its matched features and writes both into one JSON
 * object, with the features as an array.
 */
package dk.teldavex.spatialsuite.search;

import java.util.List;

public class DatasourceWithMatchingFeaturesIncluded extends BaseDataSourceSearchResult{
	private List<IndexedFeature> features;
	
	protected DatasourceWithMatchingFeaturesIncluded(IndexedDatasource datasource, List<IndexedFeature> features) {
		super(datasource);		
		this.features = features;
	}

	@Override
	public String toJson() {		
		return "{\"type\": \"DatasourceWithMatchingFeaturesIncluded\", \"datasource\": " + getDatasourceJson() + ", \"features\": " + getFeaturesAsJson() + "}";
	}
	
	/**
	 * Joins each feature's own JSON verbatim with commas, so an empty list gives "[]" and features
	 * a, b, c give "[a,b,c]".
	 */
	private String getFeaturesAsJson(){
		String result = "[";
		if (features.size() > 0){
			result += features.get(0).getJson();
		}
		for (int i=1;i<features.size();i++){
			result += "," + features.get(i).getJson();
		}
		result += "]";
		
		return result;
	}

}

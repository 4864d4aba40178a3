package dk.teldavex.spatialsuite.search;

import com.carlbro.cbinfo.global.GlobalRessources;
import com.carlbro.jdaf.pcollection.Row;

import java.util.List;

/**
 * Each public method opens the index and closes it again before returning.
 */
public class IndexQuerier {
	Configuration configuration;
	Row dummyInput = GlobalRessources.getInstance().getCBInfoParam().toRowList().row(0);	
	Index index = null;
	
	public IndexQuerier() throws Exception {
		configuration = new Configuration(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("s4.config.dir"));
		
		index = configuration.getIndex();		
	}
	
	public QueryResults query(String queryString, int limit, String datasources) throws Exception {
		// Defaults limitType to "collapse".
		return query(queryString, limit, datasources, "collapse");
	}
	
	public IndexedFeature get(String featureid, String datasource) throws Exception {
		try {
			index.open();
			
			IndexedFeature f = index.get(featureid, datasource);
			
			index.close();
			
			return f;
			
		} catch (Exception e) {
			// The index is closed on failure as well, before the exception is rethrown.
			index.close();
			throw e;
		}
	}
	
	public QueryResults query(String queryString, int limit, String datasources, String limitType) throws Exception {
	
		QueryResults qr = new QueryResults(queryString, limit, datasources);
		
		try {
			index.open();

			List<IndexedDatasource> datasourcesWithQueryResultCount = index.getIndexedDatasources(queryString, datasources);
			
			List<IndexableDatasource> configurationDatasources = configuration.getDatasources();
			
			// Results follow the order of the configuration. Indexed datasources that are not
			// configured are left out, and names are compared case-insensitively.
			for (IndexableDatasource confDs : configurationDatasources) {
				for (IndexedDatasource ids : datasourcesWithQueryResultCount) {
					
					//ids er en med et resultat, konf er alle 
					if (confDs.getDatasource().getName().equalsIgnoreCase(ids.getId())) {
						// There is a match of a datasource in the configuration and a datasource from the result
						// That means that this datasource includes a result and it is now the time to query the datasource in more detail
						if (ids.getFeaturecount() == 1) {
							// A datasource with exactly one matching feature is queried with -1
							// instead of the caller's limit.
							DatasourceWithMatchingFeaturesIncluded dataSourceSearchResult = new DatasourceWithMatchingFeaturesIncluded(ids, index.query(queryString, -1, ids.getId()));
							qr.putResult(dataSourceSearchResult);									
						} else {
							DatasourceWithMatchingFeaturesIncluded dataSourceSearchResult = new DatasourceWithMatchingFeaturesIncluded(ids, index.query(queryString, limit, ids.getId()));
							qr.putResult(dataSourceSearchResult);
						}							
					}					
				}
			}
			
			index.close();
			return qr;
			
		} catch (Exception e) {
			index.close();
			throw e;
		}		
	}
	
	public QueryResults spatialQuery(String queryWkt,String distWkt,  int limit, String datasources) throws Exception {		
		QueryResults queryResults = new QueryResults("", limit, datasources);
		
		try {
			index.open();
			// An empty query string is passed, so the filter on datasources alone picks the
			// candidates.
			List<IndexedDatasource> indexedDatasources = index.getIndexedDatasources("", datasources);
			List<IndexableDatasource> indexableDatasources = configuration.getDatasources();
			// Here the results follow the index's order of datasources, not the configuration's.
			for (IndexedDatasource indexedDatasource : indexedDatasources) {
				for (IndexableDatasource indexableDatasource : indexableDatasources) {
					if (indexableDatasource.getDatasource().getName().equalsIgnoreCase(indexedDatasource.getId())) {
						// There is a match of a datasource in the configuration and a datasource from the result
						// That means that this datasource includes a result and it is now the time to query the datasource in more detail
						queryResults.putResult(new DatasourceWithMatchingFeaturesIncluded(indexedDatasource, 
								index.spatialQuery(queryWkt, distWkt, limit, indexedDatasource.getId())));
					}
				}
			}
			
			index.close();
			
			return queryResults;
			
		} catch (Exception e) {
			index.close();
			throw e;
		}	
	}
	
	/**
	 * Lists indexed datasources without any features, and echoes the query with an empty text and
	 * limit 0.
	 */
	public QueryResults getIndexedDatasources(String filter) throws Exception {
		QueryResults qr = new QueryResults("", 0, filter);
		
		List<IndexedDatasource> indexedDatasources;
		try {
			index.open();
			indexedDatasources = index.getIndexedDatasources("", filter);
			index.close();
		} catch (Exception e) {
			index.close();
			throw e;
		}
		
		for (IndexedDatasource ids : indexedDatasources) {			
			qr.putResult(new DataSourceSearchResult(ids));			
		}
		
		return qr;
	}	
}

/*
 * Abstract base for a search result tied to one indexed datasource: subclasses write the whole
 * result in toJson and can embed the datasource metadata object that getDatasourceJson builds.
 */
package dk.teldavex.spatialsuite.search;

import com.eclipsesource.json.JsonValue;

public abstract class BaseDataSourceSearchResult {
    private IndexedDatasource indexedDatasource;

    protected BaseDataSourceSearchResult(IndexedDatasource datasource) {
        this.indexedDatasource = datasource;
    }

    public IndexedDatasource getIndexedDatasource() {
        return indexedDatasource;
    }

    public abstract String toJson();

    /**
     * Builds the object by string concatenation, with each value passed through JsonValue.valueOf
     * so strings come out quoted and escaped. iconuri is added, with its own leading comma, only
     * when hasIconURI is true.
     */
    protected String getDatasourceJson() {
        String result = "{";
        result += "\"id\": " + JsonValue.valueOf(indexedDatasource.getId()).toString() + ",";
        result += "\"featuretypesingle\": " + JsonValue.valueOf(indexedDatasource.getFeaturetypesingle()).toString() + ",";
        result += "\"featuretypeplural\": "+  JsonValue.valueOf(indexedDatasource.getFeaturetypeplural()).toString() + ",";
        result += "\"featurecount\": "+  JsonValue.valueOf(indexedDatasource.getFeaturecount()).toString();
        if (indexedDatasource.hasIconURI()) {
            result += ", \"iconuri\": "+  JsonValue.valueOf(indexedDatasource.getIconUri()).toString();
        }
        result += "}";
        return result;
    }
}

package dk.teldavex.spatialsuite.search;

/**
 * Summary of a datasource as stored in the index. id is the datasource name, which the querier
 * matches case-insensitively against the configuration.
 */
public class IndexedDatasource {
	private String featuretypesingle;
	private String id; //the datasource.name
	private String featuretypeplural;
	private int featurecount;
	
	/*
	 * Indicates the icon which is associated with a datasource when the datasource is shown as a single element in the quick search result
	 */
	private String iconURI = null;
	
	public IndexedDatasource(String id, String featuretypesingle, String featuretypeplural, int featurecount) {
		this.id = id;
		this.featuretypesingle = featuretypesingle;
		this.featuretypeplural = featuretypeplural;
		this.featurecount = featurecount;
	}
	
	public String getFeaturetypesingle() {
		return featuretypesingle;
	}
	
	public String getId() {
		return id;
	}
	
	public String getFeaturetypeplural() {
		return featuretypeplural;
	}
	
	public int getFeaturecount() {
		return featurecount;
	}
	
	/**
	 * True only after a non-null icon has been set.
	 */
	public boolean hasIconURI() {
		return iconURI != null;
	}
	
	public void setIconURI(String iconURI) {
		this.iconURI = iconURI;
	}
	
	public String getIconUri() {
		return iconURI;
	}
}

package dk.teldavex.spatialsuite.search;

import com.carlbro.cbinfo.datasource.datasourcemanager.Datasource;
import com.carlbro.cbinfo.datasource.presentation.Presentation;

/**
 * Pairs a datasource with the presentation that formats its rows for indexing.
 */
public class IndexableDatasource {
	private Datasource datasource;
	private Presentation presentation;
	
	/*
	 * Indicates the icon which is associated with a datasource when the datasource is shown as a single element in the quick search result
	 */
	private String iconURI = null;
	
	public IndexableDatasource(Datasource ds, Presentation presentation) {
		datasource = ds;
		this.presentation = presentation;
	}
	
	public Datasource getDatasource() {
		return datasource;
	}
	
	public Presentation getPresentation() {
		return presentation;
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

/*
 * Reads config.xml from a configuration directory through the shared document cache and resolves
 * its entries against the global datasource and presentation managers. The constructor only checks
 * that the file loads, and each getter fetches it from the cache again. getDatasources turns
 * datasource elements into IndexableDatasource objects, getEndpoint resolves the endpoint
 * element's text to a database endpoint, and getIndex hands this configuration to a new Index.
 */
package dk.teldavex.spatialsuite.search;

import com.carlbro.cbinfo.datasource.datasourcemanager.Datasource;
import com.carlbro.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.carlbro.cbinfo.datasource.impl.database.DBEndpoint;
import com.carlbro.cbinfo.datasource.presentation.Presentation;
import com.carlbro.cbinfo.datasource.presentation.PresentationManager;
import com.carlbro.cbinfo.global.GlobalRessources;
import com.carlbro.cbinfo.util.XMLTools2;
import com.carlbro.jdaf.xml.DocumentCache;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Configuration {

	private DatasourceManager datasourceManager;
	private PresentationManager presentationManager;
	private DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
	private String configDir;

	public Configuration(String configDir) throws Exception {
		datasourceManager = GlobalRessources.getInstance().getDatasourceManager();
		presentationManager = GlobalRessources.getInstance().getPresentationManager();

		this.configDir = configDir;

		// Loading here makes a missing or unreadable config.xml fail at construction instead of at
		// first use.
		Document configDoc = docCache.getDocument(this.configDir + "/config.xml");
		if (configDoc == null) {
			throw new Exception("Couldn't load " + this.configDir + "/config.xml");
		}
	}

  public List<IndexableDatasource> getDatasources() throws Exception {
		List<IndexableDatasource> returnList = new ArrayList<IndexableDatasource>();
		Document configDoc = docCache.getDocument(this.configDir + "/config.xml");
		if (configDoc == null) {
			throw new Exception("Couldn't load " + this.configDir + "/config.xml");
		}

		NodeList nlDatasources = XMLTools2.getNodeList(configDoc, "//datasource");

		for (int i=0; i<nlDatasources.getLength(); i++) {
			Node nDatasource = nlDatasources.item(i);
			String datasourceName = XMLTools2.getAttribute(nDatasource, "id");
			// An element whose id the manager doesn't know is skipped without error, so the list
			// can be shorter than the number of elements, or empty.
			if (datasourceManager.datasourceExist(datasourceName)) {
				
				String presentationName = XMLTools2.getAttribute(nDatasource, "presentation");
				String iconURI = XMLTools2.getAttribute(nDatasource, "iconuri");
				
				Datasource ds = datasourceManager.getDatasource(datasourceName);
				// The presentation named by the element's presentation attribute is looked up
				// under the presentations subdirectory of the configuration directory.
				Presentation p = presentationManager.getPresentation(presentationName, this.configDir + "/presentations", docCache);
				IndexableDatasource indexableDatasource = new IndexableDatasource(ds, p);
				// The iconuri attribute is optional; when it is absent, setIconURI is not called.
				if (iconURI != null) {
					indexableDatasource.setIconURI(iconURI);
				}
				returnList.add(indexableDatasource);
			}
		}

		return returnList;
    }

  public DBEndpoint getEndpoint() throws Exception {
	  
	  Document configDoc = docCache.getDocument(this.configDir + "/config.xml");
	  
	  if (configDoc == null) {
		  throw new Exception("Couldn't load " + this.configDir + "/config.xml");
	  }
	  
	  Node epNode = XMLTools2.getNode(configDoc, "//endpoint");
	  String epName = XMLTools2.getNodeValue(epNode);

	  // The cast means an endpoint that is not a DBEndpoint fails here with a ClassCastException.
	  return (DBEndpoint)datasourceManager.getEndpoint(epName);
  }
  
  public Index getIndex() throws Exception {
	  return new Index(this);
  }
}

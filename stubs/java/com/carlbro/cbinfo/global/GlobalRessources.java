/*
 * Stand-in for the host server's API: the host's one set of resources, read from its config file
 * (params, database endpoints, datasources). The system property host.config names the file,
 * stubs/host.xml by default.
 */
package com.carlbro.cbinfo.global;

import com.carlbro.cbinfo.datasource.datasourcemanager.Datasource;
import com.carlbro.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.carlbro.cbinfo.datasource.impl.database.DBEndpoint;
import com.carlbro.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.carlbro.cbinfo.datasource.presentation.PresentationManager;
import com.carlbro.cbinfo.util.XMLTools2;
import com.carlbro.jdaf.xml.DocumentCache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GlobalRessources {
	private static GlobalRessources instance;
	private final DocumentCache documentCache = new DocumentCache();
	private final PresentationManager presentationManager = new PresentationManager();
	private Document hostConfig;
	private CBInfoParam params;
	private DatasourceManager datasourceManager;

	public static synchronized GlobalRessources getInstance() {
		if (instance == null) {
			instance = new GlobalRessources();
			try {
				instance.reloadIfNeeded();
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return instance;
	}

	/** Reads the host config again when another file is named or the file has changed. */
	public synchronized void reloadIfNeeded() throws Exception {
		String path = System.getProperty("host.config", "stubs/host.xml");
		Document document = documentCache.getDocument(path);
		if (document == null) throw new Exception("Couldn't load host config " + path);
		if (document == hostConfig) return;

		Map<String, String> values = new LinkedHashMap<>();
		for (Node node : nodes(document, "/host/param")) {
			values.put(XMLTools2.getAttribute(node, "name"), XMLTools2.getNodeValue(node));
		}
		Map<String, DBEndpoint> endpoints = new HashMap<>();
		for (Node node : nodes(document, "/host/endpoint")) {
			endpoints.put(XMLTools2.getAttribute(node, "name"), new DBEndpoint(XMLTools2.getAttribute(node, "type"),
					Integer.parseInt(XMLTools2.getAttribute(node, "srid")), XMLTools2.getAttribute(node, "url"),
					XMLTools2.getAttribute(node, "user"), XMLTools2.getAttribute(node, "password")));
		}
		Map<String, Datasource> datasources = new HashMap<>();
		for (Node node : nodes(document, "/host/datasource")) {
			Map<String, DBSqlCommand> commands = new HashMap<>();
			for (Node command : nodes(node, "command")) {
				String name = XMLTools2.getAttribute(command, "name");
				commands.put(name, new DBSqlCommand(name, XMLTools2.getNodeValue(command)));
			}
			String name = XMLTools2.getAttribute(node, "name");
			datasources.put(name, new Datasource(name, endpoints.get(XMLTools2.getAttribute(node, "endpoint")), commands));
		}
		params = new CBInfoParam(values);
		datasourceManager = new DatasourceManager(endpoints, datasources);
		hostConfig = document;
	}

	private static Iterable<Node> nodes(Node parent, String xpath) throws Exception {
		NodeList list = XMLTools2.getNodeList(parent, xpath);
		return () -> java.util.stream.IntStream.range(0, list.getLength()).mapToObj(list::item).iterator();
	}

	public DocumentCache getDocumentCache() {
		return documentCache;
	}

	public DatasourceManager getDatasourceManager() {
		return datasourceManager;
	}

	public PresentationManager getPresentationManager() {
		return presentationManager;
	}

	public CBInfoParam getCBInfoParam() {
		return params;
	}
}

/* Stand-in for the host server's API: the host's datasources and database endpoints by name. */
package com.carlbro.cbinfo.datasource.datasourcemanager;

import com.carlbro.cbinfo.datasource.impl.database.DBEndpoint;

import java.util.Map;

public class DatasourceManager {
	private final Map<String, DBEndpoint> endpoints;
	private final Map<String, Datasource> datasources;

	public DatasourceManager(Map<String, DBEndpoint> endpoints, Map<String, Datasource> datasources) {
		this.endpoints = endpoints;
		this.datasources = datasources;
	}

	public boolean datasourceExist(String name) {
		return datasources.containsKey(name);
	}

	public Datasource getDatasource(String name) {
		return datasources.get(name);
	}

	public DBEndpoint getEndpoint(String name) {
		return endpoints.get(name);
	}
}

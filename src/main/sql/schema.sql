-- The search index: datasources, their features and each feature's search terms.
-- PostGIS serves the spatial query.
CREATE EXTENSION IF NOT EXISTS postgis;
CREATE SCHEMA IF NOT EXISTS s4;

CREATE TABLE IF NOT EXISTS s4.datasource (
	id varchar PRIMARY KEY,
	featuretypesingle varchar,
	featuretypeplural varchar,
	featurecount integer
);

CREATE TABLE IF NOT EXISTS s4.feature (
	datasource varchar,
	featureid varchar,
	title varchar,
	description varchar,
	searchstring varchar,
	wkt text,
	json text,
	sortorder integer
);

CREATE TABLE IF NOT EXISTS s4.featureterm (
	datasource varchar,
	featureid varchar,
	level integer,
	term varchar
);

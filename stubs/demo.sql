-- Demo source data for the stand-in host's datasources (stubs/host.xml): two small tables whose
-- READ commands give the geometry as WKT in a shape_wkt column. SRID 25832.
CREATE SCHEMA IF NOT EXISTS demo;

DROP TABLE IF EXISTS demo.roads;
CREATE TABLE demo.roads (id integer PRIMARY KEY, name varchar, postcode varchar, district varchar, geom geometry(LineString, 25832));
INSERT INTO demo.roads VALUES
	(1, 'Nordre Bakkevej', '8000', 'Aarhus C', ST_GeomFromText('LINESTRING(575000 6224000, 575400 6224300)', 25832)),
	(2, 'Søndre Bakkevej', '8000', 'Aarhus C', ST_GeomFromText('LINESTRING(575000 6223000, 575400 6223200)', 25832)),
	(3, 'Havnegade', '8000', 'Aarhus C', ST_GeomFromText('LINESTRING(576000 6224000, 576300 6224100)', 25832)),
	(4, 'Skovvej', '8240', 'Risskov', ST_GeomFromText('LINESTRING(578000 6228000, 578500 6228400)', 25832)),
	(5, 'Aarhusvej', '8240', 'Risskov', ST_GeomFromText('LINESTRING(578600 6228500, 579000 6228900)', 25832));

DROP TABLE IF EXISTS demo.schools;
CREATE TABLE demo.schools (id integer PRIMARY KEY, name varchar, address varchar, pupils integer, geom geometry(Point, 25832));
INSERT INTO demo.schools VALUES
	(1, 'Bakke Skole', 'Nordre Bakkevej 12', 420, ST_GeomFromText('POINT(575200 6224150)', 25832)),
	(2, 'St. Mary''s School', 'Havnegade 3', 180, ST_GeomFromText('POINT(576100 6224050)', 25832)),
	(3, 'Risskov Skole', 'Skovvej 40', 510, ST_GeomFromText('POINT(578200 6228150)', 25832));

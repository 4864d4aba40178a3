/*
 * Runs the host's full index build against the demo database and checks the rows it leaves in the
 * s4 tables through plain SQL. The first two tests seed or change source data, call build(), and
 * then read s4.datasource, s4.feature and s4.featureterm. The last two tests point the host at a
 * temporary config folder by setting the host.config system property, then check the message of
 * the exception build() throws. useDefaultHostConfig clears that property after each test. The sql
 * helper ignores host.config and always connects through src/main/config.
 */
package dk.teldavex.spatialsuite.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The index build through IndexBuilder.build(), as the host calls it, on the demo data of
 * stubs/demo.sql (database set up by stubs/setup-db.sh).
 */
public class IndexBuilderTest {

	@After
	public void useDefaultHostConfig() {
		// Later tests expect the default host config, so the property that useHostConfig sets must
		// not outlive its test.
		System.clearProperty("host.config");
	}

	@Test
	public void buildWritesFeaturesTermsAndTypesAndDropsUnconfiguredDatasources() throws Exception {
		// Deleting first means the seeding does not depend on what an earlier, interrupted run
		// left behind.
		sql("delete from s4.datasource where id = ?", "gone");
		// Seeds a datasource named gone that the config does not name, with one feature and one
		// term. The datasource list and the final count below check that the build removes all
		// three.
		sql("insert into s4.datasource(id) values (?)", "gone");
		sql("insert into s4.feature(datasource, featureid, title) values (?, ?, ?)", "gone", "g1", "Old");
		sql("insert into s4.featureterm(datasource, featureid, level, term) values (?, ?, ?, ?)", "gone", "g1", 3, "old");

		new IndexBuilder().build();

		// Only roads and schools remain, each with its singular and plural feature type names, so
		// the seeded gone row has been removed.
		assertEquals(List.of("roads Road Roads", "schools School Schools"),
				sql("select id || ' ' || featuretypesingle || ' ' || featuretypeplural from s4.datasource order by id"));
		// The expected order is not alphabetical, so this checks the sortorder that the build
		// stores, not title order.
		assertEquals(List.of("Bakke Skole", "St. Mary's School", "Risskov Skole"),
				sql("select title from s4.feature where datasource = ? order by sortorder", "schools"));
		// title at level 3, description at 2, search string at 1
		assertEquals(List.of("3 mary's", "2 havnegade", "1 havnegade", "1 mary's", "1 skole"),
				sql("select level || ' ' || term from s4.featureterm where featureid = ? and term in (?, ?, ?) order by level desc, term",
						"school-2", "mary's", "havnegade", "skole"));
		// The heading, description, search string and shape_wkt rows are left out of the json.
		assertEquals(List.of("8000 Aarhus C|LINESTRING(575000 6224000,575400 6224300)|{\"name\":\"roads\",\"rows\":["
				+ "{\"label\":\"id\",\"value\":\"road-1\",\"format\":\"id\"},"
				+ "{\"label\":\"Map\",\"value\":\"http://localhost:8080/demo/map?road=1\",\"format\":null}]}"),
				sql("select description || '|' || wkt || '|' || json from s4.feature where featureid = ?", "road-1"));
		// Adding both counts in one query means a single value of 0 proves that neither table
		// keeps a row of gone.
		assertEquals(List.of("0"), sql("select (select count(*) from s4.feature where datasource = ?)"
				+ " + (select count(*) from s4.featureterm where datasource = ?)", "gone", "gone"));
	}

	/**
	 * Builds with a fourth school that has only id, name and geom. The finally block puts the
	 * source table back to the demo data whether or not the build throws. The assertion afterwards
	 * reads s4.feature, which the build has already filled.
	 */
	@Test
	public void laterFeatureWithFewerFormattedRowsIsReadFromItsOwnRows() throws Exception {
		// Without an address and pupils, the presentation gives no Address or Pupils row.
		sql("insert into demo.schools(id, name, geom) values (?, ?, ST_GeomFromText(?, 25832))", 4, "Lille Skole", "POINT(575300 6224200)");
		try {
			new IndexBuilder().build();
		} finally {
			sql("delete from demo.schools where id = ?", 4);
		}
		// The two bars side by side show an empty description: with SQL's ||, a NULL description
		// would turn the whole string NULL. The json holds only the id row, because the empty
		// columns gave no rows.
		assertEquals(List.of("school-4||{\"name\":\"schools\",\"rows\":[{\"label\":\"id\",\"value\":\"school-4\",\"format\":\"id\"}]}"),
				sql("select featureid || '|' || description || '|' || json from s4.feature where title = ?", "Lille Skole"));
	}

	@Test
	public void missingConfigXmlIsReported() throws Exception {
		// A fresh, empty folder, so the build finds no config.xml in it.
		Path configDir = Files.createTempDirectory("s4config");
		useHostConfig(configDir);

		Exception e = assertThrows(Exception.class, () -> new IndexBuilder().build());
		// The message names the full path: the folder followed by /config.xml.
		assertEquals("Couldn't load " + configDir + "/config.xml", e.getMessage());
	}

	@Test
	public void presentationWithoutHeadingFailsTheDatasource() throws Exception {
		Path configDir = Files.createTempDirectory("s4config");
		// A config with one datasource whose presentation, plain.xml, has a feature type and a
		// column but no heading.
		Files.writeString(configDir.resolve("config.xml"),
				"<s4><endpoint>s4db</endpoint><datasource id=\"roads\" presentation=\"plain\"/></s4>");
		Files.createDirectory(configDir.resolve("presentations"));
		Files.writeString(configDir.resolve("presentations/plain.xml"), "<presentation>"
				+ "<featuretype single=\"Road\" plural=\"Roads\"/><column label=\"Road\" value=\"{name}\"/></presentation>");
		useHostConfig(configDir);

		Exception e = assertThrows(Exception.class, () -> new IndexBuilder().build());
		// The error starts with the datasource's id, and build() throws instead of going on with
		// the other datasources.
		assertEquals("roads: No heading was found", e.getMessage());
	}

	/** Points the host at a copy of its config whose s4.config.dir is the given folder. */
	private static void useHostConfig(Path configDir) throws Exception {
		// Each call writes a new temporary file. The copy keeps everything from stubs/host.xml and
		// swaps only the text that is exactly >src/main/config<, that is, an element whose whole
		// content is that path.
		Path hostConfig = Files.createTempFile("host", ".xml");
		Files.writeString(hostConfig, Files.readString(Paths.get("stubs/host.xml"))
				.replace(">src/main/config<", ">" + configDir + "<"));
		System.setProperty("host.config", hostConfig.toString());
	}

	/** Runs SQL on the index's database, giving the first column of each row as text. */
	static List<String> sql(String sql, Object... params) throws Exception {
		List<String> values = new ArrayList<>();
		// Opens a new connection on each call, through the default config in src/main/config.
		// Try-with-resources closes the statement, and with it any result set, and then the JDBC
		// connection.
		try (Connection connection = new Configuration("src/main/config").getEndpoint().createConnection().getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters count from 1, so params[0] fills the first ?.
				statement.setObject(i + 1, params[i]);
			}
			// execute() is true only when the statement gives a result set, so inserts and deletes
			// return an empty list.
			if (statement.execute()) {
				ResultSet rows = statement.getResultSet();
				while (rows.next()) {
					// getString(1) gives the first column as text, or null for SQL NULL.
					values.add(rows.getString(1));
				}
			}
		}
		return values;
	}
}

/*
 * Queries the index built from the demo data through the querier's text, spatial, single-feature
 * and datasource-list calls, and compares each result in a compact text form. buildIndex runs the
 * build once before all tests, so every test shares one index. The one test that adds a row to
 * s4.feature deletes it again in a finally block. results turns a QueryResults into one line per
 * datasource: the id, the feature count, and each feature's id with its distance when it has one.
 */
package dk.teldavex.spatialsuite.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * Text and spatial queries, single features and the datasource list through IndexQuerier as the
 * host calls it, on the index built from the demo data of stubs/demo.sql (database set up by
 * stubs/setup-db.sh).
 */
public class IndexQuerierTest {

	/**
	 * One build serves every test in the class, so each test must leave the s4 tables as it found
	 * them.
	 */
	@BeforeClass
	public static void buildIndex() throws Exception {
		new IndexBuilder().build();
	}

	@Test
	public void textQueryGivesMatchingFeaturesPerDatasourceInConfigOrder() throws Exception {
		// With limit 10 nothing is cut, so each count equals the number of ids listed. Roads come
		// before schools, which the test name gives as config order.
		assertEquals(List.of("roads 2: road-1 road-2", "schools 1: school-1"),
				results(new IndexQuerier().query("bakke", 10, "*")));
	}

	@Test
	public void spatialQueryGivesIntersectingFeaturesByDistance() throws Exception {
		// The second argument is the point that distances are measured from. It is school-2's own
		// location, as the get() test shows, so school-2 is at 0. Within each datasource, features
		// come nearest first: 16, 743, 1101.
		assertEquals(List.of("roads 5: road-3@16 road-1@743 road-2@1101", "schools 3: school-2@0 school-1@906"),
				results(new IndexQuerier().spatialQuery(
						"POLYGON((574000 6222000,577000 6222000,577000 6225000,574000 6225000,574000 6222000))",
						"POINT(576100 6224050)", 10, "*")));
	}

	@Test
	public void getGivesOneIndexedFeatureOrNull() throws Exception {
		JsonObject feature = JsonObject.readFrom(new IndexQuerier().get("school-2", "schools").getJson());
		assertEquals("St. Mary's School", feature.get("title").asString());
		assertEquals("POINT(576100 6224050)", feature.get("wkt").asString());
		// An unknown id and a known id under the wrong datasource both give null, so get() matches
		// on the pair of id and datasource.
		assertNull(new IndexQuerier().get("road-9", "roads"));
		assertNull(new IndexQuerier().get("school-2", "roads"));
	}

	@Test
	public void indexedDatasourcesAreListedWithCountAndIconForAllOrNamedOnes() throws Exception {
		QueryResults all = new IndexQuerier().getIndexedDatasources("*");
		// These results carry no features, so each line ends at the colon after the datasource's
		// count.
		assertEquals(List.of("roads 5:", "schools 3:"), results(all));
		// Checks the raw JSON text, so it depends on toJson writing a space after the colon.
		assertTrue(all.toJson().contains("\"iconuri\": \"images/school.png\""));
		assertEquals(List.of("schools 3:"), results(new IndexQuerier().getIndexedDatasources("schools")));
		// Asking for schools before roads still lists roads first, so the order does not follow
		// the request.
		assertEquals(List.of("roads 5:", "schools 3:"), results(new IndexQuerier().getIndexedDatasources("schools roads")));
	}

	@Test
	public void everyTermMustMatchAsWordPrefix() throws Exception {
		IndexQuerier querier = new IndexQuerier();
		// nordre bakke narrows both datasources to one feature each. akke occurs only inside
		// words, and no feature has both nordre and havnegade, so those queries give no lines at
		// all, not datasources with a count of 0.
		assertEquals(List.of("roads 1: road-1", "schools 1: school-1"), results(querier.query("nordre bakke", 10, "*")));
		assertEquals(List.of(), results(querier.query("akke", 10, "*")));
		assertEquals(List.of(), results(querier.query("nordre havnegade", 10, "*")));
	}

	/**
	 * The third argument restricts the query to the roads datasource.
	 */
	@Test
	public void titleMatchRanksAboveDescriptionMatch() throws Exception {
		// road-5 is Aarhusvej; the others have Aarhus in their description
		assertEquals(List.of("roads 4: road-5 road-1 road-2 road-3"),
				results(new IndexQuerier().query("aarhus", 10, "roads")));
	}

	@Test
	public void limitCutsFeaturesButNotTheCountAndASingleMatchIsKept() throws Exception {
		// With limit 1, only road-1 is listed, while roads still counts 2 matches. Schools has
		// just one match, and that one is kept.
		assertEquals(List.of("roads 2: road-1", "schools 1: school-1"),
				results(new IndexQuerier().query("bakkevej", 1, "*", "collapse")));
	}

	@Test
	public void featureIdOfAnotherDatasourceDoesNotMatch() throws Exception {
		// Copies road-5, which is Aarhusvej, into schools under the same featureid but without any
		// featureterm rows. If terms were joined to features by featureid alone, the copy would
		// match through road-5's terms and schools would appear.
		String copy = "insert into s4.feature(datasource, featureid, title, description, searchstring, wkt, json, sortorder)"
				+ " select ?, featureid, title, description, searchstring, wkt, json, sortorder from s4.feature where featureid = ?";
		IndexBuilderTest.sql(copy, "schools", "road-5");
		try {
			assertEquals(List.of("roads 1: road-5"), results(new IndexQuerier().query("aarhusvej", 10, "*")));
		} finally {
			// Removes the copy whatever the assertion does, so later tests see the built index.
			IndexBuilderTest.sql("delete from s4.feature where datasource = ? and featureid = ?", "schools", "road-5");
		}
	}

	@Test
	public void queryValueWithApostrophe() throws Exception {
		// IndexBuilderTest expects the term stored with its apostrophe, so the value has to reach
		// the query intact.
		assertEquals(List.of("schools 1: school-2"), results(new IndexQuerier().query("mary's", 10, "*")));
	}

	/** Each result as "datasource featurecount: featureid@distance ...". */
	private static List<String> results(QueryResults queryResults) {
		List<String> lines = new ArrayList<>();
		for (JsonValue result : JsonObject.readFrom(queryResults.toJson()).get("results").asArray()) {
			JsonObject datasource = result.asObject().get("datasource").asObject();
			// featurecount is appended as JSON text, so a number prints bare.
			StringBuilder line = new StringBuilder(datasource.get("id").asString() + " " + datasource.get("featurecount") + ":");
			JsonValue features = result.asObject().get("features");
			// Datasource lists have no features member; a missing member counts as no features.
			for (JsonValue feature : features == null ? List.<JsonValue>of() : features.asArray().values()) {
				line.append(" ").append(feature.asObject().get("featureid").asString());
				JsonValue distance = feature.asObject().get("properties").asObject().get("distance");
				// Only spatial results carry a distance, so only they get the @ suffix.
				line.append(distance == null ? "" : "@" + distance);
			}
			lines.add(line.toString());
		}
		return lines;
	}
}

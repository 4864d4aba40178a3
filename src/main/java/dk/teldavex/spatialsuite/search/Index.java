/*
 * Keeps a word and geometry search index in three tables (datasource, feature, featureterm) and
 * answers text, spatial and single-feature lookups against it. The caller builds it with a
 * Configuration and calls open to connect and prepare the two insert statements. For each
 * datasource the caller typically runs clearDatasource, then writeFeature for each feature, which
 * only adds to JDBC batches, then writeFeatures to send those batches in one transaction, and
 * finally close. The query methods build SQL text with values embedded through quote, run it
 * through executeStatement and turn the rows into IndexedFeature or IndexedDatasource objects. The
 * SQL differs by endpoint type, with branches for postgres and sqlserver.
 */
package dk.teldavex.spatialsuite.search;

import com.carlbro.cbinfo.datasource.impl.database.DBConnection;
import com.carlbro.cbinfo.datasource.impl.database.DBContext;
import com.carlbro.cbinfo.datasource.impl.database.DBEndpoint;
import com.carlbro.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.carlbro.cbinfo.global.GlobalRessources;
import com.carlbro.cbinfo.json.JSONBuilder2;
import com.carlbro.jdaf.pcollection.Row;
import com.carlbro.jdaf.pcollection.RowList;
import com.carlbro.jdaf.pcollection.RowMetadata;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Index {
	private DBEndpoint dbEndpoint;
	private DBConnection dbConnection;
	/**
	 * Both insert statements are null until open prepares them and again after close, so
	 * writeFeature, writeFeatureTerm and writeFeatures fail with a NullPointerException outside
	 * that window.
	 */
	private PreparedStatement insertFeatureStatement = null;
	private PreparedStatement insertFeatureTermStatement = null;
	/**
	 * Turns the formatter RowList of each feature into the JSON text stored in the json column.
	 */
	private JSONBuilder2 jsonBuilder = new JSONBuilder2();
	private DBContext dbContext = new DBContext();
	/**
	 * The first row of the global CBInfo parameter list is passed as the input row to every
	 * executeStatement call. It is read when the Index is constructed, so the global resources
	 * must already be loaded by then.
	 */
	private Row dummyInput = GlobalRessources.getInstance().getCBInfoParam()
			.toRowList().row(0);
	/**
	 * writeFeatures sends the term batch only when features are pending too, and it resets both
	 * flags after success.
	 */
	private boolean hasUnwrittenFeatures = false;
	private boolean hasUnwrittenTerms = false;
	/**
	 * Supplies sortorder values in insertion order. It starts at 0 for each Index instance and is
	 * not reset by clearDatasource.
	 */
	private int serial = 0;
	private Configuration configuration = null;
	/**
	 * Set by open. It selects the 7- or 8-column insert and the tie-break column in query.
	 */
	private boolean hasSortorder = false;

	/**
	 * Only stores the configuration and endpoint; no connection exists until open is called.
	 */
	public Index(Configuration configuration) throws Exception {
		this.configuration = configuration;
		this.dbEndpoint = this.configuration.getEndpoint();
	}

	public void open() throws Exception {
		// This must run before any other method, because every statement goes through dbConnection
		// and the prepared statements.
		this.dbConnection = (DBConnection) this.dbEndpoint.createConnection();

		try {
			// On postgres, unqualified table names then resolve in schema s4 before public.
			if ("postgres".equals(this.dbEndpoint.getDbType())) {
				this.executeStatement("SET search_path TO s4, public",
						this.dummyInput);
			}
			// A probe that the datasource table is reachable. A failure here or in the search_path
			// step is rethrown with a fixed message, keeping the original as the cause.
			this.executeStatement("select * from datasource where 1=1",
					this.dummyInput);
		} catch (Exception e) {
			throw new Exception(
					"dk.teldavex.spatialsuite.search.Index. dbEndPoint not defined or database not ready for index.",
					e);
		}

		// Does this installation of feature include a sortorder column
		this.hasSortorder = this.checkForSortorder();

		// The inserts are prepared on the JDBC connection that backs dbConnection.
		Connection connection = this.dbConnection.getPConnection()
				.getConnection();

		String insertFeatureSql = null;
		// The number of placeholders must match the parameter indexes that writeFeature sets: 7
		// without sortorder, 8 with it.
		if (this.hasSortorder) {
			insertFeatureSql = "insert into feature (datasource, featureid, title, description, searchstring, wkt, json, sortorder) values(?,?,?,?,?,?,?,?)";
		} else {
			insertFeatureSql = "insert into feature (datasource, featureid, title, description, searchstring, wkt, json) values(?,?,?,?,?,?,?)";
		}
		this.insertFeatureStatement = connection
				.prepareStatement(insertFeatureSql);

		String insertFeatureTermSql = "insert into featureterm (datasource, featureid, level, term) values(?,?,?,?)";
		this.insertFeatureTermStatement = connection
				.prepareStatement(insertFeatureTermSql);
	}

	// Check if the feature table has a sortorder column
	private boolean checkForSortorder() throws Exception {
		// Either the uppercase or the lowercase table and column name counts, and any matching row
		// means the column exists.
		RowList rl = this.executeStatement(
				"select * from information_schema.columns where (table_name = 'FEATURE' or table_name = 'feature') and (column_name = 'SORTORDER' or column_name = 'sortorder')",
				this.dummyInput);
		return rl.size() > 0;
	}

	// Doubles single quotes so a value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		// Null passes through unchanged, so quote(null) concatenates it into the literal text
		// 'null' rather than SQL NULL.
		if (value == null) {
			return null;
		}
		// Example: O'Brien becomes O''Brien.
		return value.replace("'", "''");
	}

	// Quotes a value as an SQL string literal for the configured database
	private String quote(String value) {
		// A postgres E'' literal treats backslashes as escapes, so backslashes are doubled before
		// quotes are. For example, a\b'c becomes E'a\\b''c'. Other database types get a plain
		// '...' literal with only the quotes doubled.
		if ("postgres".equals(this.dbEndpoint.getDbType())) {
			String escaped = escapeSql(value == null ? null : value.replace(
					"\\", "\\\\"));
			return "E'" + escaped + "'";
		}
		return "'" + escapeSql(value) + "'";
	}

	// Write feature and featureterm buffers to the database
	public void writeFeatures() throws Exception {
		// remember original transaction mode
		Connection connection = this.insertFeatureStatement.getConnection();
		boolean orgAutoCommit = this.insertFeatureStatement.getConnection()
				.getAutoCommit();
		// Auto-commit is turned off so the feature and term batches commit or roll back together.
		// The finally block restores the caller's previous mode.
		connection.setAutoCommit(false);

		try {
			// With no pending features nothing is executed or committed, even when
			// writeFeatureTerm has queued terms.
			if (this.hasUnwrittenFeatures) {
				this.insertFeatureStatement.executeBatch();
				this.insertFeatureStatement.clearBatch();
				// Feature rows are executed before term rows, inside the same transaction.
				if (this.hasUnwrittenTerms) {
					this.insertFeatureTermStatement.executeBatch();
					this.insertFeatureTermStatement.clearBatch();
					this.hasUnwrittenTerms = false;
				}
				this.hasUnwrittenFeatures = false;
				connection.commit();
			}
		} catch (Exception e) {
			// roll back on error
			connection.rollback();
			// When a BatchUpdateException message contains getNext (in any case), the message of
			// the chained next exception is appended, so the database's own error text appears in
			// the rethrown exception.
			if (e instanceof BatchUpdateException
					&& e.getMessage().toLowerCase().indexOf("getnext") > -1) {
				throw new Exception(
						e.getMessage()
								+ "; "
								+ ((BatchUpdateException) e)
										.getNextException().getMessage(),
						e);
			}
			// Any other failure is rethrown unchanged after the rollback.
			throw e;

		} finally {
			// reset original transaction mode
			connection.setAutoCommit(orgAutoCommit);
		}
	}

	/**
	 * Pending batches are not flushed here, so writeFeatures must be called first. The statement
	 * fields are nulled, but dbConnection keeps its reference.
	 */
	public void close() throws Exception {

		// Close prepared statements
		if (this.insertFeatureStatement != null) {
			this.insertFeatureStatement.close();
			this.insertFeatureStatement = null;
		}
		if (this.insertFeatureTermStatement != null) {
			this.insertFeatureTermStatement.close();
			this.insertFeatureTermStatement = null;
		}

		// Close db connection
		if (this.dbConnection != null) {
			this.dbConnection.close();
		}
	}

	/**
	 * For a known datasource this empties its terms and features and resets featurecount to 0. For
	 * an unknown one it inserts a new datasource row that holds only the id.
	 */
	public void clearDatasource(String datasourceName) throws Exception {

		String quotedName = quote(datasourceName);
		RowList rl = this.executeStatement("select * from datasource where id =" + quotedName, this.dummyInput);

		if (rl.size() > 0) {
			this.executeStatement("delete from featureterm where datasource = " + quotedName, this.dummyInput);
			this.executeStatement("delete from feature where datasource = " + quotedName, this.dummyInput);
			this.executeStatement("update datasource set featurecount = 0 where id = " + quotedName,this.dummyInput);
		} else {
			this.executeStatement("insert into datasource(id)  values(" + quotedName + ")",this.dummyInput);
		}
	}

	/**
	 * Post-increment returns the current value before advancing, so the first call gives 0 and the
	 * next gives 1.
	 */
	private int getNextSerial() {
		return this.serial++;
	}

	/**
	 * Queues one feature row and its terms. Nothing reaches the database until writeFeatures runs.
	 * title, description and searchString must be non-null, because they are trimmed or lowercased
	 * without checks.
	 */
	public void writeFeature(String dataSource, String title,
			String description, String searchString, String wkt,
			RowList formatterResult, String featureId) throws Exception {
		description = description.trim();
		this.insertFeatureStatement.setString(1, dataSource);
		this.insertFeatureStatement.setString(2, featureId);
		this.insertFeatureStatement.setString(3, title.trim());
		this.insertFeatureStatement.setString(4, description);
		// The searchstring column is not used; terms are stored in
		// featureterm
		this.insertFeatureStatement.setString(5, "");

		// A null wkt or one of 1,000,000 characters or more is stored as NULL, so spatialQuery's
		// "wkt is not null" filter leaves that feature out.
		if (wkt != null && wkt.length() < 1000000) {
			this.insertFeatureStatement.setString(6, wkt);

		} else {
			this.insertFeatureStatement.setString(6, null);
		}

		String json = this.jsonBuilder.buildPCollection(formatterResult);

		// A null JSON text or one of 100,000 characters or more is stored as an empty string.
		if (json != null && json.length() < 100000) {
			this.insertFeatureStatement.setString(7, json);
		} else {
			this.insertFeatureStatement.setString(7, "");
		}

		if (this.hasSortorder) {
			// Features later read in order of this value break weight ties in the order they were
			// written.
			this.insertFeatureStatement.setInt(8, this.getNextSerial());
		}

		this.insertFeatureStatement.addBatch();
		this.hasUnwrittenFeatures = true;

		// Write the different levels of featureterms
		this.writeFeatureTerms(dataSource, featureId, 3, title);
		// Title terms get weight 3, description terms 2 and search-string terms 1. query sums
		// these weights, so a match in the title ranks above a match only in the description.
		this.writeFeatureTerms(dataSource, featureId, 2, description);
		this.writeFeatureTerms(dataSource, featureId, 1, searchString);
		this.hasUnwrittenTerms = true;
	}

	public void writeFeatureTerms(String dataSource, String featureId,
			int level, String sentence) throws Exception {
		// The text is split on single spaces only, after lowercasing. For example, " Main  main
		// St" gives "", "main", "", "main", "st". The set removes duplicates and the length check
		// drops the empty pieces, leaving two rows. Tabs and punctuation stay inside terms, and
		// HashSet gives no fixed insertion order.
		String[] terms = sentence.toLowerCase().split(" ");

		Set<String> uniqueTerms = new HashSet<String>();
		uniqueTerms.addAll(Arrays.asList(terms));

		for (String term : uniqueTerms) {
			if (term.length() > 0) {
				this.writeFeatureTerm(dataSource, featureId, level, term);
			}
		}
	}

	// Used to buffer featureterms
	public void writeFeatureTerm(String dataSource, String featureId,
			int level, String term) throws Exception {
		// This does not set hasUnwrittenTerms. Terms queued directly through this method are sent
		// only when writeFeatures also finds pending features.
		this.insertFeatureTermStatement.setString(1, dataSource);
		this.insertFeatureTermStatement.setString(2, featureId);
		this.insertFeatureTermStatement.setInt(3, level);
		this.insertFeatureTermStatement.setString(4, term);

		this.insertFeatureTermStatement.addBatch();
	}

	public void updateDatasource(String datasourceName,
			String featureTypeSingle, String featureTypePlural)
			throws Exception {
		// This updates an existing row only. If clearDatasource has not created the row, no row
		// matches and nothing changes.
		String sql = "update datasource set featuretypesingle = "
				+ quote(featureTypeSingle) + ", featuretypeplural = "
				+ quote(featureTypePlural) + " where id = " + quote(datasourceName);
		this.executeStatement(sql, this.dummyInput);
	}

	/**
	 * Each call runs in its own begin/commit transaction on dbConnection, separate from the batch
	 * transaction in writeFeatures.
	 */
	private RowList executeStatement(String statement, Row input)
			throws Exception {
		// returns an empty rowlist if statement is blank
		RowList emptyRowList = new RowList("empty", new RowMetadata(0));

		// Text of 3 or fewer non-blank characters never reaches the database and yields an empty
		// list.
		if (statement.trim().length() > 3) {
			DBSqlCommand command = new DBSqlCommand("create", statement);
			this.dbConnection.beginTransaction();
			RowList returnRowList = (RowList) this.dbConnection.execute(
					command, this.dbContext, input);
			this.dbConnection.commitTransaction();

			if (returnRowList != null) {
				return returnRowList;
			} else {
				// A null result becomes an empty RowList whenever the text contains "select"
				// anywhere, in any case, so callers can call size() on it. Other statements return
				// null.
				if (statement.toLowerCase().indexOf("select") > -1) {
					// If select then return empty
					return emptyRowList;

				} else {
					// If not a select then return null
					return returnRowList;
				}
			}
		} else {
			return emptyRowList;
		}
	}

	public void cleanUpDatasources(List<IndexableDatasource> indexableDatasources)
			throws Exception {

		// Every datasource row loses its features and terms. Rows whose id matches a configured
		// datasource name, ignoring case, are kept with featurecount 0; the rest are deleted.
		RowList datasourcesInDb = this.executeStatement(
				"select id from datasource", this.dummyInput);

		for (int i = 0; i < datasourcesInDb.size(); i++) {

			boolean isDatasourceIndexable = false;
			String dbDatasourceId = datasourcesInDb.row(i).column("id")
					.toString();

			for (IndexableDatasource indexableDatasource : indexableDatasources) {
				if (indexableDatasource.getDatasource().getName()
						.equalsIgnoreCase(dbDatasourceId)) {
					isDatasourceIndexable = true;
				}
			}

			// The quoted id is reused for all three statements.
			String quotedId = quote(dbDatasourceId);

			// Always delete feature and featureterm
			this.executeStatement("delete from featureterm where datasource ="
					+ quotedId, this.dummyInput);
			this.executeStatement("delete from feature where datasource ="
					+ quotedId, this.dummyInput);

			if (isDatasourceIndexable) {
				// If datasource still exists set featurecount to zero
				this.executeStatement("update datasource set featurecount = 0 where id = "
						+ quotedId, this.dummyInput);

			} else {
				// If datasource no longer exists delete all references
				this.executeStatement("delete from datasource where id ="
						+ quotedId, this.dummyInput);
			}
		}
	}

	public List<IndexedFeature> query(String queryString, int limit,
			String datasource) throws Exception {
		return query(queryString, limit, datasource, true);
	}

	public List<IndexedFeature> query(String queryString, int limit,
			String datasource, boolean isAnd) throws Exception {

		if (datasource == null || datasource.equals("")) {
			throw new Exception("datasource must be specified");

		} else {
			StringBuilder sqlBuilder = new StringBuilder();
			List<IndexedFeature> returnList = new ArrayList<IndexedFeature>();

			// SQL Server uses top instead of limit
			sqlBuilder.append("select ");

			// SQL Server limits rows with TOP right after select, while other types add LIMIT at
			// the end. A limit of 0 or less means no limit.
			if ("sqlserver".equals(this.dbEndpoint.getDbType()) && limit > 0) {

				sqlBuilder.append("top " + Integer.toString(limit) + " ");
			}

			// if querystring is specified
			if (queryString != null && !queryString.equals("")) {

				sqlBuilder.append("f.featureid, f.title, f.description, f.wkt, f.json ");
				sqlBuilder.append("from feature f join ");
				sqlBuilder.append("(");
				sqlBuilder.append("select datasource, featureid, sum(levelsum) as weight from ");
				sqlBuilder.append("(");
				// Each query term adds one subselect holding the per-feature sum of levels for
				// stored terms that start with it, and the subselects are joined with UNION.
				// Example: "main" found in a feature's title (3) and description (2) gives a
				// levelsum of 5, and weight adds the levelsums across terms. The termIndex column
				// keeps rows from different terms distinct, so UNION does not merge two terms that
				// produce the same feature and levelsum.
				sqlBuilder.append(this.queryString2SubSelects(queryString,datasource));
				sqlBuilder.append(") result ");
				sqlBuilder.append("group by datasource, featureid ");

				// A feature must appear once per term to pass. For "main st" the count is 2, so a
				// feature matching only "main" is dropped. queryString2termCount splits exactly
				// like queryString2SubSelects, so the two counts line up.
				if (isAnd) sqlBuilder.append("having count(1) = " + Integer.toString(this.queryString2termCount(queryString)));

				sqlBuilder.append(") ft ");
				sqlBuilder.append("ON (ft.datasource = f.datasource AND ft.featureid = f.featureid) ");

				if (this.hasSortorder) {
					// Equal weights fall back to insertion order through sortorder, or else to
					// featureid.
					sqlBuilder.append("ORDER BY ft.weight DESC, f.sortorder ASC ");
				} else {
					sqlBuilder.append("ORDER BY ft.weight DESC, f.featureid ASC ");
				}
			} else {
				// querystring not specified

				sqlBuilder.append("f.featureid, f.title, f.description, f.wkt, f.json ");
				sqlBuilder.append("from feature f ");
				// With no query text, every feature of the datasource is returned.
				sqlBuilder.append("where f.datasource = " + quote(datasource) + " ");

				if (this.hasSortorder) {
					sqlBuilder.append("order by f.sortorder asc ");
				} else {
					sqlBuilder.append("order by f.featureid asc ");
				}
			}

			// only if db isn't sql server
			if (!"sqlserver".equals(this.dbEndpoint.getDbType())) {
				if (limit > 0) {
					sqlBuilder.append("limit " + Integer.toString(limit));
				}
			}

			String querySql = sqlBuilder.toString();
			RowList rl = this.executeStatement(querySql, this.dummyInput);

			// Each IndexedFeature is labelled with the requested datasource argument rather than a
			// column value.
			for (int i = 0; i < rl.size(); i++) {
				Row thisRow = rl.row(i);

				String featureid = thisRow.column("featureid").toString();
				String title = thisRow.column("title").toString();
				String description = thisRow.column("description").toString();
				String wkt = thisRow.column("wkt").toString();
				String json = thisRow.column("json").toString();

				returnList.add(new IndexedFeature(datasource, featureid, title,
						description, wkt, json));
			}

			return returnList;

		}
	}

	private int queryString2termCount(String queryString) {
		// Counts the pieces after splitting, including empty ones. "a  b" gives 3, matching the
		// three subselects that queryString2SubSelects builds for it.
		String[] terms = queryString.trim().split(" ");
		return terms.length;
	}

	private String queryString2SubSelects(String queryString, String datasource) {
		String subSelects = "";
		// String.split always returns at least one element, so termCount is at least 1 here.
		String[] terms = queryString.trim().split(" ");
		int termCount = terms.length;

		if (termCount > 0) {
			subSelects = this.term2SubSelect(0, terms[0], datasource);

			for (int i = 1; i < termCount; i++) {
				subSelects = subSelects + "union "
						+ this.term2SubSelect(i, terms[i], datasource);
			}

			return subSelects;
		}

		return subSelects;
	}

	private String term2SubSelect(int termIndex, String term, String datasource) {
		// The match is a prefix match: the stored term must begin with the given term, through
		// LIKE term%.
		String subSelect = "select ";
		subSelect = subSelect + Integer.toString(termIndex)
				+ " as dummy, datasource, featureid, sum(level) as levelsum from featureterm ft ";
		subSelect = subSelect + "where ";
		subSelect = subSelect + "  datasource = " + quote(datasource) + " AND ";
		subSelect = subSelect + "  term like " + quote(term + "%") + " ";
		subSelect = subSelect + "group by datasource, featureid ";

		return subSelect;
	}

	private String datasources2csv(String datasourcesIn) {

		// Turns space-separated names into a quoted comma list. Example: "a b" gives 'a' , 'b' .
		String[] datasources = datasourcesIn.split(" ");
		String returnString = "";

		if (datasources.length > 0) {
			returnString = returnString + quote(datasources[0]) + " ";
			for (int i = 1; i < datasources.length; i++) {
				returnString = returnString + ", " + quote(datasources[i]) + " ";
			}

			return returnString;
		}

		return returnString;
	}

	public List<IndexedDatasource> getIndexedDatasources(String queryString,
			String datasources) throws Exception {

		return this.getIndexedDatasources(queryString, datasources, true);
	}

	public List<IndexedDatasource> getIndexedDatasources(String queryString,
			String datasources, boolean isAnd) throws Exception {

		// Returns feature counts per datasource. With query text, a feature is counted when it has
		// a stored term for every query term (isAnd) or for any of them. A null or "*" datasources
		// value means all datasources.
		StringBuilder sqlBuilder = new StringBuilder();
		String getIndexDatasourcesSql = null;
		List<IndexedDatasource> returnList = new ArrayList<IndexedDatasource>();

		if (queryString != null && !queryString.equals("")) {
			sqlBuilder.append("select  ");
			sqlBuilder.append(" d.id, d.featuretypesingle, d.featuretypeplural, t.featurecount  ");
			sqlBuilder.append(" from datasource d JOIN  ");
			sqlBuilder.append(" (  ");
			sqlBuilder.append("select   ");
			sqlBuilder.append("  f.datasource, count(1) as featurecount  ");
			sqlBuilder.append("from   ");
			sqlBuilder.append("  feature f  ");
			sqlBuilder.append("where  ");

			if (datasources != null && !datasources.equals("*")) {
				sqlBuilder.append("  f.datasource in ("
						+ this.datasources2csv(datasources) + ") and  ");
			}

			sqlBuilder.append("  (  ");
			sqlBuilder.append(this.queryString2Exists(queryString, isAnd));
			sqlBuilder.append("  )  ");
			sqlBuilder.append("GROUP BY  ");
			sqlBuilder.append("  f.datasource  ");
			sqlBuilder.append("  ) t  ");
			sqlBuilder.append("  on (t.datasource = d.id)  ");
			getIndexDatasourcesSql = sqlBuilder.toString();

		} else {
			// Without query text, an inner join counts all features, and datasources with no
			// features do not appear.
			getIndexDatasourcesSql = "select d.id, d.featuretypesingle, d.featuretypeplural, count(featureid) as featurecount from datasource d, feature f ";
			getIndexDatasourcesSql = getIndexDatasourcesSql
					+ "where d.id = f.datasource ";

			if (datasources != null && !datasources.equals("*")) {
				getIndexDatasourcesSql = getIndexDatasourcesSql
						+ "and datasource in ("
						+ this.datasources2csv(datasources) + ") ";
			}

			getIndexDatasourcesSql = getIndexDatasourcesSql
					+ "group by d.id, d.featuretypesingle, d.featuretypeplural";
		}

		RowList rl = this.executeStatement(getIndexDatasourcesSql,
				this.dummyInput);

		List<IndexableDatasource> configurationDatasources = this.configuration
				.getDatasources();
		// The configured datasources form the outer loop, so results follow configuration order.
		// Database rows with no configured name, compared ignoring case, are left out, and each
		// result takes its icon URI from the configuration.
		for (IndexableDatasource confDs : configurationDatasources) {
			for (int i = 0; i < rl.size(); i++) {
				Row thisRow = rl.row(i);

				String id = thisRow.column("id").toString();

				if (confDs.getDatasource().getName().equalsIgnoreCase(id)) {
					String featuretypesingle = thisRow.column(
							"featuretypesingle").toString();
					String featuretypeplural = thisRow.column(
							"featuretypeplural").toString();
					int featurecount = thisRow.column("featurecount").toInt();

					IndexedDatasource ids = new IndexedDatasource(id,
							featuretypesingle, featuretypeplural, featurecount);

					if (confDs.hasIconURI()) {
						ids.setIconURI(confDs.getIconUri());
					}
					returnList.add(ids);

				}
			}
		}
		return returnList;
	}

	/***********************************************************
	 * Builds the where clause for getIndexedDatasources.
	 ***********************************************************/
	private String queryString2Exists(String queryString, boolean isAnd) {
		// Builds one EXISTS test per term, joined with AND or OR. For "main st" with isAnd this
		// gives exists(... 'main%') AND exists(... 'st%').
		StringBuilder existsStringBuilder = new StringBuilder();

		String[] terms = queryString.trim().split(" ");
		int termCount = terms.length;

		if (termCount > 0) {
			existsStringBuilder
					.append(" exists (select 1 from featureterm ft2 where ft2.datasource = f.datasource AND ft2.featureid = f.featureid AND term like "
							+ quote(terms[0] + "%") + ") ");

			for (int i = 1; i < termCount; i++) {
				existsStringBuilder.append(isAnd ? " AND " : " OR ");
				existsStringBuilder
						.append(" exists (select 1 from featureterm ft2 where ft2.datasource = f.datasource AND ft2.featureid = f.featureid AND term like "
								+ quote(terms[i] + "%") + ") ");
			}
		}

		return existsStringBuilder.toString();
	}

	public List<IndexedFeature> spatialQuery(String queryWkt, String distWkt,
			int limit, String datasource) throws Exception {

		String dbSrid;
		StringBuilder sqlBuilder;
		List<IndexedFeature> returnList = new ArrayList<IndexedFeature>();

		// Only postgres and sqlserver endpoints are handled; any other type gets an empty list.
		// queryWkt keeps features whose geometry intersects it, and distWkt adds a distance to
		// order by. Both are optional, and both are parsed in the endpoint SRID.
		if ("postgres".equals(this.dbEndpoint.getDbType())
				|| "sqlserver".equals(this.dbEndpoint.getDbType())) {

			sqlBuilder = new StringBuilder();
			dbSrid = Integer.toString(this.dbEndpoint.getSrid());

			if ("postgres".equals(this.dbEndpoint.getDbType())) {
				sqlBuilder.append("select f.*, ");

				if (distWkt != null && !distWkt.equalsIgnoreCase("")) {
					// The ::int cast turns the distance into an integer, which is later read back
					// with toInt.
					sqlBuilder
							.append("  ST_Distance(ST_GeomFromText(" + quote(distWkt)
									+ ", " + dbSrid
									+ "), ST_GeomFromText(f.wkt, " + dbSrid
									+ "))::int as distance ");
				} else {
					// Without distWkt every row reports distance 0 and rows are ordered by title.
					sqlBuilder.append("    0 as distance ");
				}

				// Here the schema is named explicitly as s4 rather than left to the search_path.
				sqlBuilder.append("   from s4.feature f ");
				sqlBuilder.append("   where f.datasource =  " + quote(datasource)
						+ " ");
				sqlBuilder.append(" and f.wkt is not null ");

				if (queryWkt != null && !queryWkt.equalsIgnoreCase("")) {
					sqlBuilder.append("    and ST_Intersects(ST_GeomFromText("
							+ quote(queryWkt) + ", " + dbSrid + "), ST_GeomFromText(f.wkt, "
							+ dbSrid + ")) ");
				}

				if (distWkt != null && !distWkt.equalsIgnoreCase("")) {
					sqlBuilder.append("    order by distance ");
				} else {
					sqlBuilder.append("    order by f.title ");
				}

				if (limit > 0) {
					sqlBuilder.append("   limit " + Integer.toString(limit)
							+ " ");
				}

			} else {
				// sql server
				sqlBuilder.append("select ");

				// SQL Server applies the limit with TOP. Stored geometries go through MakeValid
				// before the distance and intersection tests.
				if (limit > 0) {
					sqlBuilder.append("top " + Integer.toString(limit) + " ");
				}

				sqlBuilder.append(" f.*, ");

				if (distWkt != null && !distWkt.equalsIgnoreCase("")) {
					sqlBuilder.append(" geometry::STGeomFromText(" + quote(distWkt)
							+ ", " + dbSrid + ").STDistance(geometry::STGeomFromText(f.wkt, " + dbSrid + ").MakeValid ())" + " as distance "
					);
				} else {
					sqlBuilder.append(" 0 as distance ");
				}

				sqlBuilder.append(" from feature f ");
				sqlBuilder.append(" where f.datasource = " + quote(datasource) + " ");
				sqlBuilder.append(" and f.wkt is not null ");

				if (queryWkt != null && !queryWkt.equalsIgnoreCase("")) {
					sqlBuilder
							.append(" and (geometry::STGeomFromText(" + quote(queryWkt) + ", "
							+ dbSrid + ").STIntersects(geometry::STGeomFromText(f.wkt, "
							+ dbSrid + ").MakeValid ()) = 1) ");
				}

				if (distWkt != null && !distWkt.equalsIgnoreCase("")) {
					sqlBuilder.append("    order by distance ");
				} else {
					sqlBuilder.append("    order by f.title ");
				}
			}

			String querySql = sqlBuilder.toString();
			RowList rl = this.executeStatement(querySql, this.dummyInput);

			for (int i = 0; i < rl.size(); i++) {
				Row thisRow = rl.row(i);

				String fDatasource = thisRow.column("datasource").toString();
				String featureid = thisRow.column("featureid").toString();
				String title = thisRow.column("title").toString();
				String description = thisRow.column("description").toString();
				String fWkt = thisRow.column("wkt").toString();
				String json = thisRow.column("json").toString();
				int distance = thisRow.column("distance").toInt();

				IndexedFeature f = new IndexedFeature(fDatasource, featureid,
						title, description, fWkt, json);
				// The distance is attached as a property because IndexedFeature's constructor has
				// no parameter for it.
				f.setProperty("distance", distance);
				returnList.add(f);
			}

			return returnList;

		} else {
			
			return returnList;		

		}
		
	}

	// Returns a specific feature
	public IndexedFeature get(String featureid, String datasource)
			throws Exception {

		// Looks up one feature by exact datasource and featureid in s4.feature. It returns null
		// unless exactly one row matches.
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select f.featureid, f.title, f.description, f.wkt, f.json ");
		sqlBuilder.append("from s4.feature f ");
		sqlBuilder.append("where datasource = " + quote(datasource)
				+ " and featureid = " + quote(featureid));
		String querySql = sqlBuilder.toString();
		RowList rl = this.executeStatement(querySql, this.dummyInput);

		if (rl.size() == 1) {
			Row thisRow = rl.row(0);
			String title = thisRow.column("title").toString();
			String description = thisRow.column("description").toString();
			String wkt = thisRow.column("wkt").toString();
			String json = thisRow.column("json").toString();

			return new IndexedFeature(datasource, featureid,
					title, description, wkt, json);

		} else {
			return null;
		}

	}
}

/*
 * Builds a search index from every configured datasource: it reads each datasource in full,
 * formats the rows through the datasource's presentation and writes one feature per row. The
 * constructor takes the input row and configuration from global resources. build opens the index,
 * passes the configured datasources to cleanUpDatasources, runs doIndexForDatasource for each one
 * in list order, then closes the index. For each datasource, a heading, description, search
 * string, id and shape_wkt are pulled out of the formatted rows and written as separate feature
 * fields, and the rest of the formatted rows go with them.
 */
package dk.teldavex.spatialsuite.search;

import com.carlbro.cbinfo.datasource.datasourcemanager.Datasource;
import com.carlbro.cbinfo.datasource.interfaces.Connection;
import com.carlbro.cbinfo.datasource.interfaces.Iterator;
import com.carlbro.cbinfo.datasource.presentation.Presentation;
import com.carlbro.cbinfo.global.GlobalRessources;
import com.carlbro.jdaf.expression.CascadingAdapter;
import com.carlbro.jdaf.expression.ParamAdapter;
import com.carlbro.jdaf.expression.RowAdapter;
import com.carlbro.jdaf.pcollection.Column;
import com.carlbro.jdaf.pcollection.PComposite;
import com.carlbro.jdaf.pcollection.Row;
import com.carlbro.jdaf.pcollection.RowList;
import com.carlbro.jdaf.pcollection.RowMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class IndexBuilder {
	Configuration configuration;
	/**
	 * First row of the global parameter list. It is the input row for every READ command and the
	 * row the presentation adapter resolves values from.
	 */
	Row dummyInput;
	
	public IndexBuilder() throws Exception {
		// Reloads the global resources before the input row and the config dir are read from them.
		GlobalRessources.getInstance().reloadIfNeeded();
		this.dummyInput = GlobalRessources.getInstance().getCBInfoParam().toRowList().row(0);
		
		this.configuration = new Configuration(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("s4.config.dir"));
	}
	
	/**
	 * Any exception from a datasource stops the whole build, so the datasources after it are not
	 * indexed.
	 */
	public void build() throws Exception {
		
		Map<String, String> timings = new HashMap<>();
		
		Index index = null;
		
		try {
			long buildStartTime = System.currentTimeMillis();
			
			index = configuration.getIndex();
			
			List<IndexableDatasource> configuredDatasources = configuration.getDatasources();

			index.open();
			
			index.cleanUpDatasources(configuredDatasources);			

			for (IndexableDatasource ids : configuredDatasources) {
				long dsStartTime = System.currentTimeMillis();
				
				doIndexForDatasource(index, ids);
				
				long dsEndTime = System.currentTimeMillis();
				long dsMillis = dsEndTime - dsStartTime;
				
				// Splits elapsed milliseconds into whole minutes and leftover seconds; for
				// example, 125000 ms gives toMinutes 2 and 125 - 120 = 5 seconds, so "2 min, 5
				// sec".
				String dsTime = String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes(dsMillis),
					    TimeUnit.MILLISECONDS.toSeconds(dsMillis) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dsMillis))
					);
				
				timings.put(ids.getDatasource().getName(), dsTime);
			}
			index.close();
			
			long buildEndTime = System.currentTimeMillis();
			long buildMillis = buildEndTime - buildStartTime;
			
			String buildTime = String.format("%d min, %d sec", 
				    TimeUnit.MILLISECONDS.toMinutes(buildMillis),
				    TimeUnit.MILLISECONDS.toSeconds(buildMillis) - 
				    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(buildMillis))
				);
			
			timings.put("Build", buildTime);
			
		} catch (Exception e) {
			// If getIndex threw, index is still null, so this close fails and the empty catch
			// swallows it; the original exception is what gets rethrown.
			try {index.close();} catch (Exception e1) {}
			
			throw e;
		}
	}
	
	/**
	 * Clears the datasource's entries, then reads all rows and writes one feature per row.
	 * Formatting is split into three stages: one row, then two rows, then the later rows. Every
	 * failure is rethrown with the datasource name in front of its message.
	 */
	private void doIndexForDatasource(Index index, IndexableDatasource ids) throws Exception {
		Datasource ds = ids.getDatasource();
		
		String datasourceName = ds.getName();
		
		Connection con = null;
		Connection metaConnection = null;
		
		try {
			Presentation p = ids.getPresentation();
			// Clearing happens before any read, so a datasource that returns null or no rows is
			// left with no features in the index.
			index.clearDatasource(datasourceName);
			
			// Adapter used by the presentation when formatting rows
			CascadingAdapter adapter = new CascadingAdapter(new RowAdapter(dummyInput),new ParamAdapter(GlobalRessources.getInstance().getCBInfoParam()));
			
			// Denne indeholder rå data fra datasource
			RowList readRowList = null;
			
			/*
			 * Metadata for rækkerne hentes via en separat iterator, som kun læser den første række.
			 */
			RowMetadata rowMetadata = null;
			Iterator metaIter = null;
			
			try {
				// A separate connection reads at most one row only to get the row metadata; if the
				// datasource is empty, rowMetadata stays null.
				metaConnection = ds.createConnection();
				
				metaIter = metaConnection.createIterator(ds.getCommand("READ"), ds.getContext(), dummyInput);
				
				if (metaIter.hasNext()) {
					Row metaRow = (Row)metaIter.next();
					rowMetadata = metaRow.getMetadata();
				}
			} finally {
				if (metaIter != null) metaIter.close();
				if (metaConnection != null) metaConnection.close();
			}
			
			con = ds.createConnection();

			// Nedenstående kaldte tages eksplicit med rowlist som type. Derved returneres alle data fra datasource til heapen.
			readRowList = (RowList)con.execute(ds.getCommand("READ"), ds.getContext(), dummyInput);
			
			con.close();
			
			if (readRowList == null) return;
			else {
				int featureCount = readRowList.size();
				
				if (featureCount > 0) {
					//Over i første indeksering
					
					Row firstResultRaw = readRowList.row(0);
					String firstResultWkt = getShapeWktFromRow(firstResultRaw);	
					
					// The list of raw rows handed to the presentation is built on the metadata
					// from the separate read.
					RowList rawRowList = new RowList(rowMetadata);
					rawRowList.add(firstResultRaw); 
					
					PComposite formatterResult = null;
					
					// Presentation errors are rethrown with a prefix
					try {
						formatterResult = p.format(rawRowList, adapter);
					} catch (Exception e) {
						Exception enrichedException = new Exception("Presentation: " + e.getMessage());
						enrichedException.setStackTrace(e.getStackTrace());
						throw enrichedException;
					}
					
					// Element 0 of the format result is the feature type name; formatting a single
					// row gives the singular form.
					String featureTypeSingle = ((Column) formatterResult.get(0)).toString();
					
					RowList formattedFeature = (RowList)formatterResult.get(2);
					
					//Find the row with the heading in the formatted result
					int headingRowIndex = getHeadingRowIndex(formattedFeature);

					//As for heading
					int descriptionRowIndex = getDescriptionRowIndex(formattedFeature);
					
					//As for search string
					int searchStringRowIndex = getSearchStringRowIndex(formattedFeature);
					
					//As for feature id
					int idRowIndex = getIdRowIndex(formattedFeature);
					
					/* 
					 * Rows for heading, description, search string and shape_wkt are removed from the formatted info,
					 * since they are written separately
					 */
					ArrayList<Integer> rowIndicesToRemove = new ArrayList<Integer>();
					
					// The heading index is always valid here, while the description and search
					// string are removed only when found. The id row is never removed and stays in
					// the written rows.
					rowIndicesToRemove.add(headingRowIndex);
					
					if (descriptionRowIndex > -1) rowIndicesToRemove.add(descriptionRowIndex);
					
					if (searchStringRowIndex > -1) rowIndicesToRemove.add(searchStringRowIndex);
					
					if (formattedFeature.row("label=\"shape_wkt\"") != null)
							rowIndicesToRemove.add(formattedFeature.indexOf(formattedFeature.row("label=\"shape_wkt\"")));
					
					// Rows are removed from the highest index down so that earlier removals do not
					// shift the indices still to be removed; for example, [1, 4] removes 4 first,
					// then 1.
					Collections.sort(rowIndicesToRemove);
					
					// The values are read before the removal loop below, because the indices point
					// into the list before any row is removed.
					String firstResultHeading = getFeatureHeading(formattedFeature, headingRowIndex);
					String firstResultDescription = getFeatureDescription(formattedFeature, descriptionRowIndex);
					String firstResultSearchString = getFeatureSearchString(formattedFeature, searchStringRowIndex);
					String firstResultId = getFeatureId(formattedFeature, idRowIndex);
					
					//Remove the items in the formatted result that are exposed separately as heading, description and searchstring
					for (int i = rowIndicesToRemove.size() - 1; i > -1; i--) {
						Integer rowIndex = rowIndicesToRemove.get(i);
						formattedFeature.remove(rowIndex);												
					}
					
					
					//Skriv den første datarække
					index.writeFeature(datasourceName, firstResultHeading, firstResultDescription, firstResultSearchString, firstResultWkt, formattedFeature, firstResultId);	
					
					if (featureCount > 1) {
						//Nu over i den midterste indeksering
						
						
						Row secondResultRaw = readRowList.row(1);					
						String secondResultWkt = getShapeWktFromRow(secondResultRaw);	
						
						rawRowList.add(secondResultRaw);
						
						/*
						 * Nu putter vi to rækker i formatteringen
						 */
						formatterResult = p.format(rawRowList, adapter);
						
						// With two rows formatted, element 0 gives the plural type name.
						String featureTypePlural = ((Column) formatterResult.get(0)).toString();	
						
						// With two rows in the input, element 3 holds the second feature's
						// formatted rows, whereas element 2 holds the first feature's rows.
						formattedFeature = (RowList)formatterResult.get(3);
						
						// A later feature's formatted rows may differ in set or order, so the
						// indexes and the removal list are found again for each feature.
						headingRowIndex = getHeadingRowIndex(formattedFeature);
						descriptionRowIndex = getDescriptionRowIndex(formattedFeature);
						searchStringRowIndex = getSearchStringRowIndex(formattedFeature);
						idRowIndex = getIdRowIndex(formattedFeature);
						String secondResultHeading = getFeatureHeading(formattedFeature, headingRowIndex);
						String secondResultDescription = getFeatureDescription(formattedFeature, descriptionRowIndex);
						String secondResultSearchString = getFeatureSearchString(formattedFeature, searchStringRowIndex);
						String secondResultId = getFeatureId(formattedFeature, idRowIndex);
						
						rowIndicesToRemove.clear();
						rowIndicesToRemove.add(headingRowIndex);						
						if (descriptionRowIndex > -1) rowIndicesToRemove.add(descriptionRowIndex);						
						if (searchStringRowIndex > -1) rowIndicesToRemove.add(searchStringRowIndex);
						if (formattedFeature.row("label=\"shape_wkt\"") != null)
								rowIndicesToRemove.add(formattedFeature.indexOf(formattedFeature.row("label=\"shape_wkt\"")));
						Collections.sort(rowIndicesToRemove);
						for (int i = rowIndicesToRemove.size() - 1; i > -1; i--) {
							Integer rowIndex = rowIndicesToRemove.get(i);
							formattedFeature.remove(rowIndex);												
						}
						index.writeFeature(datasourceName, secondResultHeading, secondResultDescription, secondResultSearchString, secondResultWkt, formattedFeature, secondResultId);
			
						// A datasource with one feature gets its types in the else branch below.
						index.updateDatasource(datasourceName, featureTypeSingle, featureTypePlural);
						
						/*
						 * Over i sidste indeksarings sløjfe. 
						 */
						
						int featuresReady2BeWritten = 0;
						
						// Starts at 2 because rows 0 and 1 were written above.
						for (int i = 2; i < featureCount; i++) {
							Row thisRow = readRowList.row(i);							
							// rawRowList still holds two rows here, so replacing index 0 gives
							// [thisRow, second row]. The format output then yields the plural
							// type, and element 2 is the formatted rows of thisRow.
							rawRowList.set(0, thisRow);
							
							formatterResult = p.format(rawRowList, adapter);
							String wkt = getShapeWktFromRow(thisRow);
							formattedFeature = (RowList)formatterResult.get(2);						
							headingRowIndex = getHeadingRowIndex(formattedFeature);
							descriptionRowIndex = getDescriptionRowIndex(formattedFeature);
							searchStringRowIndex = getSearchStringRowIndex(formattedFeature);
							idRowIndex = getIdRowIndex(formattedFeature);
							String heading = getFeatureHeading(formattedFeature, headingRowIndex);	
							String description = getFeatureDescription(formattedFeature, descriptionRowIndex);
							String searchString = getFeatureSearchString(formattedFeature, searchStringRowIndex);
							String resultId = getFeatureId(formattedFeature, idRowIndex);
							
							rowIndicesToRemove.clear();
							rowIndicesToRemove.add(headingRowIndex);						
							if (descriptionRowIndex > -1) rowIndicesToRemove.add(descriptionRowIndex);						
							if (searchStringRowIndex > -1) rowIndicesToRemove.add(searchStringRowIndex);
							if (formattedFeature.row("label=\"shape_wkt\"") != null)
									rowIndicesToRemove.add(formattedFeature.indexOf(formattedFeature.row("label=\"shape_wkt\"")));
							Collections.sort(rowIndicesToRemove);
							for (int j = rowIndicesToRemove.size() - 1; j > -1; j--) {
								Integer rowIndex = rowIndicesToRemove.get(j);
								formattedFeature.remove(rowIndex);												
							}
							index.writeFeature(datasourceName, heading, description, searchString, wkt, formattedFeature, resultId);	
							
							featuresReady2BeWritten ++;
							
							// Flushes once the counter passes 500, that is every 501 features in
							// this loop; the first two features are not counted. Features left
							// over after the last flush are written by the writeFeatures call
							// after the branches.
							if (featuresReady2BeWritten > 500) {
								index.writeFeatures();
								featuresReady2BeWritten = 0;
							}
						}
					} else {
						// The plural type comes from formatting the one row twice.
						rawRowList.add(firstResultRaw);
						// Formatting a list that holds the first row twice produces the plural
						// type name for a datasource with only one feature.
						index.updateDatasource(datasourceName, featureTypeSingle, ((Column) p.format(rawRowList, adapter).get(0)).toString());
					}
					
					index.writeFeatures();

				}			
			}
		} catch (Exception e) {
			// The datasource name prefixes the message and the original stack trace is kept; a
			// presentation failure therefore reads "name: Presentation: ...".
			Exception enrichedException = new Exception(datasourceName + ": " + e.getMessage());
			enrichedException.setStackTrace(e.getStackTrace());
			throw enrichedException;
		} finally {
			try {
				if (con != null)  con.close();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Returns null when the raw row has no shape_wkt column, and that null is passed on to
	 * writeFeature.
	 */
	private String getShapeWktFromRow(Row row) {
		String wkt = null;
		
		if (row.columnExists("shape_wkt")) {
			wkt = row.column("shape_wkt").toString();
		}
		
		return wkt;
	}
	
	
	private String getFeatureSearchString(RowList rowList, int searchStringRowIndex) {
		if (searchStringRowIndex > -1) {
			return rowList.row(searchStringRowIndex).column("value").toString();
		}
		else return "";
	}
	
	/**
	 * Returns the first row whose format column equals "searchstring", or -1; the -1 makes
	 * getFeatureSearchString return an empty string.
	 */
	private int getSearchStringRowIndex(RowList rowList) {
		for (int i = 0; i < rowList.size(); i++) {
			Column formatCol = rowList.row(i).column("format");
			if (formatCol.toString() != null) {
				if (formatCol.toString().equals("searchstring")) return i;
			}
		}
		return -1;
	}
	
	private String getFeatureDescription(RowList rowList, int descriptionRowIndex) {
		if (descriptionRowIndex > -1) {
			return rowList.row(descriptionRowIndex).column("value").toString();
		}
		else return "";
	}
	
	/**
	 * Same lookup for format "description"; -1 means no description row, and the feature's
	 * description is then an empty string.
	 */
	private int getDescriptionRowIndex(RowList rowList) {
		for (int i = 0; i < rowList.size(); i++) {
			Column formatCol = rowList.row(i).column("format");			
			if (formatCol.toString() != null) {
				if (formatCol.toString().equals("description")) return i;
			}
		}
		return -1;
	}

	/**
	 * Unlike the other lookups, this one throws instead of returning -1, which aborts indexing of
	 * the whole datasource.
	 */
	private int getHeadingRowIndex(RowList rowList) throws Exception {
		for (int i = 0; i < rowList.size(); i++) {
			Column formatCol = rowList.row(i).column("format");
			if (formatCol.toString() != null) {
				if (formatCol.toString().equals("heading")) return i;
			}
		}
		throw new Exception("No heading was found");
	}
	
	private String getFeatureHeading(RowList rowList, int headingRowIndex) throws Exception {
		if (headingRowIndex > -1) {
			return rowList.row(headingRowIndex).column("value").toString();
		} else return "";
	}
	
	/**
	 * Returns -1 when no row has format "id", which makes getFeatureId generate an id.
	 */
	private int getIdRowIndex(RowList rowList) throws Exception {
		for (int i = 0; i < rowList.size(); i++) {
			Column formatCol = rowList.row(i).column("format");
			if (formatCol.toString() != null) {
				if (formatCol.toString().equals("id")) return i;
			}
		}
		return -1;
	}
	
	private String getFeatureId(RowList rowList, int idRowIndex) throws Exception {
		if (idRowIndex > -1) {
			return rowList.row(idRowIndex).column("value").toString();
		} else {
			// With no id row, each build gives the feature a new random UUID, so its id differs
			// between builds.
			return UUID.randomUUID().toString();
		}
	}
}

/*
 * Stand-in for the host server's part: calls the plug-in for the job named on the command line
 * and prints the JSON it returns.
 */
package host;

import dk.teldavex.spatialsuite.search.IndexBuilder;
import dk.teldavex.spatialsuite.search.IndexQuerier;
import dk.teldavex.spatialsuite.search.IndexedFeature;

public class Start {
	public static void main(String[] args) throws Exception {
		switch (args.length == 0 ? "" : args[0]) {
		case "build":
			new IndexBuilder().build();
			System.out.println("Index built");
			break;
		case "query":
			IndexQuerier querier = new IndexQuerier();
			int limit = Integer.parseInt(args[2]);
			System.out.println((args.length > 4 ? querier.query(args[1], limit, args[3], args[4])
					: querier.query(args[1], limit, args[3])).toJson());
			break;
		case "spatial":
			System.out.println(new IndexQuerier().spatialQuery(args[1], args[2], Integer.parseInt(args[3]), args[4]).toJson());
			break;
		case "get":
			IndexedFeature feature = new IndexQuerier().get(args[1], args[2]);
			System.out.println(feature == null ? null : feature.getJson());
			break;
		case "datasources":
			System.out.println(new IndexQuerier().getIndexedDatasources(args[1]).toJson());
			break;
		default:
			throw new IllegalArgumentException("Jobs: build | query TEXT LIMIT DATASOURCES [LIMITTYPE]"
					+ " | spatial QUERYWKT DISTWKT LIMIT DATASOURCES | get FEATUREID DATASOURCE | datasources FILTER");
		}
	}
}

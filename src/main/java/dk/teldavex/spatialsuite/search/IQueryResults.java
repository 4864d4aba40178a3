/*
 * Contract for a set of query results that renders itself as a JSON string.
 */
package dk.teldavex.spatialsuite.search;

public interface IQueryResults {
    String toJson();
}

/* Stand-in for the host server's API: the rows of a command, read one at a time. */
package com.carlbro.cbinfo.datasource.interfaces;

public interface Iterator {
	boolean hasNext() throws Exception;

	Object next() throws Exception;

	void close() throws Exception;
}

/* Stand-in for the host server's API: a source of named values for formatting. */
package com.carlbro.jdaf.expression;

public interface ValueInterface {
	/** The value of the name, or null when this source has none. */
	String getValue(String name);
}

/* Stand-in for the host server's API: the ordered parts of a formatting result. */
package com.carlbro.jdaf.pcollection;

import java.util.ArrayList;
import java.util.List;

public class PComposite {
	private final List<Object> elements = new ArrayList<>();

	public void add(Object element) {
		elements.add(element);
	}

	public Object get(int index) {
		return elements.get(index);
	}
}

/* Stand-in for the host server's API: asks the first source, then the second. */
package com.carlbro.jdaf.expression;

public class CascadingAdapter implements ValueInterface {
	private final ValueInterface first;
	private final ValueInterface second;

	public CascadingAdapter(ValueInterface first, ValueInterface second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String getValue(String name) {
		String value = first.getValue(name);
		return value != null ? value : second.getValue(name);
	}
}

/* Stand-in for the host server's API: the host's params as values. */
package com.carlbro.jdaf.expression;

import com.carlbro.cbinfo.global.CBInfoParam;

public class ParamAdapter implements ValueInterface {
	private final CBInfoParam params;

	public ParamAdapter(CBInfoParam params) {
		this.params = params;
	}

	@Override
	public String getValue(String name) {
		return params.getLocalStringValue(name);
	}
}

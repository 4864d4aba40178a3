/*
 * Stand-in for the host server's API: formats rows through a presentation file, whose
 * <featuretype single= plural=> names the feature type and whose <column label= format= value=>
 * elements give one formatted row each; {name} in a value is filled from the input row's column,
 * else from the adapter. A column whose value comes out empty gives no row.
 */
package com.carlbro.cbinfo.datasource.presentation;

import com.carlbro.cbinfo.util.XMLTools2;
import com.carlbro.jdaf.expression.CascadingAdapter;
import com.carlbro.jdaf.expression.RowAdapter;
import com.carlbro.jdaf.expression.ValueInterface;
import com.carlbro.jdaf.pcollection.Column;
import com.carlbro.jdaf.pcollection.PComposite;
import com.carlbro.jdaf.pcollection.Row;
import com.carlbro.jdaf.pcollection.RowList;
import com.carlbro.jdaf.pcollection.RowMetadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Presentation {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)\\}");
	private static final RowMetadata FORMATTED = new RowMetadata("label", "value", "format");
	private final String name;
	private final Node featureType;
	private final NodeList columns;

	public Presentation(String name, Document document) throws Exception {
		this.name = name;
		this.featureType = XMLTools2.getNode(document, "/presentation/featuretype");
		this.columns = XMLTools2.getNodeList(document, "/presentation/column");
	}

	/**
	 * Element 0 is the feature type, singular for one row and plural for more, element 1 the
	 * presentation's name, and element 2 + i the formatted rows of input row i.
	 */
	public PComposite format(RowList rows, ValueInterface adapter) {
		PComposite result = new PComposite();
		result.add(new Column(XMLTools2.getAttribute(featureType, rows.size() == 1 ? "single" : "plural")));
		result.add(new Column(name));
		for (int i = 0; i < rows.size(); i++) {
			ValueInterface values = new CascadingAdapter(new RowAdapter(rows.row(i)), adapter);
			RowList formatted = new RowList(name, FORMATTED);
			for (int c = 0; c < columns.getLength(); c++) {
				Node column = columns.item(c);
				String value = PLACEHOLDER.matcher(XMLTools2.getAttribute(column, "value")).replaceAll(m -> {
					String filled = values.getValue(m.group(1));
					return Matcher.quoteReplacement(filled == null ? "" : filled);
				});
				if (value.isEmpty()) continue;
				formatted.add(new Row(FORMATTED, XMLTools2.getAttribute(column, "label"), value,
						XMLTools2.getAttribute(column, "format")));
			}
			result.add(formatted);
		}
		return result;
	}
}

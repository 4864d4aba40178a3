/* Stand-in for the host server's API: parsed XML files, parsed again when a file changes. */
package com.carlbro.jdaf.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DocumentCache {
	private final Map<String, Long> modified = new HashMap<>();
	private final Map<String, Document> documents = new HashMap<>();

	/** The parsed file, or null when it can't be loaded. */
	public synchronized Document getDocument(String path) {
		File file = new File(path);
		Long lastModified = file.lastModified();
		if (!lastModified.equals(modified.put(path, lastModified))) {
			try {
				documents.put(path, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
			} catch (Exception e) {
				documents.put(path, null);
			}
		}
		return documents.get(path);
	}
}

/* Stand-in for the host server's API: loads presentations from their files. */
package com.carlbro.cbinfo.datasource.presentation;

import com.carlbro.jdaf.xml.DocumentCache;

import org.w3c.dom.Document;

public class PresentationManager {
	/** The presentation in dir/name.xml. */
	public Presentation getPresentation(String name, String dir, DocumentCache docCache) throws Exception {
		String path = dir + "/" + name + ".xml";
		Document document = docCache.getDocument(path);
		if (document == null) throw new Exception("Couldn't load presentation " + path);
		return new Presentation(name, document);
	}
}

// Stand-in for the DB Browser plug-in: the viewer loads it under the name "DB Browser"; the map display only asks for it.
package com.velvorix.database_browser;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.util.Properties;

import org.w3c.dom.Element;

public class Controller implements Plugin {
	public void init1(String name, Element config, Properties userSessionState) {
	}

	public void init2(RDFViewerComponent mainComponent) {
	}

	public void shutdown() {
	}
}

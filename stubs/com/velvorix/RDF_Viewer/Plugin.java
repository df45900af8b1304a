// Stand-in for the RDF Viewer's plug-in interface: the calls the viewer makes on each plug-in it loads.
package com.velvorix.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

public interface Plugin {
	void init1(String name, Element config, Properties userSessionState) throws Exception;

	void init2(RDFViewerComponent mainComponent) throws Exception;

	void shutdown();
}

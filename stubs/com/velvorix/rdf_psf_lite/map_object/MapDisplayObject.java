// Stand-in for the map library's displayable map object.
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.util.EventListener;

public interface MapDisplayObject extends MapObject {
	void render(MDContext context);

	// null: nothing happens when the object is clicked
	EventListener getClickListener();
}

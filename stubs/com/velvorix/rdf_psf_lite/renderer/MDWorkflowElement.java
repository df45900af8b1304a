// Stand-in for the renderer's workflow element: the map component hands its context to each element when it paints.
package com.velvorix.rdf_psf_lite.renderer;

public interface MDWorkflowElement {
	void render(MDContext context) throws Exception;
}

/*
 * Pairs a display layer with whether its show checkbox was selected, set once in the constructor
 * and read back through the two getters.
 */
package com.velvorix.rdf_psf_lite_mapdisplay;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

public class RdfDisplayShowCkbxSelectionChanged {
	
	LayerTileLoaderMapDisplay m_ptrLayer;
	boolean m_bCheckBoxSelected;
		
	public RdfDisplayShowCkbxSelectionChanged(LayerTileLoaderMapDisplay ptrLayer, boolean bCheckBoxSelected) {
		m_ptrLayer = ptrLayer;
		m_bCheckBoxSelected = bCheckBoxSelected;
	}
	
	public LayerTileLoaderMapDisplay getLayer() {
		return m_ptrLayer;
	}
	
	public boolean getCheckBoxSelected() {
		return m_bCheckBoxSelected;
	} 	
}

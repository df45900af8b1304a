// Stand-in for the map library's polyline: drawn in its feature type's colour and stroke when lines are drawn, its name as label.
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.util.EventListener;

public class MapDisplayObjectPolyline implements MapDisplayObject {
	public final double[] latLonZ;
	public final FeatureType featureType;
	public final String name;

	// id and layer are not kept: nothing here asks for them
	public MapDisplayObjectPolyline(long id, double[] latLonZ, FeatureType featureType, LayerTileLoaderMapDisplay layer,
			String name) {
		this.latLonZ = latLonZ;
		this.featureType = featureType;
		this.name = name;
	}

	public void render(MDContext context) {
		if (!context.renderSettings.drawLines)
			return;
		context.renderPolyLine(latLonZ, featureType.color, null, featureType.stroke, null, 0, false, 1d);
		context.renderText(latLonZ[0], latLonZ[1], name);
	}

	public EventListener getClickListener() {
		return null;
	}
}

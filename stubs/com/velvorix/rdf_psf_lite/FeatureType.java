// Stand-in for the map library's feature type: how the objects of one kind are drawn.
// The plain 2D stand-in draws lines only: it keeps their colour, stroke and name, nothing else of its arguments.
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.awt.Color;
import java.awt.Image;
import java.awt.Stroke;

public class FeatureType {
	public final String name;
	public final Color color;
	public final Stroke stroke;

	public FeatureType(int id, boolean area, int minScale, int maxScale, LayerTileLoaderMapDisplay layer, int z,
			String name, Color color, Color borderColor, Image icon, Stroke stroke) {
		this.name = name;
		this.color = color;
		this.stroke = stroke;
	}
}

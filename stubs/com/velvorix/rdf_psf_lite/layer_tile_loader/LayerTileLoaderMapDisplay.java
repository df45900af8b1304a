// Stand-in for the map library's displayable layer: its display flags, its feature types, its tile grid and its loaded tiles.
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LayerTileLoaderMapDisplay extends LayerTileLoader {
	public boolean visible;
	public boolean gridVisible;
	public boolean visibleAtAnyScale;
	public boolean empty;
	public int maxScale;
	public int id;
	public int displayOrder;
	public final List<FeatureType> featureTypes = new ArrayList<FeatureType>();
	public final java.util.Map<Long, List<MapObject>> loadedTiles = new ConcurrentHashMap<Long, List<MapObject>>();
	public final Set<Long> requestedTiles = ConcurrentHashMap.newKeySet();
	private double tileSizeX, tileSizeY;

	// tile sizes in thousandths of a degree; fileRootDir null when the layer needs none
	public void init(Map map, String tableName, int id, int displayOrder, int maxScale, int tileSizeX, int tileSizeY,
			String descr, String fileRootDir) {
		this.tableName = tableName;
		this.id = id;
		this.displayOrder = displayOrder;
		this.maxScale = maxScale;
		this.tileSizeX = tileSizeX / 1000.0;
		this.tileSizeY = tileSizeY / 1000.0;
		this.descr = descr;
		this.fileRootDir = fileRootDir;
	}

	public void addFeatureType(FeatureType featureType) {
		featureTypes.add(featureType);
	}

	// visible at this scale: within the layer's max scale, or at any scale
	public boolean visible(double scaleMeterPerPixel) {
		return visibleAtAnyScale || scaleMeterPerPixel <= maxScale;
	}

	public long getTileColumns() {
		return (long) Math.ceil(360 / tileSizeX);
	}

	public long getTileId(double lat, double lon) {
		return (long) Math.floor((lat + 90) / tileSizeY) * getTileColumns() + (long) Math.floor((lon + 180) / tileSizeX);
	}

	public double getTileBorderSouth(long tileId) {
		return tileId / getTileColumns() * tileSizeY - 90;
	}

	public double getTileBorderWest(long tileId) {
		return tileId % getTileColumns() * tileSizeX - 180;
	}

	public double getTileSizeX() {
		return tileSizeX;
	}

	public double getTileSizeY() {
		return tileSizeY;
	}
}

// Stand-in for the map library's map: opened from a plain text map file (the README gives its format), it holds the
// layers and their polylines, hands out the objects of loaded tiles and has the tiles that are not loaded yet loaded
// by its tile loader, on a thread of its own.
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderCartoLine;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolyline;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class Map {
	public Layers layers = new Layers();
	public boolean currentMapSameAsPrevious;
	private final boolean dbIsRdf;
	private final WgsRectangle boundary = new WgsRectangle(180, -180, 90, -90);
	private final HashMap<LayerTileLoader, List<MapDisplayObjectPolyline>> objects = new HashMap<LayerTileLoader, List<MapDisplayObjectPolyline>>();
	private final TileLoader tileLoader = new TileLoader();

	public Map(String fileName) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(fileName));
		dbIsRdf = lines.get(0).trim().equals("RDF");
		for (String line : lines) {
			String[] f = line.split(";", -1);
			if (f[0].equals("L")) {
				// L;table;description;compiled|uncompiled;colour;tile size (degrees);max scale;display order[;file root dir]
				LayerTileLoaderCartoLine layer = new LayerTileLoaderCartoLine();
				int tileSize = (int) Math.round(Double.parseDouble(f[5]) * 1000);
				layer.init(this, f[1], layers.list.size(), Integer.parseInt(f[7]), Integer.parseInt(f[6]), tileSize, tileSize,
						f[2], f.length > 8 ? f[8] : null);
				layer.compiled = f[3].equals("compiled");
				Color color = Color.decode(f[4]);
				layer.addFeatureType(new FeatureType(layer.id, false, -1, layer.maxScale, layer, 0, f[2], color, color, null,
						new BasicStroke(2)));
				layers.list.add(layer);
				objects.put(layer, new ArrayList<MapDisplayObjectPolyline>());
			} else if (f[0].equals("P")) {
				// P;table;id;name;lat,lon lat,lon ...
				LayerTileLoaderMapDisplay layer = (LayerTileLoaderMapDisplay) layers.getLayerByTableName(f[1]);
				String[] points = f[4].trim().split("\\s+");
				double[] latLonZ = new double[points.length * 3];
				for (int i = 0; i < points.length; i++) {
					String[] latLon = points[i].split(",");
					latLonZ[3 * i] = Double.parseDouble(latLon[0]);
					latLonZ[3 * i + 1] = Double.parseDouble(latLon[1]);
					boundary.left = Math.min(boundary.left, latLonZ[3 * i + 1]);
					boundary.right = Math.max(boundary.right, latLonZ[3 * i + 1]);
					boundary.bottom = Math.min(boundary.bottom, latLonZ[3 * i]);
					boundary.top = Math.max(boundary.top, latLonZ[3 * i]);
				}
				objects.get(layer).add(new MapDisplayObjectPolyline(Long.parseLong(f[2]), latLonZ, layer.featureTypes.get(0),
						layer, f[3]));
			}
		}
		for (LayerTileLoader layer : layers.list)
			((LayerTileLoaderMapDisplay) layer).empty = layer.compiled && objects.get(layer).isEmpty();
		tileLoader.start();
	}

	public WgsRectangle getBoundary() {
		return boundary;
	}

	public boolean getDbIsRdf() {
		return dbIsRdf;
	}

	public boolean isRdfMapInstalled() {
		return !layers.list.isEmpty();
	}

	public TileLoader getTileLoader() {
		return tileLoader;
	}

	// the layer's tiles that cover the rectangle
	public List<Long> getTileIdsWgs(LayerTileLoaderMapDisplay layer, double left, double right, double bottom, double top) {
		long southWest = layer.getTileId(Math.max(bottom, -90), Math.max(left, -180));
		long northEast = layer.getTileId(Math.min(top, 89.999999), Math.min(right, 179.999999));
		long columns = layer.getTileColumns();
		List<Long> tileIds = new ArrayList<Long>();
		for (long row = southWest / columns; row <= northEast / columns; row++)
			for (long column = southWest % columns; column <= northEast % columns; column++)
				tileIds.add(row * columns + column);
		return tileIds;
	}

	// the loaded tiles that cover the rectangle; the others are requested (or loaded at once when waitForTiles)
	public java.util.Map<Long, List<MapObject>> getMapObjects(LayerTileLoaderMapDisplay layer, double left, double right,
			double bottom, double top, boolean waitForTiles) throws Exception {
		java.util.Map<Long, List<MapObject>> tiles = new HashMap<Long, List<MapObject>>();
		for (long tileId : getTileIdsWgs(layer, left, right, bottom, top)) {
			if (layer.requestedTiles.add(tileId)) {
				if (waitForTiles)
					load(layer, tileId);
				else
					tileLoader.queue.add(new TileRequest(layer, tileId));
			}
			List<MapObject> tile = layer.loadedTiles.get(tileId);
			if (tile != null)
				tiles.put(tileId, tile);
		}
		return tiles;
	}

	// a tile holds the layer's objects whose first point lies in it
	private void load(LayerTileLoaderMapDisplay layer, long tileId) throws Exception {
		if (!layer.compiled)
			throw new Exception("Layer " + layer.tableName + " has not been compiled");
		List<MapObject> tile = new ArrayList<MapObject>();
		for (MapDisplayObjectPolyline o : objects.get(layer))
			if (layer.getTileId(o.latLonZ[0], o.latLonZ[1]) == tileId)
				tile.add(o);
		layer.loadedTiles.put(tileId, tile);
	}

	public static class Layers {
		private final List<LayerTileLoader> list = new ArrayList<LayerTileLoader>();

		public List<LayerTileLoader> getLayers() {
			return list;
		}

		public LayerTileLoader getLayerByTableName(String tableName) {
			for (LayerTileLoader layer : list)
				if (layer.tableName.equals(tableName))
					return layer;
			return null;
		}

		public LayerTileLoaderMapDisplay[] getLayerTileLoaderMapDisplaysInDisplayOrder() {
			return list.stream().map(LayerTileLoaderMapDisplay.class::cast)
					.sorted(Comparator.comparingInt(layer -> layer.displayOrder)).toArray(LayerTileLoaderMapDisplay[]::new);
		}
	}

	private record TileRequest(LayerTileLoaderMapDisplay layer, long tileId) {
	}

	public class TileLoader extends Thread {
		private final BlockingQueue<TileRequest> queue = new LinkedBlockingQueue<TileRequest>();
		private final List<TileLoadListener> listeners = new CopyOnWriteArrayList<TileLoadListener>();

		TileLoader() {
			super("Tile loader");
			setDaemon(true);
		}

		public void registerTileLoadListener(TileLoadListener listener) {
			listeners.add(listener);
		}

		public void run() {
			for (;;) {
				TileRequest request;
				try {
					request = queue.take();
				} catch (InterruptedException e) {
					return;
				}
				try {
					load(request.layer, request.tileId);
				} catch (Exception e) {
					for (TileLoadListener listener : listeners)
						listener.notifyMapObjectsLoadFailed("Layer " + request.layer.tableName + ", tile " + request.tileId, e);
					continue;
				}
				for (TileLoadListener listener : listeners)
					listener.notifyMapObjectsLoaded(queue.isEmpty());
			}
		}
	}
}

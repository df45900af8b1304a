/*
 * Keeps the map view's display state: per-layer visibility, the scale bar settings and a 2D-map
 * on/off flag, backed by a Properties session object. The constructor restores saved
 * "rdfmapdisplay.showlayer.*" flags, falls back to a fixed list of initially visible table names
 * when no flag exists, and builds a grid feature type on a standalone carto-line layer.
 * getMapObjects collects the objects of visible layers for an enlarged window and adds tile-border
 * lines for layers whose grid is on. saveSessionState writes the flags back under the same keys,
 * and checkForUncompiledLayers warns about visible layers that still need pre-compilation.
 */
package com.velvorix.rdf_psf_lite_mapdisplay;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderCartoLine;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolyline;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Model {
	
	public int pixelHeight;
	Controller controller;
	
	/**
	 * Only read back through showMap(); nothing in this class acts on it.
	 */
	private boolean show2DMap = true;
	
	/**
	 * Created once in the constructor and given to every grid polyline built in getMapObjects.
	 */
	private FeatureType gridFeatureType;
	
	public boolean showScaleBar = true;
	
	public boolean scaleBarKilometer = true;
	
    /* Properties container to store an input map file name
     * and other application settings */
    private Properties userSessionState;
	
	Map map;
	
	// layers that are initially visible; all other layers are invisible by default
	private static String[] initiallyVisibleRdfLayers = new String[] {
			
			"RDFPL_ROAD_GEOM_FC1", // Intl Motorways
			"RDFPL_ROAD_GEOM_FC2", // Intl Roads
			"RDFPL_ROAD_GEOM_FC3", // National Roads
			"RDFPL_ROAD_GEOM_FC4", // Regional Roads
			"RDFPL_ROAD_GEOM_FC5", // Local Roads

			"RDFPL_ROAD_OVERVIEW", // Road Overview
			
			"RDFPL_CARTO_AREA_OVERVIEW", // Carto Overview Areas
			"RDFPL_CARTO_AREA_BIGGER", // Carto Bigger Areas
			"RDFPL_CARTO_AREA_BIG", // Carto Big Areas
			"RDFPL_CARTO_AREA_SMALL", // Carto Small Areas
			"RDFPL_CARTO_AREA_SMALLER", // Carto Smaller Areas
			
			"RDFPL_DISPUTED_COUNTY", // Disputed Counties
			"RDFPL_DISPUTED_CITY", // Disputed Cities
			"RDFPL_DISPUTED_BUILTUP", // Disputed Builtups
			"RDFPL_CARTO_AREA_BUILDINGS", // Builtups

			"RDFPL_CARTO_ATOLL_HAZARD", // Atoll Hazards
			"RDFPL_CARTO_ARIVER_BIGGER", // Carto Bigger Rivers
			"RDFPL_CARTO_ARIVER_BIG", // Carto Big Rivers
			"RDFPL_CARTO_ARIVER_SMALL", // Carto Small Rivers
			"RDFPL_CARTO_ARIVER_SMALLER", // Carto Smaller Rivers

			"RDFPL_POI_BIGGER", // POIs Biggest
			"RDFPL_POI_BIG", // POIs Big
			"RDFPL_POI_SMALL", // POIs Medium
			"RDFPL_POI_SMALLER", // POIs Small
			
			"RDFPL_CARTO_LINE_OVERVIEW", // Carto Overview Lines
			"RDFPL_CARTO_LINE_BIGGER", // Carto Bigger Lines
			"RDFPL_CARTO_LINE_BIG", // Carto Big Lines
			"RDFPL_CARTO_LINE_SMALL", // Carto Small Lines
			"RDFPL_CARTO_LINE_SMALLER", // Carto Smaller Lines
			"RDFPL_BUILDING",
			
			"RDFPL_CARTO_AREA_OVER_GEN",		// area over general
			"RDFPL_CARTO_LINE_OVER_GEN",		// line over general
			"RDFPL_CITY_POI_BIG", 			// big city. 
			"RDFPL_CITY_POI_BIGGER",
			"RDFPL_CITY_POI_SMALL",
			"RDFPL_CITY_POI_SMALLER",
			"RDFPL_POINT_ADDRESS",
			
	};
	
	/**********************************************************************
	 * Constructor
	 * @throws Exception
	 ---------------------------------------------------------------------*/
	public Model(Controller controller, Properties userSessionState, Map map) throws Exception {
		
		this.controller = controller;
		this.userSessionState = userSessionState;
		
		this.map = map;
		
		// set all layers visible that have the visible flag saved in the user session
		// if no flag was saved for a layer, just let it set its default visibility
		for (LayerTileLoader ptrCurrLayer : map.layers.getLayers()) {
			
			String strLayerName = ptrCurrLayer.tableName;
			
            // check if layer was visible in previous user session
            String strEnabledByUser = userSessionState.getProperty("rdfmapdisplay.showlayer." + strLayerName);
            // Only a missing key consults the initial list; a saved value other than "true" leaves
            // the loader's own visibility untouched.
            if (strEnabledByUser != null && strEnabledByUser.equals("true")) {

                ((LayerTileLoaderMapDisplay) ptrCurrLayer).visible = true;
                
            } else if (strEnabledByUser == null && ptrCurrLayer instanceof LayerTileLoaderMapDisplay) {
            	// layer not yet initialized -> set as visible if listed as initially visible
        		for (String layerName : initiallyVisibleRdfLayers)
        			if (strLayerName.equals(layerName)) {
                        ((LayerTileLoaderMapDisplay) ptrCurrLayer).visible = true;
                        // Stops at the first matching name, since a layer only needs to be
                        // switched on once.
                        break;
        			}            	
            }
			
		}
		
		// With no saved key the field keeps its default of true; parseBoolean yields false for
		// anything except "true" in any letter case.
		String km = userSessionState.getProperty("rdfmapdisplay.scalebarkilometer");
		if (km != null)
			scaleBarKilometer = Boolean.parseBoolean(km);
		
		// The dummy layer is never added to map.layers; it only owns gridFeatureType, which is
		// registered on it below.
		LayerTileLoaderMapDisplay dummyGridLayer = new LayerTileLoaderCartoLine();
		dummyGridLayer.init(map, null, -1, -1, -1, -1, -1, null, null);
		gridFeatureType = new FeatureType(-1, false, -1, -1, dummyGridLayer, -1, "Grid", Color.BLACK, Color.BLACK, null, new BasicStroke(1));		
		dummyGridLayer.addFeatureType(gridFeatureType);
	}
	
	/*********************************************************************
	 * Set layer visibilities back to default.
	 * @throws Exception 
	 --------------------------------------------------------------------*/
	protected void resetLayerVisibility() throws Exception
	{
		LayerTileLoaderMapDisplay layer;
		// A layer's default is visible only if its table name is in the initial list and it is
		// compiled and not empty; every other display layer defaults to hidden.
		for (LayerTileLoader l : map.layers.getLayers()) {
			if (l instanceof LayerTileLoaderMapDisplay) {
				layer = (LayerTileLoaderMapDisplay) l;
				boolean isDefault = false;
				for (int i = 0; !isDefault && i < initiallyVisibleRdfLayers.length; i++) {
					// A list entry counts only if the map actually has a layer with that table
					// name and that name equals the current layer's.
					LayerTileLoader defLayer = map.layers.getLayerByTableName(initiallyVisibleRdfLayers[i]);
					isDefault |= defLayer != null && defLayer.tableName.equals(layer.tableName);
				}
				// Unlike the constructor, a reset also requires compiled, non-empty data before a
				// listed layer becomes visible.
				isDefault &= (layer.compiled && !layer.empty);
				
				// The controller is told only about layers whose flag actually changes, so
				// unchanged layers cause no extra calls.
				if (layer.visible != isDefault) {
					layer.visible = isDefault;
					this.controller.setLayerVisibility(layer, isDefault);
				}
			}
		}			
	}
	

	public List<List<MapObject>> getMapObjects(WgsRectangle worldWindow) throws Exception {
		
		List<List<MapObject>> mapObjects = new ArrayList<List<MapObject>> ();
		
		double left = worldWindow.left;
		double right = worldWindow.right;
		double bottom = worldWindow.bottom;
		double top = worldWindow.top;
		
	    // extend the displayed map area by a surrounding that cannot be seen
	    double addx = (right - left) / 2;
	    double addy = (top - bottom) / 2;
	    left -= addx;
	    right += addx;
	    bottom -= addy;
	    top += addy;
	    
		
		
		// Lists are appended in display order, so the result keeps that order from layer to layer.
		for (LayerTileLoaderMapDisplay layer : this.map.layers.getLayerTileLoaderMapDisplaysInDisplayOrder()) {
			
		    // skip invisible layers
		    if (!layer.visible || !this.controller.isLayerVisible(layer))
		    	continue;
		    
		    // Each tile's object list becomes its own inner list of the result.
		    for (List<MapObject> tile : map.getMapObjects(layer, left, right, bottom, top, false).values())
		    	mapObjects.add(tile);
		    
		    if (layer.gridVisible) {
		    	
			    List<Long> tileIds = this.map.getTileIdsWgs(layer, left, right, bottom, top);
			    
			    for (long tileId : tileIds) {
			    
			    	List<MapObject> tile = new ArrayList<MapObject> ();
			    	
			    	// Two points, each stored as latitude, longitude and height in that order.
			    	double [] latLonZ = new double[2 * 3];
			    	
			        // First line: the tile's southern edge, from its south-west corner eastward by
			        // one tile width.
			        latLonZ[0] = layer.getTileBorderSouth(tileId);
			    	latLonZ[1] = layer.getTileBorderWest(tileId);
			    	latLonZ[2] = 0;
			    	latLonZ[3] = layer.getTileBorderSouth(tileId);
			    	latLonZ[4] = layer.getTileBorderWest(tileId) + layer.getTileSizeX();                
			    	latLonZ[5] = 0;
			    	
			    	// The id is -1 and the name is table name plus tile id, e.g.
			    	// "RDFPL_POI_BIG.42".
			    	tile.add(new MapDisplayObjectPolyline(-1L, latLonZ, gridFeatureType, layer, layer.tableName + "." + tileId));
			    	
			    	// A fresh array keeps the one handed to the first polyline from being
			    	// overwritten.
			    	latLonZ = new double[2 * 3];
			    	
			        // Second line: the western edge, from the same corner northward by one tile
			        // height; each tile only gets its south and west edges.
			        latLonZ[0] = layer.getTileBorderSouth(tileId);
			    	latLonZ[1] = layer.getTileBorderWest(tileId);
			    	latLonZ[2] = 0;
			    	latLonZ[3] = layer.getTileBorderSouth(tileId) + layer.getTileSizeY();
			    	latLonZ[4] = layer.getTileBorderWest(tileId);                
			    	latLonZ[5] = 0;
			    	
			    	tile.add(new MapDisplayObjectPolyline(-1L, latLonZ, gridFeatureType, layer, layer.tableName + "." + tileId));
			    	
			    	// A tile's two grid lines form one inner list, after that layer's map objects.
			    	mapObjects.add(tile);
			    }
			}
		}
		return mapObjects;
	}
	
	/*******************************************************************
	 * Show/hide the map
	 */
	public void show2DMap(boolean on) {
		this.show2DMap = on;
	}

	public boolean showMap() {
		return this.show2DMap;
	}
	
	/*******************************************************************
	 * Save session state
	 */
	public void saveSessionState() {
		
		// Written under the same key the constructor reads, so the unit choice survives a restart.
		userSessionState.setProperty("rdfmapdisplay.scalebarkilometer", Boolean.toString(scaleBarKilometer));
		
		// The view is stored as four separate doubles taken from the map component's current
		// context.
		WgsRectangle view = controller.getMainComponent().getMapComponent().getCurrentMDContext().getCurrentMapViewRect();
		userSessionState.setProperty("rdfmapdisplay.currentview.left", Double.toString(view.left));
		userSessionState.setProperty("rdfmapdisplay.currentview.right", Double.toString(view.right));
		userSessionState.setProperty("rdfmapdisplay.currentview.bottom", Double.toString(view.bottom));
		userSessionState.setProperty("rdfmapdisplay.currentview.top", Double.toString(view.top));
		
		for (LayerTileLoader ptrCurrLayer : this.map.layers.getLayers()) {
            // get current layer table name
            String strCurrLayerTableName = ptrCurrLayer.tableName;

            // Both true and false are written, so on the next start a saved false stops the
            // fallback to the initial list.
            if (ptrCurrLayer instanceof LayerTileLoaderMapDisplay)
                userSessionState.setProperty("rdfmapdisplay.showlayer." + strCurrLayerTableName,
                                             String.valueOf(((LayerTileLoaderMapDisplay) ptrCurrLayer).visible));		
		}
	}	
	
	public void setLayerVisibleFrom(LayerTileLoaderMapDisplay layer, int scale) {
		// Only the layer's maxScale changes; the redraw applies it at once.
		layer.maxScale = scale;
		controller.redraw();
	}
	
	/**
	 * Check for missing/outdated pre-compilations (=level 1)
	 * @throws Exception
	 */
	public void checkForUncompiledLayers() throws Exception
	{
		StringBuffer uncompiledLayers = new StringBuffer();
		int numMissing = 0;
		for (LayerTileLoader l : this.map.layers.getLayers()) {
			// Counts visible, uncompiled display layers, skipping those whose description mentions
			// building footprints or point addresses in any letter case.
			if (	!l.compiled &&
					!l.descr.toUpperCase().contains("BUILDING FOOTPRINT") &&
					!l.descr.toUpperCase().contains("POINT ADDRESSES") &&
					l instanceof LayerTileLoaderMapDisplay && ((LayerTileLoaderMapDisplay) l).visible) {
				// A layer that needs a file root directory is only counted when that directory is
				// set and not empty.
				if (!l.needsFileRootDir() || (l.getFileRootDir() != null && !l.getFileRootDir().isEmpty())) {
					// Up to ten names are listed, separated by newlines; the eleventh adds "..."
					// once and counting goes on, e.g. 13 missing gives ten names, "..." and later
					// "(13 layers uncompiled)".
					if (numMissing < 10)
						uncompiledLayers.append((numMissing == 0 ? "" : "\n") + l.descr);
					else if (numMissing == 10)
						uncompiledLayers.append("\n...");
					numMissing++;					
				}
			}
		}
		
		// Nothing is shown unless a name was listed and the main component reports the RDF map as
		// installed.
		if (uncompiledLayers.length() > 0 && controller.getMainComponent().map.isRdfMapInstalled()) {
			if (numMissing >= 10)
				uncompiledLayers.append("\n(" + numMissing + " layers uncompiled)");
			String strMessage = null;
			// Only the map kind named in the message depends on whether the database is RDF.
			if (controller.getMainComponent().map.getDbIsRdf()) {
				strMessage = "Please pre-compile to view the RDF map\n";
			} else {
				strMessage = "Please pre-compile to view the LDM map\n";
			}
				
			strMessage = "Warning: Following layers have not been pre-compiled.\n" + 
							strMessage +
							"(Compiler Plugin -> Start compilation)\n\n" +
							uncompiledLayers.toString();
			// The same text goes to the log and to an information box.
			controller.logger.warn(strMessage);	
			controller.mainComponent.showInfoMessageBox(strMessage);
		}
	}
}

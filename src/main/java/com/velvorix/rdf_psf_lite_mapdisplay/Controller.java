/*
 * Plugs the map display into the viewer host and routes its settings. init1 stores the plugin name
 * and the session properties. init2, which needs the "DB Browser" plugin, then builds the Model,
 * the MapRenderer and the ConfigPanel, sets the starting view and registers for tile-load
 * callbacks, so init1 must run first. The config panel calls the package-private setters, which
 * mostly change a flag in the renderer or the current MDContext and then repaint the map
 * component. Layer visibility changes also go out to observers as
 * RdfDisplayShowCkbxSelectionChanged events.
 */
package com.velvorix.rdf_psf_lite_mapdisplay;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.TileLoadListener;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.Font;
import java.awt.Point;
import java.util.Observable;
import java.util.Properties;

import javax.swing.JCheckBox;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Controller extends Observable implements Plugin, TileLoadListener
{
	public  static final Font DEFAULT_FONT =  new Font("Arial Unicode MS", Font.PLAIN, 10);
	RDFViewerComponent mainComponent;
	public Model model;
	private ConfigPanel configPanel;
	private MapRenderer renderer;
	com.velvorix.database_browser.Controller dbBrowserPlugin;
	private String name;
	private Properties userSessionState;
	/**
	 * Set by the first tile load failure, so the error dialog appears once and later failures are
	 * only logged.
	 */
	private boolean tileLoadFailedDisplayed = false;
	public Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * When true and the loader reports an empty request queue, notifyMapObjectsLoaded repaints at
	 * once instead of using the throttled repaint.
	 */
	public boolean redisplayIfTileLoadRequestQueueEmpty = true;
	
	
	// =====================
	//       Plug-in control
	// =====================

    public void init1(String name, Element config, Properties userSessionState) throws Exception
    {
    	this.name=name;
    	this.userSessionState=userSessionState;
    	logger.setLevel(Level.ALL);
    }
    
    public void init2(RDFViewerComponent mainComponent) throws Exception
    {
    	this.mainComponent = mainComponent;
    	// The host plugin found under this name is cast to the database browser controller. A null
    	// result aborts init2 before any model, renderer or panel exists, so shutdown then skips
    	// saving.
    	this.dbBrowserPlugin = (com.velvorix.database_browser.Controller)mainComponent.getPluginByName("DB Browser");
    	if (dbBrowserPlugin == null) 
    		throw new Exception ("RDF Map Display plugin requires 'DB Browser' plugin");
    	// Reads the session properties stored by init1; the same properties are read again in
    	// setInitialMapBoundary.
    	model = new Model(this, this.userSessionState, mainComponent.map);
    	renderer = new MapRenderer(mainComponent, model);
    	configPanel = new ConfigPanel(this, name);
		mainComponent.pluginWindowRegister(configPanel, "RDF Content");
    	mainComponent.pluginWindowShow(name);

    	// if we have a visible 3d landmarks layer, enable the 3d landmark render setting
		for (LayerTileLoader l : getMainComponent().map.layers.getLayers()) {
			// This loop only ever sets the flag to true; a context whose flag is already true
			// keeps it even when no matching layer is visible.
			if (l instanceof LayerTileLoaderMapDisplay && ((LayerTileLoaderMapDisplay)l).visible && l.tableName.startsWith("RDFPL_LANDMARK")) {
				getMainComponent().getMapComponent().getCurrentMDContext().renderSettings.threeDlandmarkLayersEnabled = true;
			}
		}

		// set initial view
        setInitialMapBoundary();
        jumpToThisCoordinate();
        redraw();
        
        // warn if uncompiled layers
        model.checkForUncompiledLayers();
        
        // register ourself as tile load listener
        mainComponent.map.getTileLoader().registerTileLoadListener(this);
    }
    
    /**
     * Delegates to the layer with the context's current meters-per-pixel, so a visible layer can
     * still be hidden outside its scale range.
     */
    public boolean isLayerVisible(LayerTileLoaderMapDisplay layer)
    {
    	// also considers scale
    	return layer.visible(this.mainComponent.getMapComponent().getCurrentMDContext().getScaleYMeterPerPixel());
    }
    
    /**
     * Turning a layer on fails with an exception if it is uncompiled or empty, while turning it
     * off is always allowed. An unchanged state returns early, with no table update, observer
     * event or repaint.
     */
    public void setLayerVisibility(LayerTileLoaderMapDisplay layer, boolean on) throws Exception
    {
    	if (!layer.compiled && on) throw new Exception ("Layer " + layer.descr + " has not been compiled");
    	if (layer.empty && on) throw new Exception ("Layer " + layer.descr + " is empty");
    	if (layer.visible == on) return;
    	layer.visible = on;

    	String strCheckForThisLayer;
		// The landmark table prefix depends on the database type. A matching layer switches the 3D
		// landmark setting to the same state as the layer.
		if (mainComponent.map.getDbIsRdf()) strCheckForThisLayer = "RDFPL_LANDMARK";
		else strCheckForThisLayer =  "LDMPL_LANDMARK";


		if (layer.tableName.startsWith(strCheckForThisLayer))
	   		this.getMainComponent().getMapComponent().getCurrentMDContext().renderSettings.threeDlandmarkLayersEnabled = on;
    	// update check box in layer table
    	for (int i=0; i<configPanel.getLayersTable().getRowCount(); i++)
    	{
    		String rowDescr = configPanel.getLayersTable().getValueAt(i, 0).toString();
    		// Rows are matched by the description in column 0, and column 2 holds the check box.
    		// Only a row whose box differs is written, and the loop stops at the first such row.
    		if (layer.descr.equals(rowDescr) && ((Boolean)configPanel.getLayersTable().getValueAt(i, 2)).booleanValue()!=on)
    		{
    			configPanel.getLayersTable().setValueAt(on, i, 2);
    			break;
    		}
    	}
    	// update all other check boxes
    	RdfDisplayShowCkbxSelectionChanged arg = new RdfDisplayShowCkbxSelectionChanged(layer,on); 
        // setChanged must come first or Observable.notifyObservers delivers nothing; clearChanged
        // resets the flag afterwards.
        setChanged();
        notifyObservers(arg);
        clearChanged();
    	redraw();
    }
    
    void setLayerGridVisibility (LayerTileLoaderMapDisplay layer, boolean on)
    {
    	layer.gridVisible = on;
        redraw();
    }
    
    void setLayerAnyScaleVisibility (LayerTileLoaderMapDisplay layer, boolean on)
    {
    	layer.visibleAtAnyScale = on;
        redraw();
    }
    
    void redraw()
    {
    	this.mainComponent.getMapComponent().repaint();
    }

    public void setFillAreas(boolean on)
    {
    	// Null checks here let this run before init2 has created the renderer or the panel; the
    	// other setters assume both exist.
    	if (renderer!=null)
    		this.renderer.setFillAreas(on);
    	if (this.configPanel!=null && this.configPanel.fillAreasChkBox!=null)
    	{
    		this.configPanel.fillAreasChkBox.setSelected(on);
    	}
    }
    
    boolean getExtrudeBuildings()
    {
    	return renderer.getExtrudeBuildings();
    }
    
    void setExtrudeBuildings(boolean on)
    {
    	this.renderer.setExtrudeBuildings(on);
    	// The panel check box is updated after the renderer, so a setter called from code and not
    	// from the box still keeps the box in step.
    	configPanel.extrudeBuildingsChkBox.setSelected(on);
    }
    
    void setAreaBoundaries(boolean on)
    {
    	this.renderer.setAreaBoundaries(on);
    	configPanel.areaBoundariesChkBox.setSelected(on);
    }
    
    boolean getAreaBoundaries()
    {
    	return renderer.getAreaBoundaries();
    }
    
    void setDrawNames(boolean on)
    {
       	this.mainComponent.getMapComponent().setDrawText(on);
    }
    
    void setDrawAreas(boolean on)
    {
    	this.renderer.setDrawAreas(on);
    }
    
    void setDrawLines(boolean on)
    {
    	this.renderer.setDrawLines(on);
    }

    void setDrawPois(boolean on)
    {
    	this.renderer.setDrawPois(on);
    }

    void setTextures(boolean on)
    {
    	this.renderer.setTextures(on);
    }
    
    boolean getTextures()
    {
    	return this.renderer.getTextures();
    }
    
    void setDrawMeshNames(boolean on)
    {
    	this.renderer.setDrawMeshNames(on);
    }
    
    boolean getDrawMeshNames()
    {
    	return this.renderer.getDrawMeshNames();
    }
        
    public void shutdown()
    {
    	// The model exists only if init2 got past the DB Browser check.
    	if (model!=null) 
    		model.saveSessionState();
    }
    
    RDFViewerComponent getMainComponent()
    {
    	return mainComponent;
    }
    
    void showMessageBox(String text, Throwable e)
    {
    	this.mainComponent.showErrorMessageBox(text, e);
    }
    
    
	// ======================
	//       Accessors
	// ======================

    void show2DMap(boolean on)
    {
        model.show2DMap(on);
        redraw();
    }

    void setScaleBar(boolean on)
    {
        model.showScaleBar = on;
        redraw();
    }

    void setScaleBarKilometer(boolean on)
    {
    	model.scaleBarKilometer = on;
    	redraw();
    }
    
    boolean getScaleBarKilometer()
    {
    	return model.scaleBarKilometer;
    }

    void setLayerVisibleFrom(LayerTileLoaderMapDisplay layer, int scale)
    {
    	model.setLayerVisibleFrom(layer, scale);
    }
    
    public void addDisplayOptionCheckBox(JCheckBox checkBox)
    {
    	configPanel.addDisplayOptionCheckBox(checkBox);
    }
    
    
    	// ==========================
    	//     Initial map boundary
    	// ==========================
    
    private void setInitialMapBoundary() throws Exception
    {
        // Starts from the whole world in degrees: longitude -180..180 and latitude -90..90.
        double dInitialLeft = -180, dInitialRight = 180, dInitialBottom = -90, dInitialTop = 90;
        // get view from previous run
        String strLeft = this.userSessionState.getProperty("rdfmapdisplay.currentview.left");
        String strRight = this.userSessionState.getProperty("rdfmapdisplay.currentview.right");
        String strBottom = this.userSessionState.getProperty("rdfmapdisplay.currentview.bottom");
        String strTop = this.userSessionState.getProperty("rdfmapdisplay.currentview.top");
        if (strLeft!=null && strRight!=null && strBottom!=null && strTop!=null)
        {
        	dInitialLeft = Double.parseDouble(strLeft);
        	dInitialRight = Double.parseDouble(strRight);
        	dInitialBottom = Double.parseDouble(strBottom);
        	dInitialTop = Double.parseDouble(strTop);
        }
        else
        {
        	// Without a stored view only the left edge becomes -1 and the rest keep world limits.
        	// The view test below can then pass only if the database reaches longitude 180 and
        	// spans latitudes -90..90.
        	dInitialLeft = -1; // no stored view
        }
        // Each edge falls back to its world limit when it is out of range or the pair is inverted.
        // For example, stored left 10 and right 5 make left -180 because 10>=5; right then sees
        // -180<5 and stays 5.
        if (dInitialLeft<-180 || dInitialLeft>=dInitialRight) dInitialLeft = -180;
        if (dInitialRight>180 || dInitialLeft>=dInitialRight) dInitialRight = 180;
        if (dInitialBottom<-90 || dInitialBottom>=dInitialTop) dInitialBottom = -90;
        if (dInitialTop>90 || dInitialBottom>=dInitialTop) dInitialTop = 90;
        // get DB boundary
        double dMinX = mainComponent.map.getBoundary().left;
        double dMaxX = mainComponent.map.getBoundary().right;
        double dMinY = mainComponent.map.getBoundary().bottom;
        double dMaxY = mainComponent.map.getBoundary().top;
        // extend for panning
        double dWidth = dMaxX-dMinX;
        // The extent is floored at one degree so a tiny or single-point database still gets a
        // panning margin.
        if (dWidth<1) dWidth = 1;
        double dHeight = dMaxY-dMinY;
        if (dHeight<1) dHeight = 1;
        // Half the extent is added on each side: a database spanning longitudes 10..20 gets a
        // boundary of 5..25, then the same clamping as above.
        double dMapboundaryLeft = dMinX-(dWidth)/2.0;
        double dMapboundaryRight = dMaxX+(dWidth)/2.0;
        double dMapboundaryBottom = dMinY-(dHeight)/2.0;
        double dMapboundaryUp = dMaxY+(dHeight)/2.0;
        if (dMapboundaryLeft<-180 || dMapboundaryLeft>=dMapboundaryRight) dMapboundaryLeft = -180;
        if (dMapboundaryRight>180 || dMapboundaryLeft>=dMapboundaryRight) dMapboundaryRight = 180;
        if (dMapboundaryBottom<-90 || dMapboundaryBottom>=dMapboundaryUp) dMapboundaryBottom = -90;
        if (dMapboundaryUp>90 || dMapboundaryBottom>=dMapboundaryUp) dMapboundaryUp = 90;
        // apply map boundary
        this.mainComponent.getMapComponent().setMapBoundary(dMapboundaryLeft, dMapboundaryRight, dMapboundaryBottom, dMapboundaryUp);
    	// apply initial view
        boolean viewInsideMap = dInitialLeft >= dMinX &&
                				dInitialRight <= dMaxX &&
                				dInitialBottom >= dMinY &&
                				dInitialTop <= dMaxY;
        // The stored view is reused only if it lies inside the database bounds, not the padded
        // boundary, and the map is the same as in the previous session. Otherwise the full
        // database extent is shown.
        if (viewInsideMap && this.model.map.currentMapSameAsPrevious)
        {
            this.mainComponent.getMapComponent().setMapRectangle(dInitialLeft, dInitialRight, dInitialBottom, dInitialTop);
        }
        else
        {
            this.mainComponent.getMapComponent().setMapRectangle(dMinX, dMaxX, dMinY, dMaxY);
        }
    }
    
    
    	// ===========================
    	//      jump to coordinate
    	// ===========================

    
    private void jumpToThisCoordinate()
    {
        String strPos = mainComponent.getCmdlineParaShowThisPosition();
        // With a missing or empty command-line position the current view stays.
        if (strPos==null || strPos.length()==0) return;
    	try
		{
			// Errors from centerMap are logged and shown in a dialog but not rethrown, so init2
			// carries on.
			mainComponent.getMapComponent().centerMap(strPos);
		}
		catch (Exception e)
		{
			String msg = "Error switching map view";
			Logger.getLogger(this.getClass()).error(msg, e);
			mainComponent.showErrorMessageBox(msg, e);
		}
    }
    
 
    // ==============================
    //       Config: General
    // ==============================
    
	void setShading (boolean on)
	{
		mainComponent.getMapComponent().getCurrentMDContext().setShading(on);
		mainComponent.getMapComponent().repaint();
	}
	
	boolean getShading ()
	{
		return mainComponent.getMapComponent().getCurrentMDContext().getShading();
	}
	
	void setBackFaceCulling (boolean on)
	{
		mainComponent.getMapComponent().getCurrentMDContext().setBackFaceCulling(on);
		mainComponent.getMapComponent().repaint();
	}
	
	boolean getBackFaceCulling ()
	{
		return mainComponent.getMapComponent().getCurrentMDContext().getBackFaceCulling();
	}
	
	public void undockWindowAndHighlightLayers (LayerTileLoaderMapDisplay[] highlightLayers) throws Exception
	{
		ConfigPanelLayersTable t = configPanel.getLayersTable();
		int firstHighlightedRow=-1;
		// set highlighted rows
		for (int i=0; i<t.getRowCount(); i++)
		{
			String descr = t.getValueAt(i, 0).toString();
			// Each row's flag is reset and then set again if any given layer has that description.
			// The first matching row is kept for scrolling.
			t.highlightedLayerTableRows[i] = false;
			for (LayerTileLoader layer: highlightLayers)
				if (layer.descr.equals(descr))
				{
					t.highlightedLayerTableRows[i] = true;
					if (firstHighlightedRow==-1) firstHighlightedRow=i;
					break;
				}
		}
		// Makes the table repaint its rows so the new highlight flags show.
		t.tableModel.fireTableDataChanged();
		// scroll to highlighted rows
		int viewPortPixelY = t.getHeight()*firstHighlightedRow/t.getRowCount();
		configPanel.tableScrollPane.getViewport().setViewPosition(new Point(0,viewPortPixelY));
		// undock
		this.mainComponent.pluginWindowShowUndocked(name);
	}

	public void notifyMapObjectsLoaded(boolean tileLoadRequestQueueEmpty)
	{
		// A full repaint happens only when the queue is empty and the flag allows it. Every other
		// call goes through the throttled repaint.
		if (tileLoadRequestQueueEmpty && redisplayIfTileLoadRequestQueueEmpty)
			this.mainComponent.getMapComponent().repaint();
		else
			this.mainComponent.getMapComponent().repaintButNotTooFrequently(10);
	}
	
	public void notifyMapObjectsLoadFailed(String errorTxt, Throwable e) 
	{
		logger.error(errorTxt, e);
		// Each failure is logged; only the first one also opens the dialog.
		if (!tileLoadFailedDisplayed)
		{
			showMessageBox("Map not (completely) compiled: " + errorTxt + "\nFurther tile load errors will only be reported on the console", e);
			tileLoadFailedDisplayed=true;
		}
	}

	void setNameDensity(boolean moreDense)
	{
		MDContext context = this.mainComponent.getMapComponent().getCurrentMDContext();
		// The text grid is halved for denser names or doubled for sparser ones: 60x40 becomes
		// 30x20 or 120x80. Math.round(0.5) is 1, so halving stops at 1.
		int dx = (int)Math.round(context.getTextGridSizeX()*(moreDense?0.5:2.0));
		int dy = (int)Math.round(context.getTextGridSizeY()*(moreDense?0.5:2.0));
		context.setTextGridSize(dx, dy);
		redraw();
	}

	void setAggregatePixel(double pixel)
	{
		this.mainComponent.getMapComponent().getCurrentMDContext().setAggregatePixel(pixel);
		redraw();
	}

	double getAggregatePixel()
	{
		// Reads the context field directly, while the setter goes through setAggregatePixel.
		return this.mainComponent.getMapComponent().getCurrentMDContext().aggregatePixel;
	}

}

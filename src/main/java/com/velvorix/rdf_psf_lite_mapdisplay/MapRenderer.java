/*
 * Draws the display's map content as a workflow element of the viewer's map component. The
 * constructor registers the object with the component, which then passes an MDContext to each
 * render call. render draws the model's object tiles for the visible rectangle, then overlays the
 * scale bar, the marked-position icon and the drag rectangle. The setters write flags into the
 * render settings of the component's current MDContext and repaint, so each change takes effect on
 * the next render.
 */
package com.velvorix.rdf_psf_lite_mapdisplay;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;

public class MapRenderer implements MDWorkflowElement
{
	/**
	 * Blue with alpha 100 of 255, so the drag outline stays see-through over the map.
	 */
	private static final Color DRAGGING_LINE_COLOR = new Color(0,0,255,100);
	private static final Stroke DRAGGING_STROKE = new BasicStroke(3f);


	private MapComponent mapComponent;
	private Model model;

	
	public MapRenderer(RDFViewerComponent mainComponent, Model model)
	{
		this.mapComponent = mainComponent.getMapComponent();
		this.model = model;
		// Registration happens in the constructor, so building the renderer is enough to hook it
		// into painting.
		this.mapComponent.addWorkflowElement(this, 0);
	}

	
	public void render(MDContext context) throws Exception 
	{
		// The 3D mode is copied before the showMap check, so it is set even when the map is hidden
		// and nothing else is drawn.
		context.renderSettings.mode3D = mapComponent.getDisplayMode3D();
		if (!this.model.showMap())
			return;
		// get map object tiles concerned with current map viewport
		WgsRectangle currentWorldRect = context.getCurrentMapViewRect();
		// Objects come grouped by tile. Each one is cast to MapDisplayObject, so a tile holding
		// any other MapObject type throws ClassCastException.
		List<List<MapObject>> objTiles = model.getMapObjects(currentWorldRect);
		// iterate through all objects to be displayed
		for (List<MapObject> objTile: objTiles)
			for (MapObject o:objTile)
			{
				MapDisplayObject mo = (MapDisplayObject)o;
				// render object
				mo.render(context);
				// add also to "clickable objects" list that will be used when user clicks on the map
				if (mo.getClickListener()!=null)
					context.addClickableMapDisplayObject(mo);
			}						
        // draw a scale bar
		if (this.model.showScaleBar)
			context.drawScale(this.model.scaleBarKilometer);
		
        // draw marked position
        if (mapComponent.showMarkedPosition)
        {
        	// The location array is ordered latitude, longitude, height. The icon is anchored at
        	// its centre by passing half its width and height.
        	double[] markedLocation = new double[3];
        	markedLocation[0] = mapComponent.markedPositionLat;
        	markedLocation[1] = mapComponent.markedPositionLon;
        	markedLocation[2] = 3.0;
        	context.renderImageNonScalable(markedLocation, mapComponent.markedLocationIcon,
        			mapComponent.markedLocationIcon.getWidth()/2,mapComponent.markedLocationIcon.getHeight()/2, 2200);
        }

        // check whether display dragging square
        if (mapComponent.draggingRectLonMin!=Integer.MAX_VALUE)
        {
        	// Five latitude, longitude, zero triples, with the last repeating the first, so the
        	// polyline closes the rectangle.
        	double[] pl = {
        			mapComponent.draggingRectLatMin, mapComponent.draggingRectLonMin, 0,
        			mapComponent.draggingRectLatMin, mapComponent.draggingRectLonMax, 0,
        			mapComponent.draggingRectLatMax, mapComponent.draggingRectLonMax, 0,
        			mapComponent.draggingRectLatMax, mapComponent.draggingRectLonMin, 0,
        			mapComponent.draggingRectLatMin, mapComponent.draggingRectLonMin, 0
        	};
        	context.renderPolyLine(pl, DRAGGING_LINE_COLOR, null, DRAGGING_STROKE, 
        			null, 2200, false, 1d);
        }
	}
	
    public void setFillAreas(boolean on)
    {
    	// The setters below change the shared context's render settings, not a copy, so anything
    	// else reading them sees the change too.
    	mapComponent.getCurrentMDContext().renderSettings.fillAreas = on;
    	redraw();
    }

    public void setExtrudeBuildings(boolean on)
    {
    	mapComponent.getCurrentMDContext().renderSettings.extrudeBuildings = on;
    	redraw();
    }

    public boolean getExtrudeBuildings()
    {
    	return mapComponent.getCurrentMDContext().renderSettings.extrudeBuildings;
    }
    
    public void setDrawAreas(boolean on)
    {
    	mapComponent.getCurrentMDContext().renderSettings.drawAreas = on;
    	redraw();
    }
    
    public void setAreaBoundaries(boolean on)
    {
    	mapComponent.getCurrentMDContext().renderSettings.areaBoundaries = on;
    	redraw();
    }

    public boolean getAreaBoundaries()
    {
    	return mapComponent.getCurrentMDContext().renderSettings.areaBoundaries;
    }
    
    public void setDrawLines(boolean on)
    {
    	mapComponent.getCurrentMDContext().renderSettings.drawLines = on;
    	redraw();
    }

    public void setDrawPois(boolean on)
    {
    	mapComponent.getCurrentMDContext().renderSettings.drawPois = on;
    	redraw();
    }

    public void setTextures(boolean on)
    {
    	mapComponent.getCurrentMDContext().renderSettings.drawTextures = on;
    	redraw();
    }
    
    public boolean getTextures()
    {
    	return mapComponent.getCurrentMDContext().renderSettings.drawTextures;
    }

    public void setDrawMeshNames(boolean on)
    {
    	mapComponent.getCurrentMDContext().renderSettings.drawMeshNames = on;
    	redraw();
    }
    
    public boolean getDrawMeshNames()
    {
    	return mapComponent.getCurrentMDContext().renderSettings.drawMeshNames;
    }
    
    private void redraw()
    {
    	mapComponent.repaint();
    }

}

// Stand-in for the renderer's drawing context: a plain 2D renderer that draws on the map component's Graphics2D,
// lat/lon mapped linearly onto the component, with the render settings the plug-in sets.
package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MDContext {
	public static class RenderSettings {
		public boolean threeDlandmarkLayersEnabled, mode3D, drawTextures, drawMeshNames;
		public boolean fillAreas = true, extrudeBuildings = true, drawAreas = true, areaBoundaries = true, drawLines = true,
				drawPois = true;
	}

	public final RenderSettings renderSettings = new RenderSettings();
	public double aggregatePixel = 1;
	public boolean drawText = true;
	private boolean shading, backFaceCulling;
	private int textGridSizeX = 120, textGridSizeY = 40;
	private WgsRectangle view = new WgsRectangle(-180, 180, -90, 90);
	private Graphics2D g;
	private int width = 800, height = 600;
	private final List<MapDisplayObject> clickableObjects = new ArrayList<MapDisplayObject>();
	private final Set<Point> textCells = new HashSet<Point>();

	// called by the map component before each paint
	public void beginPaint(Graphics2D g, int width, int height) {
		this.g = g;
		this.width = width;
		this.height = height;
		clickableObjects.clear();
		textCells.clear();
	}

	public void setView(WgsRectangle view) {
		this.view = view;
	}

	public WgsRectangle getCurrentMapViewRect() {
		return view;
	}

	public double getScaleYMeterPerPixel() {
		return (view.top - view.bottom) * 111320 / height;
	}

	private Point toPixel(double lat, double lon) {
		return new Point((int) Math.round((lon - view.left) / (view.right - view.left) * width),
				(int) Math.round((view.top - lat) / (view.top - view.bottom) * height));
	}

	// points closer than aggregatePixel to the last drawn one are skipped; z is not used in 2D
	public void renderPolyLine(double[] latLonZ, Color color, Color borderColor, Stroke stroke, Stroke borderStroke, int z,
			boolean closed, double opacity) {
		Path2D path = new Path2D.Double();
		Point last = null;
		for (int i = 0; i < latLonZ.length; i += 3) {
			Point p = toPixel(latLonZ[i], latLonZ[i + 1]);
			if (last == null)
				path.moveTo(p.x, p.y);
			else if (p.distance(last) >= aggregatePixel)
				path.lineTo(p.x, p.y);
			else
				continue;
			last = p;
		}
		if (closed)
			path.closePath();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) opacity));
		if (borderColor != null && borderStroke != null) {
			g2.setColor(borderColor);
			g2.setStroke(borderStroke);
			g2.draw(path);
		}
		g2.setColor(color);
		g2.setStroke(stroke);
		g2.draw(path);
		g2.dispose();
	}

	// at most one label per cell of the text grid
	public void renderText(double lat, double lon, String text) {
		Point p = toPixel(lat, lon);
		if (!drawText || text == null || !textCells.add(new Point(p.x / textGridSizeX, p.y / textGridSizeY)))
			return;
		g.setColor(Color.DARK_GRAY);
		g.drawString(text, p.x, p.y);
	}

	public void renderImageNonScalable(double[] latLonZ, BufferedImage image, int anchorX, int anchorY, int z) {
		Point p = toPixel(latLonZ[0], latLonZ[1]);
		g.drawImage(image, p.x - anchorX, p.y - anchorY, null);
	}

	// a bar of a power of ten kilometres or miles, about 100 pixels long at most
	public void drawScale(boolean km) {
		double unit = km ? 1000 : 1609.344;
		double length = Math.pow(10, Math.floor(Math.log10(getScaleYMeterPerPixel() * 100 / unit)));
		int pixels = (int) Math.round(length * unit / getScaleYMeterPerPixel());
		g.setColor(Color.BLACK);
		g.drawLine(10, height - 10, 10 + pixels, height - 10);
		g.drawString((length >= 1 ? String.valueOf((long) length) : String.valueOf(length)) + (km ? " km" : " mi"), 10,
				height - 15);
	}

	public void addClickableMapDisplayObject(MapDisplayObject o) {
		clickableObjects.add(o);
	}

	public void setAggregatePixel(double pixel) {
		aggregatePixel = pixel;
	}

	public boolean getShading() {
		return shading;
	}

	public void setShading(boolean on) {
		shading = on;
	}

	public boolean getBackFaceCulling() {
		return backFaceCulling;
	}

	public void setBackFaceCulling(boolean on) {
		backFaceCulling = on;
	}

	public int getTextGridSizeX() {
		return textGridSizeX;
	}

	public int getTextGridSizeY() {
		return textGridSizeY;
	}

	public void setTextGridSize(int x, int y) {
		textGridSizeX = x;
		textGridSizeY = y;
	}
}

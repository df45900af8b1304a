// Stand-in for the RDF Viewer's map component: a Swing component that paints by handing its current context to each
// workflow element. The view is set by the plug-ins, centred on a position, or zoomed to a rectangle dragged with the mouse.
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class MapComponent extends JComponent {
	private static final long serialVersionUID = 1L;
	public boolean showMarkedPosition;
	public double markedPositionLat, markedPositionLon;
	public BufferedImage markedLocationIcon = new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB);
	// draggingRectLonMin is Integer.MAX_VALUE when nothing is dragged
	public double draggingRectLatMin, draggingRectLatMax, draggingRectLonMin = Integer.MAX_VALUE, draggingRectLonMax;
	private final MDContext context = new MDContext();
	private final List<MDWorkflowElement> workflowElements = new CopyOnWriteArrayList<MDWorkflowElement>();
	private WgsRectangle boundary = new WgsRectangle(-180, 180, -90, 90);
	private final Timer repaintTimer = new Timer(0, e -> repaint());

	public MapComponent() {
		setPreferredSize(new Dimension(800, 600));
		repaintTimer.setRepeats(false);
		MouseAdapter dragging = new MouseAdapter() {
			private double lat, lon;

			public void mousePressed(MouseEvent e) {
				lat = lat(e.getY());
				lon = lon(e.getX());
			}

			public void mouseDragged(MouseEvent e) {
				draggingRectLatMin = Math.min(lat, lat(e.getY()));
				draggingRectLatMax = Math.max(lat, lat(e.getY()));
				draggingRectLonMin = Math.min(lon, lon(e.getX()));
				draggingRectLonMax = Math.max(lon, lon(e.getX()));
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				if (draggingRectLonMin < draggingRectLonMax && draggingRectLatMin < draggingRectLatMax)
					setMapRectangle(draggingRectLonMin, draggingRectLonMax, draggingRectLatMin, draggingRectLatMax);
				draggingRectLonMin = Integer.MAX_VALUE;
				repaint();
			}
		};
		addMouseListener(dragging);
		addMouseMotionListener(dragging);
	}

	private double lon(int x) {
		WgsRectangle view = context.getCurrentMapViewRect();
		return view.left + x * (view.right - view.left) / getWidth();
	}

	private double lat(int y) {
		WgsRectangle view = context.getCurrentMapViewRect();
		return view.top - y * (view.top - view.bottom) / getHeight();
	}

	protected void paintComponent(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		context.beginPaint((Graphics2D) g, getWidth(), getHeight());
		for (MDWorkflowElement element : workflowElements)
			try {
				element.render(context);
			} catch (Exception e) {
				Logger.getLogger(getClass()).error("Error rendering the map", e);
			}
	}

	public void addWorkflowElement(MDWorkflowElement element, int index) {
		workflowElements.add(index, element);
	}

	public MDContext getCurrentMDContext() {
		return context;
	}

	public boolean getDisplayMode3D() {
		return false;
	}

	public void setDrawText(boolean on) {
		context.drawText = on;
		repaint();
	}

	public void setMapBoundary(double left, double right, double bottom, double top) {
		boundary = new WgsRectangle(left, right, bottom, top);
	}

	// the view, within the map boundary
	public void setMapRectangle(double left, double right, double bottom, double top) {
		context.setView(new WgsRectangle(Math.max(left, boundary.left), Math.min(right, boundary.right),
				Math.max(bottom, boundary.bottom), Math.min(top, boundary.top)));
		repaint();
	}

	// centres the view on "lat,lon" and marks that position
	public void centerMap(String latLon) throws Exception {
		String[] s = latLon.split(",");
		if (s.length != 2)
			throw new Exception("Position '" + latLon + "' is not lat,lon");
		double lat = Double.parseDouble(s[0].trim()), lon = Double.parseDouble(s[1].trim());
		WgsRectangle view = context.getCurrentMapViewRect();
		double halfWidth = (view.right - view.left) / 2, halfHeight = (view.top - view.bottom) / 2;
		setMapRectangle(lon - halfWidth, lon + halfWidth, lat - halfHeight, lat + halfHeight);
		showMarkedPosition = true;
		markedPositionLat = lat;
		markedPositionLon = lon;
	}

	// one repaint at most every ms milliseconds
	public void repaintButNotTooFrequently(int ms) {
		if (!repaintTimer.isRunning()) {
			repaintTimer.setInitialDelay(ms);
			repaintTimer.start();
		}
	}
}

/*
 * Runs the map display plug-in inside a viewer window, in the same order the viewer uses. The
 * start helper builds a viewer on a map file, adds the plug-ins and starts them. Each test then
 * checks the effects through the layers, the config panel's Swing widgets, the shared render
 * context or the list of message-box texts. The session Properties object outlives each restart
 * within a test, so a test can restart to check what the plug-in stored. Rendering is checked by
 * running a fresh MapRenderer over a recording context and reading back what it collected.
 */
package com.velvorix.rdf_psf_lite_mapdisplay;

import static org.junit.jupiter.api.Assertions.*;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in as the viewer does: "DB Browser" and "RDF Map Display", init1 then init2, on the sample map. */
class ControllerTest {
	/**
	 * Relative path, so the tests must run with the project directory as the working directory.
	 */
	static final String SAMPLE = "stubs/sample.map";
	RDFViewerComponent viewer;
	Controller controller;
	/**
	 * JUnit creates a new test instance per test method, so each test starts with an empty
	 * session; within one test it is reused by every start call.
	 */
	Properties session = new Properties();
	@TempDir
	Path dir;

	/**
	 * Shuts down any previous viewer first, so a restart leaves one live viewer and one window.
	 * Every plug-in is added before viewer.start. A null position means no jump; a false
	 * withDbBrowser leaves out the plug-in the map display requires.
	 */
	Controller start(String mapFile, String position, boolean withDbBrowser) throws Exception {
		if (viewer != null)
			viewer.shutdown();
		// openMap also notes the absolute map path in the session, and a restart on the same path
		// counts as the same map (see sessionStateIsStoredAndRestored).
		viewer = new RDFViewerComponent(RDFViewerComponent.openMap(mapFile, session), position);
		if (withDbBrowser)
			viewer.addPlugin("DB Browser", new com.velvorix.database_browser.Controller());
		controller = new Controller();
		viewer.addPlugin("RDF Map Display", controller);
		viewer.start(session);
		return controller;
	}

	Controller start() throws Exception {
		return start(SAMPLE, null, true);
	}

	@AfterEach
	void close() {
		// viewer is null only when no start was reached; a viewer whose start threw is still shut
		// down here, which disposes its frame.
		if (viewer != null)
			viewer.shutdown();
	}

	LayerTileLoaderMapDisplay layer(String tableName) {
		return (LayerTileLoaderMapDisplay) viewer.map.layers.getLayerByTableName(tableName);
	}

	MDContext context() {
		return viewer.getMapComponent().getCurrentMDContext();
	}

	ConfigPanel panel() {
		// Searches depth first from the window holding the map component and returns the first
		// ConfigPanel, or null once the panel lives elsewhere.
		return find(SwingUtilities.getWindowAncestor(viewer.getMapComponent()), ConfigPanel.class, null);
	}

	void click(String text) {
		// Clicks the first button in depth-first order whose text matches exactly; a missing
		// button gives a NullPointerException rather than an assertion failure.
		find(panel(), AbstractButton.class, text).doClick();
	}

	/**
	 * Depth-first search returning the first component of the type, or null when none matches.
	 */
	static <T> T find(Component c, Class<T> type, String text) {
		// A text is only compared when one is given, and the component is then cast to
		// AbstractButton, so a text may only be passed with a button type.
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart (about five seconds), then asserts once more so that
		// a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	long messages(String prefix) {
		// Streaming a synchronized list is not guarded by the list itself, so the lock is taken
		// while other threads may still add messages.
		synchronized (viewer.shownMessages) {
			return viewer.shownMessages.stream().filter(m -> m.startsWith(prefix)).count();
		}
	}

	/** What MapRenderer hands to the renderer. */
	static class RecordingContext extends MDContext {
		final List<String> names = new ArrayList<String>();
		final List<Color> colors = new ArrayList<Color>();
		Boolean km;
		double[] marked;

		public void renderPolyLine(double[] latLonZ, Color color, Color borderColor, Stroke stroke, Stroke borderStroke,
				int z, boolean closed, double opacity) {
			colors.add(color);
		}

		public void renderText(double lat, double lon, String text) {
			names.add(text);
		}

		public void drawScale(boolean km) {
			this.km = km;
		}

		public void renderImageNonScalable(double[] latLonZ, BufferedImage image, int anchorX, int anchorY, int z) {
			// Keeps only the last image's coordinates, a lat, lon, z triplet.
			marked = latLonZ;
		}
	}

	RecordingContext render() throws Exception {
		RecordingContext context = new RecordingContext();
		WgsRectangle view = context().getCurrentMapViewRect();
		// The recording context gets the on-screen view, so the renderer works on the same area as
		// the visible map.
		context.setView(view);
		// A new renderer each call, over the plug-in's own model, so settings changed through the
		// controller or the panel show up in the next pass.
		new MapRenderer(viewer, controller.model).render(context);
		return context;
	}

	/**
	 * Renders up to 100 times, 50 ms apart, and returns the first pass that drew the name, because
	 * a name may only appear on a later pass.
	 */
	RecordingContext renderUntil(String name) throws Exception {
		for (int i = 0; i < 100; i++) {
			RecordingContext context = render();
			if (context.names.contains(name))
				return context;
			Thread.sleep(50);
		}
		// fail always throws; its generic return type lets it stand in for the return value.
		return fail(name + " not drawn");
	}

	// job 1
	@Test
	void startsInsideTheViewer() throws Exception {
		start();
		JTabbedPane tabs = find(SwingUtilities.getWindowAncestor(viewer.getMapComponent()), JTabbedPane.class, null);
		assertEquals("RDF Content", tabs.getTitleAt(0));
		assertTrue(panel().isShowing());
		assertTrue(layer("RDFPL_ROAD_GEOM_FC1").visible);
		assertFalse(layer("RDFPL_CARTO_LINE_RAIL").visible);
		assertFalse(context().renderSettings.threeDlandmarkLayersEnabled);
		// The view is expected to start at the whole map extent, with no earlier view for this map
		// in the session.
		WgsRectangle view = context().getCurrentMapViewRect(), extent = viewer.map.getBoundary();
		assertArrayEquals(new double[] { extent.left, extent.right, extent.bottom, extent.top },
				new double[] { view.left, view.right, view.bottom, view.top });
	}

	@Test
	void needsTheDbBrowser() {
		// The viewer is started without the DB Browser, and the exact message text of the failure
		// is checked.
		Exception e = assertThrows(Exception.class, () -> start(SAMPLE, null, false));
		assertEquals("RDF Map Display plugin requires 'DB Browser' plugin", e.getMessage());
	}

	@Test
	void sessionOverridesDefaultVisibility() throws Exception {
		// Session keys of the form rdfmapdisplay.showlayer.<table> override a layer's default in
		// both directions. Switching the 3D landmark layer on is expected to enable 3D landmark
		// rendering as well.
		session.setProperty("rdfmapdisplay.showlayer.RDFPL_ROAD_GEOM_FC2", "false");
		session.setProperty("rdfmapdisplay.showlayer.RDFPL_LANDMARK_3D", "true");
		start();
		assertFalse(layer("RDFPL_ROAD_GEOM_FC2").visible);
		assertTrue(layer("RDFPL_LANDMARK_3D").visible);
		assertTrue(context().renderSettings.threeDlandmarkLayersEnabled);
	}

	// job 2: building footprints, point addresses and a layer without its file root dir are left out
	@Test
	void warnsAboutUncompiledLayers() throws Exception {
		start();
		// Only the first message is compared, because later ones (such as tile-load failures) may
		// follow it.
		assertEquals(List.of("Warning: Following layers have not been pre-compiled.\nPlease pre-compile to view the RDF map\n"
				+ "(Compiler Plugin -> Start compilation)\n\nPOIs Medium"), viewer.shownMessages.subList(0, 1));
		Path ldm = dir.resolve("ldm.map");
		// The copy differs in two ways. The first "RDF" in the file becomes "LDM", so the message
		// names an LDM map. "maps" is inserted after ";10000;10;", which fills an empty
		// file-root-dir field on the matching layer line. That layer is then no longer left out,
		// so Carto Big Areas joins the list.
		Files.writeString(ldm, Files.readString(Paths.get(SAMPLE)).replaceFirst("RDF", "LDM").replace(";10000;10;", ";10000;10;maps"));
		start(ldm.toString(), null, true);
		assertTrue(viewer.shownMessages.get(0).endsWith("view the LDM map\n(Compiler Plugin -> Start compilation)\n\n"
				+ "POIs Medium\nCarto Big Areas"));
	}

	// job 3
	@Test
	void drawsTheVisibleLayers() throws Exception {
		start();
		// Waits until the tile holding that road has loaded.
		RecordingContext drawn = renderUntil("Mittlerer Ring");
		assertTrue(drawn.names.contains("A 99 North"));
		assertFalse(drawn.names.contains("Leopoldstrasse"), "below the layer's Visible From");
		assertFalse(drawn.names.contains("S-Bahn"), "layer not shown");
		assertEquals(Boolean.TRUE, drawn.km);
		assertNull(drawn.marked);
		// The blue with alpha 100 is expected to be absent before the grid is switched on and
		// present after it.
		assertFalse(drawn.colors.contains(new Color(0, 0, 255, 100)));

		LayerTileLoaderMapDisplay fc1 = layer("RDFPL_ROAD_GEOM_FC1");
		controller.setLayerGridVisibility(fc1, true);
		controller.setScaleBarKilometer(false);
		MapComponent map = viewer.getMapComponent();
		// Moves the drag rectangle's left edge off its idle value of Integer.MAX_VALUE, so the
		// next pass sees a drag in progress.
		map.draggingRectLonMin = 11.55;
		drawn = render();
		// The grid is expected to label each tile with the table name, a dot and the tile id; this
		// is the id of the tile holding the point 48.195, 11.51.
		long tile = fc1.getTileId(48.195, 11.51);
		assertTrue(drawn.names.contains("RDFPL_ROAD_GEOM_FC1." + tile));
		assertEquals(Boolean.FALSE, drawn.km);
		assertTrue(drawn.colors.contains(new Color(0, 0, 255, 100)));

		// "Map" starts ticked, so one click switches it off; the pass then records no lines, no
		// text and no scale bar.
		click("Map");
		drawn = render();
		assertTrue(drawn.names.isEmpty() && drawn.colors.isEmpty() && drawn.km == null);
	}

	// job 4
	@Test
	void layersTableEditsTheLayers() throws Exception {
		start();
		ConfigPanelLayersTable table = panel().getLayersTable();
		// One row per layer. The columns are name, status, shown, any scale, grid and Visible
		// From. Rows 2 to 6 are FC3, rail, 3D landmarks, an empty layer and the uncompiled POIs
		// Medium.
		assertEquals(10, table.getRowCount());
		assertArrayEquals(new Object[] { "Intl Motorways", "ok", true, false, false, 10000 },
				new Object[] { table.getValueAt(0, 0), table.getValueAt(0, 1), table.getValueAt(0, 2), table.getValueAt(0, 3),
						table.getValueAt(0, 4), table.getValueAt(0, 5) });
		assertEquals("empty", table.getValueAt(5, 1));
		assertEquals("uncompiled", table.getValueAt(6, 1));

		LayerTileLoaderMapDisplay rail = layer("RDFPL_CARTO_LINE_RAIL"), fc3 = layer("RDFPL_ROAD_GEOM_FC3");
		table.setValueAt(true, 3, 2);
		table.setValueAt(true, 2, 4);
		assertTrue(rail.visible && fc3.gridVisible);
		// "Visible From" against the current scale, and "Show at any scale"
		assertFalse(controller.isLayerVisible(fc3));
		table.setValueAt(true, 2, 3);
		assertTrue(fc3.visibleAtAnyScale && controller.isLayerVisible(fc3));
		table.setValueAt(false, 2, 3);
		table.setValueAt(100000, 2, 5);
		assertTrue(fc3.maxScale == 100000 && controller.isLayerVisible(fc3));

		// Row 6 is the uncompiled POIs Medium.
		table.setValueAt(true, 6, 4);
		assertFalse(layer("RDFPL_POI_SMALL").gridVisible, "uncompiled layer left as it is");
	}

	// job 5
	@Test
	void otherPluginsShowAndHideLayers() throws Exception {
		start();
		List<RdfDisplayShowCkbxSelectionChanged> seen = new ArrayList<RdfDisplayShowCkbxSelectionChanged>();
		// The cast assumes that every notification carries an RdfDisplayShowCkbxSelectionChanged.
		controller.addObserver((o, arg) -> seen.add((RdfDisplayShowCkbxSelectionChanged) arg));
		LayerTileLoaderMapDisplay landmarks = layer("RDFPL_LANDMARK_3D");
		controller.setLayerVisibility(landmarks, true);
		assertTrue(landmarks.visible && context().renderSettings.threeDlandmarkLayersEnabled);
		// Row 4 is the 3D landmark layer, so the table follows visibility changes made through the
		// controller.
		assertEquals(true, panel().getLayersTable().getValueAt(4, 2));
		// One change must give exactly one notification, naming the layer and the new checkbox
		// state.
		assertTrue(seen.size() == 1 && seen.get(0).getLayer() == landmarks && seen.get(0).getCheckBoxSelected());
		controller.setLayerVisibility(landmarks, false);
		assertFalse(context().renderSettings.threeDlandmarkLayersEnabled);
		assertEquals(false, panel().getLayersTable().getValueAt(4, 2));
	}

	@Test
	void refusesUncompiledAndEmptyLayers() throws Exception {
		start();
		// Uncompiled and empty layers are separate refusals, each with its own exact message.
		Exception e = assertThrows(Exception.class, () -> controller.setLayerVisibility(layer("RDFPL_POI_SMALL"), true));
		assertEquals("Layer POIs Medium has not been compiled", e.getMessage());
		e = assertThrows(Exception.class, () -> controller.setLayerVisibility(layer("RDFPL_CARTO_ARIVER_SMALL"), true));
		assertEquals("Layer Carto Small Rivers is empty", e.getMessage());
	}

	// job 6: the view comes back only for the same map
	@Test
	void sessionStateIsStoredAndRestored() throws Exception {
		start();
		// Kilometres start on (see drawsTheVisibleLayers), so this click switches them off.
		click("[km]");
		controller.setLayerVisibility(layer("RDFPL_ROAD_GEOM_FC1"), false);
		viewer.getMapComponent().setMapRectangle(11.55, 11.6, 48.13, 48.16);
		// The same file path as before counts as the same map, so the stored visibility, scale-bar
		// unit and view are expected back.
		start();
		// Stored in the session as the string "false".
		assertEquals("false", session.getProperty("rdfmapdisplay.scalebarkilometer"));
		assertFalse(controller.getScaleBarKilometer());
		assertFalse(layer("RDFPL_ROAD_GEOM_FC1").visible);
		WgsRectangle view = context().getCurrentMapViewRect();
		assertArrayEquals(new double[] { 11.55, 11.6, 48.13, 48.16 }, new double[] { view.left, view.right, view.bottom, view.top });

		// Identical content under a different path counts as another map, so the view falls back
		// to the map boundary.
		Path other = Files.copy(Paths.get(SAMPLE), dir.resolve("other.map"));
		start(other.toString(), null, true);
		assertEquals(viewer.map.getBoundary().left, context().getCurrentMapViewRect().left);
	}

	// job 7
	@Test
	void showDefaultLayers() throws Exception {
		start();
		controller.setLayerVisibility(layer("RDFPL_ROAD_GEOM_FC1"), false);
		controller.setLayerVisibility(layer("RDFPL_CARTO_LINE_RAIL"), true);
		// The uncompiled layer starts with its visible flag set; the reset clears it, although it
		// is a default layer.
		assertTrue(layer("RDFPL_POI_SMALL").visible);
		click("Show default layers");
		assertTrue(layer("RDFPL_ROAD_GEOM_FC1").visible);
		assertFalse(layer("RDFPL_CARTO_LINE_RAIL").visible);
		assertFalse(layer("RDFPL_POI_SMALL").visible, "uncompiled default layer stays off");
		ConfigPanelLayersTable table = panel().getLayersTable();
		// Rows 0, 3 and 6 are FC1, rail and POIs Medium.
		assertEquals(List.of(true, false, false), List.of(table.getValueAt(0, 2), table.getValueAt(3, 2), table.getValueAt(6, 2)));
	}

	// job 8
	@Test
	void displayOptionsReachTheRenderSettings() throws Exception {
		start();
		MDContext.RenderSettings settings = context().renderSettings;
		// Each box is clicked once. The assertions below show the first group starts ticked and
		// ends off, while textures, shading, back-face culling and mesh names start off and end
		// on.
		for (String box : new String[] { "Map", "Scale Bar", "[km]", "Areas", "Fill Areas", "Area Borders", "Lines", "POIs",
				"Show Text", "Extrude Buildings", "Textures", "Shading", "BackFaceCull", "Mesh Names" })
			click(box);
		assertFalse(controller.model.showMap() || controller.model.showScaleBar || controller.model.scaleBarKilometer);
		assertFalse(settings.drawAreas || settings.fillAreas || settings.areaBoundaries || settings.drawLines
				|| settings.drawPois || context().drawText || settings.extrudeBuildings);
		assertTrue(settings.drawTextures && context().getShading() && context().getBackFaceCulling() && settings.drawMeshNames);

		// The first text field in the panel is the aggregate-pixel field; postActionEvent acts
		// like pressing Enter in it.
		JTextField aggregatePixel = find(panel(), JTextField.class, null);
		aggregatePixel.setText("3");
		aggregatePixel.postActionEvent();
		assertEquals(3, context().aggregatePixel);
		int textGridX = context().getTextGridSizeX();
		// "+" halves the text grid width and "-" doubles it back, for example 64 to 32 and back to
		// 64.
		click("+");
		assertEquals(textGridX / 2, context().getTextGridSizeX());
		click("-");
		assertEquals(textGridX, context().getTextGridSizeX());

		// The setter is expected to update both the render setting and the panel's checkbox.
		controller.setFillAreas(true);
		assertTrue(settings.fillAreas && panel().fillAreasChkBox.isSelected());
	}

	// job 9
	@Test
	void jumpsToTheGivenPosition() throws Exception {
		// The view is centred on the given position and a marker image is placed there. Its first
		// two coordinates are lat and lon.
		start(SAMPLE, "48.15,11.6", true);
		WgsRectangle view = context().getCurrentMapViewRect();
		assertEquals(48.15, (view.bottom + view.top) / 2, 1e-9);
		assertEquals(11.6, (view.left + view.right) / 2, 1e-9);
		assertArrayEquals(new double[] { 48.15, 11.6 }, java.util.Arrays.copyOf(render().marked, 2));

		// A semicolon instead of a comma is rejected with exactly one error message, and no
		// position is marked. The count covers only this new viewer's messages.
		start(SAMPLE, "48.15;11.6", true);
		assertEquals(1, messages("Error switching map view"));
		assertFalse(viewer.getMapComponent().showMarkedPosition);
	}

	// job 10: repaints when tiles arrive; a failing tile is reported once
	@Test
	void tileLoading() throws Exception {
		start();
		// The wait matches the failing layer's message; the pause then checks that no second
		// report follows.
		waitFor(() -> messages("Map not (completely) compiled: Layer RDFPL_") == 1);
		Thread.sleep(300);
		assertEquals(1, messages("Map not (completely) compiled"));

		AtomicInteger paints = new AtomicInteger();
		// Inserted at index 0, it counts every paint of the map component.
		viewer.getMapComponent().addWorkflowElement(context -> paints.incrementAndGet(), 0);
		controller.notifyMapObjectsLoaded(true);
		waitFor(() -> paints.get() > 0);
		// A repaint is expected even with this flag off, when the queue is reported empty.
		controller.redisplayIfTileLoadRequestQueueEmpty = false;
		paints.set(0);
		controller.notifyMapObjectsLoaded(true);
		waitFor(() -> paints.get() > 0);
	}

	// job 11
	@Test
	void callsForOtherPlugins() throws Exception {
		start();
		ConfigPanel panel = panel();
		// Undocking puts the panel in its own frame titled "RDF Content" and highlights only the
		// rows of the given layers, here row 3 (rail).
		controller.undockWindowAndHighlightLayers(new LayerTileLoaderMapDisplay[] { layer("RDFPL_CARTO_LINE_RAIL") });
		boolean[] highlighted = panel.getLayersTable().highlightedLayerTableRows;
		assertTrue(highlighted[3] && !highlighted[0]);
		assertEquals("RDF Content", ((JFrame) SwingUtilities.getWindowAncestor(panel)).getTitle());

		JCheckBox box = new JCheckBox("Traffic");
		// The caller's own checkbox is expected to land in the panel as the same object.
		controller.addDisplayOptionCheckBox(box);
		assertSame(box, find(panel, JCheckBox.class, "Traffic"));
		((JFrame) SwingUtilities.getWindowAncestor(panel)).dispose();
	}
}

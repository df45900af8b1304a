// Stand-in for the RDF Viewer, the host program that loads the plug-ins: a window with the map component and the
// plug-in windows beside it, message boxes that do not block the caller, and a main that starts the viewer:
// map file, session properties file, optional position "lat,lon".
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class RDFViewerComponent {
	public Map map;
	// what the viewer was asked to show in message boxes
	public final List<String> shownMessages = Collections.synchronizedList(new ArrayList<String>());
	final JFrame frame = new JFrame("RDF Viewer");
	private final MapComponent mapComponent = new MapComponent();
	private final JTabbedPane pluginTabs = new JTabbedPane();
	private final LinkedHashMap<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
	private final HashMap<String, JComponent> pluginWindows = new HashMap<String, JComponent>();
	private final HashMap<String, String> pluginWindowTitles = new HashMap<String, String>();
	private final String showThisPosition;

	public RDFViewerComponent(Map map, String showThisPosition) {
		this.map = map;
		this.showThisPosition = showThisPosition;
		frame.add(mapComponent, BorderLayout.CENTER);
		frame.add(pluginTabs, BorderLayout.EAST);
	}

	// opens the map file and notes in the session whether it is the one opened last time
	public static Map openMap(String mapFile, Properties session) throws IOException {
		Map map = new Map(mapFile);
		String path = new File(mapFile).getAbsolutePath();
		map.currentMapSameAsPrevious = path.equals(session.getProperty("rdfviewer.mapfile"));
		session.setProperty("rdfviewer.mapfile", path);
		return map;
	}

	public void addPlugin(String name, Plugin plugin) {
		plugins.put(name, plugin);
	}

	public void start(Properties session) throws Exception {
		for (java.util.Map.Entry<String, Plugin> plugin : plugins.entrySet())
			plugin.getValue().init1(plugin.getKey(), null, session);
		for (Plugin plugin : plugins.values())
			plugin.init2(this);
		frame.pack();
		frame.setVisible(true);
	}

	public void shutdown() {
		for (Plugin plugin : plugins.values())
			plugin.shutdown();
		frame.dispose();
	}

	public Plugin getPluginByName(String name) {
		return plugins.get(name);
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	public String getCmdlineParaShowThisPosition() {
		return showThisPosition;
	}

	// the panel is kept under its component name
	public void pluginWindowRegister(JComponent panel, String title) {
		pluginWindows.put(panel.getName(), panel);
		pluginWindowTitles.put(panel.getName(), title);
	}

	public void pluginWindowShow(String name) {
		pluginTabs.addTab(pluginWindowTitles.get(name), pluginWindows.get(name));
		frame.revalidate();
	}

	public void pluginWindowShowUndocked(String name) {
		JFrame window = new JFrame(pluginWindowTitles.get(name));
		window.add(pluginWindows.get(name));
		window.pack();
		window.setVisible(true);
		frame.revalidate();
	}

	public void showInfoMessageBox(String text) {
		showMessageBox(text, JOptionPane.INFORMATION_MESSAGE);
	}

	public void showErrorMessageBox(String text, Throwable e) {
		showMessageBox(e == null ? text : text + "\n" + e, JOptionPane.ERROR_MESSAGE);
	}

	private void showMessageBox(String text, int type) {
		shownMessages.add(text);
		SwingUtilities.invokeLater(() -> {
			javax.swing.JDialog dialog = new JOptionPane(text, type).createDialog(frame, "RDF Viewer");
			dialog.setModal(false);
			dialog.setVisible(true);
		});
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		File sessionFile = new File(args[1]);
		Properties session = new Properties();
		if (sessionFile.exists())
			try (FileInputStream in = new FileInputStream(sessionFile)) {
				session.load(in);
			}
		RDFViewerComponent viewer = new RDFViewerComponent(openMap(args[0], session), args.length > 2 ? args[2] : null);
		viewer.addPlugin("DB Browser", new com.velvorix.database_browser.Controller());
		viewer.addPlugin("RDF Map Display", new com.velvorix.rdf_psf_lite_mapdisplay.Controller());
		viewer.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		viewer.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				viewer.shutdown();
				try (FileOutputStream out = new FileOutputStream(sessionFile)) {
					session.store(out, "RDF Viewer session");
				} catch (IOException ex) {
					Logger.getLogger(RDFViewerComponent.class).error("Error writing the session file", ex);
				}
			}
		});
		viewer.start(session);
	}
}

/*
 * Builds a Swing settings panel whose check boxes, buttons and text field each pass the user's
 * change straight to the shared Controller. The controls are grouped into row panels stacked in a
 * one-column grid, and the layer table from ConfigPanelLayersTable sits below them in a scroll
 * pane. Most check boxes start selected. The scale-bar unit, textures, shading, back-face culling,
 * mesh names and the aggregation value are read from the controller at construction instead. The
 * reset button is the only control here that changes the model first and then copies the new state
 * back into the table.
 */
package com.velvorix.rdf_psf_lite_mapdisplay;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class ConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JCheckBox showMapChkBox;
	private JCheckBox areasRenChkBox;
	private JCheckBox linesRenChkBox;
	private JCheckBox poisRenChkBox;
	private JCheckBox namesRenChkBox;
	public JCheckBox fillAreasChkBox;
	public JCheckBox extrudeBuildingsChkBox;
	public JCheckBox areaBoundariesChkBox;
	private JCheckBox texturesChkBox;
	private JCheckBox shadingChkBox;
	private JCheckBox drawMeshNamesChkBox;
	private JCheckBox backfaceCullingChkBox;
	/**
	 * Built in the constructor; the reset button reaches it through this field to copy the model's
	 * visibility flags back into the rows.
	 */
	ConfigPanelLayersTable layersTable;
	private JPanel tablePanel;
	Controller controller;// reference to library, for modifications
	private JCheckBox scaleBarCheckBox;
	private JCheckBox scaleBarKilometerCheckBox;
	JScrollPane tableScrollPane;
	private JPanel linePanel;
	private JButton resetVisibility;
	/**
	 * Holds the aggregation value as text; the value is only sent to the controller when the user
	 * presses Enter in the field.
	 */
	private JTextField aggregatePixTextField;

	/**
	 * defaults are set in this constructor, according to defaults in the
	 * controller.
	 */
	public ConfigPanel(Controller mapController, String title) {
		/*
		 * init all local from parameters, classInstances, etc
		 */
		this.controller = mapController;
		setName(title);

		// global panel
		JPanel dataPanel = new JPanel();
		// Zero rows and one column: each group panel added below becomes one full-width row,
		// stacked in the order it was added.
		dataPanel.setLayout(new GridLayout(0, 1));

		// general map control panel
		JPanel scaleBarPanel = new JPanel();

		// Starts selected without asking the controller, unlike the later boxes that take their
		// initial state from a controller getter.
		showMapChkBox = new JCheckBox("Map", true);
		showMapChkBox.setToolTipText("Show or Hide Map");
		showMapChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.show2DMap(showMapChkBox.isSelected());
			}
		});
		scaleBarPanel.add(showMapChkBox);

		scaleBarCheckBox = new JCheckBox("Scale Bar", true);
		scaleBarCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setScaleBar(scaleBarCheckBox.isSelected());
			}
		});
		scaleBarPanel.add(scaleBarCheckBox);
		
		// The initial state comes from the controller, so the box matches whatever unit the scale
		// bar already uses.
		scaleBarKilometerCheckBox = new JCheckBox("[km]", mapController.getScaleBarKilometer());
		scaleBarKilometerCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setScaleBarKilometer(scaleBarKilometerCheckBox.isSelected());
			}
		});
		scaleBarPanel.add(scaleBarKilometerCheckBox);
		
		dataPanel.add(scaleBarPanel);

		resetVisibility = new JButton("Show default layers");
		resetVisibility
				.setToolTipText("<html>Switch on the default layers<br/>(reset to factory settings)</html>");
		resetVisibility.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Order matters. The model is reset first, so refreshVisibility can copy the new
				// flags into the table. Those table writes come back through tableChanged, which
				// finds table and layer in agreement and calls no setter. Only then is the map
				// redrawn. Any failure is logged rather than shown to the user.
				try {
					// reset all layer visibilities
					controller.model.resetLayerVisibility();
					// refresh the config panel layer visibilities
					layersTable.refreshVisibility();

					// re-draw the map
					controller.redraw();
				} catch (Exception e1) {
					// Inside the anonymous listener, getClass() is the listener's own class, so
					// the log entry is filed under that name rather than under ConfigPanel.
					Logger.getLogger(getClass()).error(e1.getMessage(), e1);
				}
			}
		});
		// The reset button shares the top row with the map and scale-bar toggles.
		scaleBarPanel.add(resetVisibility);

		// use panel to group related checkboxes
		JPanel areaPanel = new JPanel();

		areasRenChkBox = new JCheckBox("Areas", true);
		areasRenChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setDrawAreas(areasRenChkBox.isSelected());
			}
		});
		areaPanel.add(areasRenChkBox);

		fillAreasChkBox = new JCheckBox("Fill Areas", true);
		fillAreasChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setFillAreas(fillAreasChkBox.isSelected());
			}
		});
		areaPanel.add(fillAreasChkBox);

		areaBoundariesChkBox = new JCheckBox("Area Borders", true);
		areaBoundariesChkBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				controller.setAreaBoundaries(areaBoundariesChkBox
						.isSelected());
			}
		});
		areaPanel.add(areaBoundariesChkBox);

		linesRenChkBox = new JCheckBox("Lines", true);
		linesRenChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setDrawLines(linesRenChkBox.isSelected());
			}
		});
		areaPanel.add(linesRenChkBox);

		areaPanel.add(new JLabel("Aggr.Pix"));
		// Shows the controller's current value through Double.toString; for example, 2.0 appears
		// as "2.0".
		aggregatePixTextField = new JTextField(Double.toString(mapController
				.getAggregatePixel()));
		aggregatePixTextField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The text is parsed with Double.parseDouble, so it must read as a decimal number
				// such as 3 or 1.5.
				controller
						.setAggregatePixel(Double
								.parseDouble(aggregatePixTextField.getText()));
			}
		});
		areaPanel.add(aggregatePixTextField);

		dataPanel.add(areaPanel);

		// use panel to group related checkboxes
		linePanel = new JPanel();

		poisRenChkBox = new JCheckBox("POIs", true);
		poisRenChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setDrawPois(poisRenChkBox.isSelected());
			}
		});
		linePanel.add(poisRenChkBox);

		namesRenChkBox = new JCheckBox("Show Text", true);
		namesRenChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setDrawNames(namesRenChkBox.isSelected());
			}
		});
		linePanel.add(namesRenChkBox);

		// increase/decrease number of names in a tile
		linePanel.add(new JLabel("Text Density"));
		// Neither button holds a count itself; each click only sends a direction to the
		// controller: true for more text, false for less.
		JButton nameDensityButtonMore = new JButton("+");
		nameDensityButtonMore.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				controller.setNameDensity(true);
			}
		});
		linePanel.add(nameDensityButtonMore);
		JButton nameDensityButtonLess = new JButton("-");
		nameDensityButtonLess.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				controller.setNameDensity(false);
			}
		});
		linePanel.add(nameDensityButtonLess);

		dataPanel.add(linePanel);

		// Row of 3D rendering options; only building extrusion starts fixed at selected, while the
		// other four mirror the controller's current settings.
		JPanel p = new JPanel();
		extrudeBuildingsChkBox = new JCheckBox("Extrude Buildings", true);
		extrudeBuildingsChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setExtrudeBuildings(extrudeBuildingsChkBox
						.isSelected());
			}
		});
		p.add(extrudeBuildingsChkBox);

		texturesChkBox = new JCheckBox("Textures", mapController
				.getTextures());
		texturesChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setTextures(texturesChkBox.isSelected());
			}
		});
		p.add(texturesChkBox);

		shadingChkBox = new JCheckBox("Shading", mapController.getShading());
		shadingChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setShading(shadingChkBox.isSelected());
			}
		});
		p.add(shadingChkBox);

		backfaceCullingChkBox = new JCheckBox("BackFaceCull",
				mapController.getBackFaceCulling());
		backfaceCullingChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setBackFaceCulling(backfaceCullingChkBox
						.isSelected());
			}
		});
		p.add(backfaceCullingChkBox);

		drawMeshNamesChkBox = new JCheckBox("Mesh Names",
				mapController.getDrawMeshNames());
		drawMeshNamesChkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.setDrawMeshNames(drawMeshNamesChkBox.isSelected());
			}
		});
		p.add(drawMeshNamesChkBox);
		dataPanel.add(p);

		// Label on top and table in the centre, so the table takes all the height the label
		// leaves.
		tablePanel = new JPanel(new BorderLayout());
		tablePanel.add(new JLabel("Map Layers"), BorderLayout.NORTH);

		// use scroll bar for long list of layers
		layersTable = new ConfigPanelLayersTable(mapController,
				mapController.model.map.layers
						.getLayerTileLoaderMapDisplaysInDisplayOrder());
		// Rows follow the layers' display order. Vertical scrolling appears only when the rows
		// overflow. Horizontal scrolling is off, so the columns are fitted to the panel width.
		tableScrollPane = new JScrollPane(layersTable,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		tablePanel.add(tableScrollPane, BorderLayout.CENTER);
		JPanel layoutPanel = new JPanel(new BorderLayout());
		// The control rows sit at the top at their preferred height, and the table panel in the
		// centre takes all remaining space when the panel is resized.
		layoutPanel.add(dataPanel, BorderLayout.NORTH);
		layoutPanel.add(tablePanel, BorderLayout.CENTER);
		setLayout(new BorderLayout());
		add(layoutPanel, BorderLayout.CENTER);
	}

	/**
	 * Add a check box to be controlled by the config panel
	 */
	public void addDisplayOptionCheckBox(JCheckBox checkBox) {
		// Appends the box to the POI and text row; no listener is attached here, so the caller
		// must wire the box's behaviour itself.
		linePanel.add(checkBox);
	}

	public ConfigPanelLayersTable getLayersTable() {
		return layersTable;
	}

}

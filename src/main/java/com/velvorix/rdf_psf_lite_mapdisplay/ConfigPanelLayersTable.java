/*
 * Shows one row per map layer and turns user edits in that table into Controller calls. Rows are
 * added in the order of the given layer array, so a model row index is also the index into
 * displayLayers; both tableChanged and refreshVisibility rely on this. Edits flow out through
 * tableChanged, while refreshVisibility pulls layer visibility back in after the model has been
 * changed elsewhere.
 */
package com.velvorix.rdf_psf_lite_mapdisplay;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * List of layers to be displayed in the layers configuration panel
 *
 */
public class ConfigPanelLayersTable extends JTable {

	private static final long serialVersionUID = 1L;
	private final static Color highlightedLayerColor = new Color(140, 140, 255);
	protected DefaultTableModel tableModel;
	private LayerTileLoaderMapDisplay[] displayLayers; // layers
	private Controller controller;
	/**
	 * One flag per layer, all false at first; a true entry makes prepareRenderer paint that row in
	 * the highlight color.
	 */
	boolean highlightedLayerTableRows[];

	public ConfigPanelLayersTable(Controller mapController,
			LayerTileLoaderMapDisplay[] layers) {
		controller = mapController;
		displayLayers = layers;
		highlightedLayerTableRows = new boolean[displayLayers.length];
		tableModel = new DefaultTableModel();
		tableModel.addColumn("Name");
		tableModel.addColumn("Status");
		tableModel.addColumn("Show");
		tableModel.addColumn("Show at any scale");
		tableModel.addColumn("Show Grid");
		tableModel.addColumn("Visible From");
		setAutoCreateRowSorter(true);

		setModel(tableModel);

		for (LayerTileLoaderMapDisplay layer : displayLayers) {
			// Status reads "uncompiled" before compilation, otherwise "empty" or "ok". The Show
			// box is ticked only for a layer that is visible, compiled and not empty.
			Object[] objs = new Object[] {
					layer.descr, // Name
					layer.compiled ? (layer.empty ? "empty" : "ok")
							: "uncompiled", // Status
					// Show
					new Boolean(layer.visible && layer.compiled && !layer.empty),
					new Boolean(false), // Show at any scale
					new Boolean(false), // Show Grid
					new Integer(layer.maxScale) }; // Visible From
			tableModel.addRow(objs);
		}
	}

	/**
	 * Update table for layers that have changed
	 */
	protected void refreshVisibility() {
		for (int i = 0; i < displayLayers.length; i++) {
			// Column 2 is Show, and row i is layer i because rows were added in array order. Only
			// differing cells are written, since each write fires tableChanged.
			boolean shownInTable = (Boolean) tableModel.getValueAt(i, 2);
			if (displayLayers[i].visible != shownInTable) {
				// change made in library, update table
				tableModel
						.setValueAt(new Boolean(displayLayers[i].visible), i, 2);
			}
		}
	}

	@Override
	public Class<? extends Object> getColumnClass(int column) {
		// The class is taken from row 0, so Boolean columns get check boxes and the Integer column
		// gets a numeric editor; this needs at least one row.
		return getValueAt(0, column).getClass();
	}

	/**
	 * The table model has changed, update the application model if the visible
	 * flag has been changed
	 */
	public void tableChanged(TableModelEvent e) {
		// Runs first so the view takes the change before any layer is updated. A negative row or
		// column marks a whole-table or header change with no single cell, and such events are
		// ignored.
		super.tableChanged(e);
		int eType = e.getType();
		if (eType == TableModelEvent.UPDATE) {
			int col = e.getColumn();
			int row = e.getFirstRow();
			if (col < 0 || row < 0)
				return;
			LayerTileLoaderMapDisplay layer = displayLayers[row];
			Object o = tableModel.getValueAt(row, col);
			// Show, any-scale and grid edits are passed on only for a compiled, non-empty layer,
			// while the Visible From column is passed on for every layer.
			boolean isValid = layer.compiled && !layer.empty;
			if (col == 2 && isValid) {
				// layer visibility checkbox
				try {
					// Skipped when the value already matches the layer, which is the case for
					// writes made by refreshVisibility.
					if (((Boolean) o) != layer.visible) {
						controller.setLayerVisibility(layer, (Boolean) o);
					}
				} catch (Exception e1) {
					controller.showMessageBox("Error setting layer visibility",
							e1);
					return;
				}
			} else if (col == 3 && isValid) {
				// layer anyScaleVisibility checkbox
				controller.setLayerAnyScaleVisibility(layer, (Boolean) o);
			} else if (col == 4 && isValid) {
				// layer gridVisibility checkbox
				controller.setLayerGridVisibility(layer, (Boolean) o);
			} else if (col == 5) {
				// layer Min Scale
				controller.setLayerVisibleFrom(layer,
						(Integer) tableModel.getValueAt(row, col));
			}
		}
	}

	/**
	 * Display highlighted layers in a different color
	 * 
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int rowIndex,
			int colIndex) {
		Component comp = super.prepareRenderer(renderer, rowIndex, colIndex);

		// Renderer components are reused across cells, so a component left highlighted from an
		// earlier row is set back to white; the == test matches only the shared color constant.
		if (highlightedLayerTableRows[rowIndex]) {
			comp.setBackground(highlightedLayerColor);
		} else {
			if (comp.getBackground() == highlightedLayerColor) {
				comp.setBackground(Color.WHITE);
			}
		}

		return comp;
	}
}

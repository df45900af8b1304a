// Stand-in for the map library's layer: one table of the map.
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoader {
	public String tableName;
	public String descr;
	public boolean compiled;
	// null when the layer needs no file root directory
	protected String fileRootDir;

	public boolean needsFileRootDir() {
		return fileRootDir != null;
	}

	public String getFileRootDir() {
		return fileRootDir;
	}
}

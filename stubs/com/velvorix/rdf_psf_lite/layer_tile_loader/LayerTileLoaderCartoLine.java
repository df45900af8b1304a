// Stand-in for the map library's loader of a layer of carto lines; the map file's layers are all of this class.
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoaderCartoLine extends LayerTileLoaderMapDisplay {
}

// Stand-in for the map library's map object: what a loaded tile holds.
package com.velvorix.rdf_psf_lite.map_object;

public interface MapObject {
}

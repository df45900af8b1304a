// Stand-in for the map library's WGS84 rectangle (degrees).
package com.velvorix.rdf_psf_lite.util;

public class WgsRectangle {
	public double left, right, bottom, top;

	public WgsRectangle(double left, double right, double bottom, double top) {
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
	}
}

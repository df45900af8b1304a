// Stand-in for the map library's tile load listener: told when requested tiles have loaded or failed.
package com.velvorix.rdf_psf_lite;

public interface TileLoadListener {
	void notifyMapObjectsLoaded(boolean tileLoadRequestQueueEmpty);

	void notifyMapObjectsLoadFailed(String errorTxt, Throwable e);
}

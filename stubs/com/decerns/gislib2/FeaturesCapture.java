/*
 * Stands in for the maker's map library com.decerns.gislib2 (which can't be had): the features
 * captured for editing (mode 8) on one layer.
 */
package com.decerns.gislib2;

import java.util.Vector;

public class FeaturesCapture {

    private final String layerId;
    private final Vector<String> fids;

    FeaturesCapture(String layerId, Vector<String> fids) {
        this.layerId = layerId;
        this.fids = new Vector<String>(fids);
    }

    /** Whole features are captured (the only kind made here), so they may be deleted. */
    public boolean isCaptureVertex() {
        return true;
    }

    public String getLayerId() {
        return layerId;
    }

    public Vector<String> getFeatureIds() {
        return new Vector<String>(fids);
    }
}

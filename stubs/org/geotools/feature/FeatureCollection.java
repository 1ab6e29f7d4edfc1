/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.feature;

import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

public interface FeatureCollection<T extends FeatureType, F extends Feature> {

    T getSchema();

    FeatureIterator<F> features();

    int size();
}

/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;
import org.opengis.filter.Filter;

public interface FeatureSource<T extends FeatureType, F extends Feature> {

    T getSchema();

    FeatureCollection<T, F> getFeatures() throws IOException;

    FeatureCollection<T, F> getFeatures(Filter filter) throws IOException;

    /** The store this source belongs to, null for a raster layer. */
    DataAccess<T, F> getDataStore();

    /** Extent of all features, in the schema CRS; null when there are none. */
    ReferencedEnvelope getBounds() throws IOException;
}

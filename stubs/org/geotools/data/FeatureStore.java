/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.data;

import java.io.IOException;
import java.util.List;

import org.geotools.feature.FeatureCollection;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;
import org.opengis.filter.Filter;
import org.opengis.filter.identity.FeatureId;

/** A feature source that can be written; each call is written to storage at once. */
public interface FeatureStore<T extends FeatureType, F extends Feature> extends FeatureSource<T, F> {

    /** Appends the features (their ids are ignored) and returns their new ids in input order. */
    List<FeatureId> addFeatures(FeatureCollection<T, F> features) throws IOException;

    void removeFeatures(Filter filter) throws IOException;

    /** Sets the named attributes (the geometry by its attribute name) of every feature passing the filter. */
    void modifyFeatures(String[] names, Object[] values, Filter filter) throws IOException;
}

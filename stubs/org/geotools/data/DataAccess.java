/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.data;

import java.io.IOException;

import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

public interface DataAccess<T extends FeatureType, F extends Feature> {

    /** Creates the storage (files or table) of a new feature type. */
    void createSchema(T featureType) throws IOException;

    /** Closes files and connections; may be called more than once. */
    void dispose();
}

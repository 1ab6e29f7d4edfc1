/*
 * Stand-in for GeoTools' org.opengis API (GeoTools 2.x is not served): only the members this project and its stand-ins call.
 */
package org.opengis.feature;

import org.opengis.filter.identity.FeatureId;

public interface Feature {

    FeatureId getIdentifier();

    GeometryAttribute getDefaultGeometryProperty();
}

/*
 * Stand-in for GeoTools' org.opengis API (GeoTools 2.x is not served): only the members this project and its stand-ins call.
 */
package org.opengis.feature.type;

import java.util.Collection;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface FeatureType {

    Name getName();

    Collection<PropertyDescriptor> getDescriptors();

    GeometryDescriptor getGeometryDescriptor();

    CoordinateReferenceSystem getCoordinateReferenceSystem();
}

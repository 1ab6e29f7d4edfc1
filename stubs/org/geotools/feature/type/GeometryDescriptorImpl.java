/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.feature.type;

import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.GeometryType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** A geometry attribute: its binding is a JTS geometry class. */
public class GeometryDescriptorImpl extends AttributeDescriptorImpl implements GeometryDescriptor, GeometryType {

    private final CoordinateReferenceSystem crs;

    public GeometryDescriptorImpl(String name, Class<?> binding, CoordinateReferenceSystem crs) {
        super(name, binding, 0);
        this.crs = crs;
    }

    @Override public GeometryType getType() {
        // The descriptor is also its own GeometryType here, unlike GeoTools, which keeps the type
        // as a separate object.
        return this;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}

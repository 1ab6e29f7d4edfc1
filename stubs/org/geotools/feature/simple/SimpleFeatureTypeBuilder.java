/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import org.geotools.feature.type.AttributeDescriptorImpl;
import org.geotools.feature.type.GeometryDescriptorImpl;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** Builds a feature type: name, CRS and attributes in order (a JTS binding makes a geometry attribute). */
public class SimpleFeatureTypeBuilder {

    private String name;
    private CoordinateReferenceSystem crs;
    private int length;
    private final List<AttributeDescriptor> attrs = new ArrayList<AttributeDescriptor>();

    public void setName(String name) {
        this.name = name;
    }

    public void setCRS(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    /** Field length of the next attribute added. */
    public SimpleFeatureTypeBuilder length(int length) {
        this.length = length;
        return this;
    }

    public void add(String attrName, Class<?> binding) {
        if (Geometry.class.isAssignableFrom(binding)) {
            attrs.add(new GeometryDescriptorImpl(attrName, binding, crs));
        } else {
            attrs.add(new AttributeDescriptorImpl(attrName, binding, length));
        }
        length = 0;
    }

    public SimpleFeatureType buildFeatureType() {
        return new SimpleFeatureTypeImpl(name, attrs);
    }
}

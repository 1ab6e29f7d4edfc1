/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import org.geotools.filter.identity.FeatureIdImpl;
import org.opengis.feature.GeometryAttribute;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.identity.FeatureId;
import org.opengis.feature.type.GeometryDescriptor;

/** A feature: its id and one value per attribute of its type, in schema order. */
public class SimpleFeatureImpl implements SimpleFeature {

    private final String id;
    private final SimpleFeatureType type;
    private final List<Object> values;

    public SimpleFeatureImpl(List<Object> values, SimpleFeatureType type, String id) {
        this.id = id;
        this.type = type;
        this.values = new ArrayList<Object>(values);
        while (this.values.size() < type.getAttributeCount()) this.values.add(null);
    }

    public String getID() {
        return id;
    }

    public FeatureId getIdentifier() {
        return new FeatureIdImpl(id);
    }

    public SimpleFeatureType getFeatureType() {
        return type;
    }

    public Object getAttribute(String name) {
        int i = type.indexOf(name);
        return i < 0 ? null : values.get(i);
    }

    public Object getAttribute(int index) {
        return values.get(index);
    }

    public void setAttribute(String name, Object value) {
        int i = type.indexOf(name);
        if (i < 0) throw new IllegalArgumentException("Unknown attribute: " + name);
        values.set(i, value);
    }

    public void setAttribute(int index, Object value) {
        values.set(index, value);
    }

    public List<Object> getAttributes() {
        return new ArrayList<Object>(values);
    }

    public int getAttributeCount() {
        return values.size();
    }

    public Object getDefaultGeometry() {
        GeometryDescriptor gd = type.getGeometryDescriptor();
        return gd == null ? null : getAttribute(gd.getLocalName());
    }

    public void setDefaultGeometry(Object geometry) {
        GeometryDescriptor gd = type.getGeometryDescriptor();
        if (gd != null) setAttribute(gd.getLocalName(), geometry);
    }

    public GeometryAttribute getDefaultGeometryProperty() {
        return new GeometryAttribute() {
            public Object getValue() {
                return getDefaultGeometry();
            }
        };
    }

    @Override public String toString() {
        // Gives only the id followed by the values, while GeoTools' text also names the class and
        // the feature type.
        return id + values;
    }
}

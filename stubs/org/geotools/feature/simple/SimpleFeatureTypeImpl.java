/*
 * Stand-in for GeoTools 2.x (not served): only the members this project and its stand-ins call.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.geotools.feature.NameImpl;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.Name;
import org.opengis.feature.type.PropertyDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** A flat feature type: a name and its attributes in order; the first geometry attribute is the default one. */
public class SimpleFeatureTypeImpl implements SimpleFeatureType {

    private final Name name;
    private final List<AttributeDescriptor> attrs;

    /**
     * This stub takes a plain name string and only the attribute list, and always makes the first
     * geometry attribute the default one; the GeoTools constructor takes a Name, an explicit
     * default geometry, restrictions, a super type and a description.
     */
    public SimpleFeatureTypeImpl(String name, List<AttributeDescriptor> attrs) {
        this.name = new NameImpl(name);
        this.attrs = Collections.unmodifiableList(new ArrayList<AttributeDescriptor>(attrs));
    }

    public Name getName() {
        return name;
    }

    public String getTypeName() {
        return name.getLocalPart();
    }

    public List<AttributeDescriptor> getAttributeDescriptors() {
        return attrs;
    }

    public Collection<PropertyDescriptor> getDescriptors() {
        return new ArrayList<PropertyDescriptor>(attrs);
    }

    public int getAttributeCount() {
        return attrs.size();
    }

    public AttributeDescriptor getDescriptor(int index) {
        return attrs.get(index);
    }

    public AttributeDescriptor getDescriptor(String attrName) {
        int i = indexOf(attrName);
        return i < 0 ? null : attrs.get(i);
    }

    public int indexOf(String attrName) {
        for (int i = 0; i < attrs.size(); i++) {
            if (attrs.get(i).getLocalName().equals(attrName)) return i;
        }
        return -1;
    }

    public GeometryDescriptor getGeometryDescriptor() {
        for (AttributeDescriptor ad : attrs) {
            if (ad instanceof GeometryDescriptor) return (GeometryDescriptor) ad;
        }
        return null;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        GeometryDescriptor gd = getGeometryDescriptor();
        return gd == null ? null : gd.getCoordinateReferenceSystem();
    }
}

/*
 * Stand-in for GeoTools' org.opengis API (GeoTools 2.x is not served): only the members this project and its stand-ins call.
 */
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.FeatureType;

public interface SimpleFeatureType extends FeatureType {

    String getTypeName();

    /** All attributes in schema order, the geometry included. */
    List<AttributeDescriptor> getAttributeDescriptors();

    int getAttributeCount();

    AttributeDescriptor getDescriptor(int index);

    AttributeDescriptor getDescriptor(String name);

    /** Position of the attribute, -1 when absent. */
    int indexOf(String name);
}

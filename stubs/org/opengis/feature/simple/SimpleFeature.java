/*
 * Stand-in for GeoTools' org.opengis API (GeoTools 2.x is not served): only the members this project and its stand-ins call.
 */
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.Feature;

public interface SimpleFeature extends Feature {

    String getID();

    SimpleFeatureType getFeatureType();

    Object getAttribute(String name);

    Object getAttribute(int index);

    void setAttribute(String name, Object value);

    void setAttribute(int index, Object value);

    List<Object> getAttributes();

    int getAttributeCount();

    Object getDefaultGeometry();

    void setDefaultGeometry(Object geometry);
}

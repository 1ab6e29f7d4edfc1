/*
 * Stand-in for GeoTools' org.opengis API (GeoTools 2.x is not served): only the members this project and its stand-ins call.
 */
package org.opengis.feature.type;

/**
 * getLength exists only in this stub; GeoAPI's AttributeDescriptor has no such method.
 */
public interface AttributeDescriptor extends PropertyDescriptor {

    AttributeType getType();

    String getLocalName();

    /** Field length of a String attribute (0 = default); the stores use it when they create a schema. */
    int getLength();
}

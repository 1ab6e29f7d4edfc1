/*
 * Stand-in for GeoTools' org.opengis API (GeoTools 2.x is not served): only the members this project and its stand-ins call.
 */
package org.opengis.feature.type;

public interface AttributeType extends PropertyType {
}

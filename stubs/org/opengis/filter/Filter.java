/*
 * Stand-in for GeoTools' org.opengis API (GeoTools 2.x is not served): only the members this project and its stand-ins call.
 */
package org.opengis.filter;

public interface Filter {

    /** Whether the object (a feature) passes the filter. */
    boolean evaluate(Object object);
}

/*
 * Stand-in for GeoTools' org.opengis API (GeoTools 2.x is not served): only the members this project and its stand-ins call.
 */
package org.opengis.filter;

import java.util.Set;

/** A filter that passes the features with the given ids. */
public interface Id extends Filter {

    /**
     * GeoAPI's Id declares this as returning Set<Object>, not Set<String>.
     */
    Set<String> getIDs();
}

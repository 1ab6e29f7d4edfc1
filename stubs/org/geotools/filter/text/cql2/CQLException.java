/*
 * Stand-in for GeoTools' ECQL (GeoTools 2.x is not served): the checked exception ECQL.toFilter throws
 * for malformed query text.
 */
package org.geotools.filter.text.cql2;

/**
 * Extends Exception directly, while GeoTools' class extends a parser exception.
 */
public class CQLException extends Exception {

    public CQLException(String message) {
        super(message);
    }
}

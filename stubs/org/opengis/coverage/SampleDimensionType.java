/*
 * Stand-in for GeoTools' org.opengis API (GeoTools 2.x is not served): only the members this project and its stand-ins call.
 */
package org.opengis.coverage;

/**
 * An enum of four values here; in GeoAPI it is a CodeList that also has other widths, such as
 * UNSIGNED_16BITS.
 */
public enum SampleDimensionType {
    SIGNED_32BITS, REAL_32BITS, REAL_64BITS, UNSIGNED_8BITS
}

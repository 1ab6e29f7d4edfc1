/*
 * These values only name the map's unit; no conversion factors are attached to them.
 */
package org.d2m2.data;

/**
 * Length unit of the map the network diagram was drawn on.
 */
public enum MapUnit {
    KILOMETER, METER, CENTIMETER, MILLIMETER, NAUTICAL_MILE, INCH, FOOT, YARD, MILE,
    FOOT_SURVEY_US, DEGREE_ANGLE
}

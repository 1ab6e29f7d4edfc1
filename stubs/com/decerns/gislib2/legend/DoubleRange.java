/*
 * Stand-in for the maker's map library com.decerns.gislib2 (which can't be had): only the members
 * this project and the other stand-in parts call.
 */
package com.decerns.gislib2.legend;

/** A closed range of values [min, max], the value of one class of a range legend. */
public class DoubleRange {

    private final double min;
    private final double max;

    public DoubleRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public boolean contains(double v) {
        return v >= min && v <= max;
    }

    /** "min : max", read back by the legend editor. */
    @Override public String toString() {
        return Double.toString(min) + " : " + Double.toString(max);
    }
}

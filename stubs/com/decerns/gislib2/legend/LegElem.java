/*
 * Stand-in for the maker's map library com.decerns.gislib2 (which can't be had): only the members
 * this project and the other stand-in parts call.
 */
package com.decerns.gislib2.legend;

import java.awt.Color;
import java.util.Vector;

/** One legend class: its colour, label and values (DoubleRanges, Integers or Strings). */
public class LegElem {

    private Color fillColor = Color.LIGHT_GRAY;
    private String textLabel;
    private Vector<Object> vecValue;

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public String getTextLabel() {
        return textLabel;
    }

    public void setTextLabel(String textLabel) {
        this.textLabel = textLabel;
    }

    public Vector<Object> getVecValue() {
        return vecValue;
    }

    public void setVecValue(Vector<Object> vecValue) {
        this.vecValue = vecValue;
    }
}

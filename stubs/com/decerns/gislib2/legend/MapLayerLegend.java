/*
 * Stand-in for the maker's map library com.decerns.gislib2 (which can't be had): only the members
 * this project and the other stand-in parts call.
 */
package com.decerns.gislib2.legend;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

/**
 * A layer's symbology. Type -1 = single symbol, 1 = double ranges, 2 = integer values, 3 = string
 * values (classes in getVecElems()). Point types: 10 circle, 11 cross, 12 square, 13 star,
 * 14 triangle, 15 x. Alpha (0..255) applies to all colours.
 */
public class MapLayerLegend {

    private int type = -1;
    private Vector<LegElem> vecElems;
    private String title;
    private int defPointType = 10;
    private float defPointSize = 6;
    private Color defLineColor = new Color(40, 60, 120);
    private Color defFillColor = new Color(120, 170, 220);
    private int[] defLineType;
    private int defLineWidth = 1;
    private int alpha = 255;
    private Font labelFont = new Font("Arial", Font.PLAIN, 10);
    private Color labelColor = Color.BLACK;
    private Color labelHaloColor = Color.WHITE;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The classes, or null when there are none. */
    public Vector<LegElem> getVecElems() {
        return vecElems;
    }

    public void setVecElems(Vector<LegElem> vecElems) {
        this.vecElems = vecElems;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDefPointType() {
        return defPointType;
    }

    public void setDefPointType(int defPointType) {
        this.defPointType = defPointType;
    }

    public float getDefPointSize() {
        return defPointSize;
    }

    public void setDefPointSize(float defPointSize) {
        this.defPointSize = defPointSize;
    }

    public Color getDefLineColor() {
        return defLineColor;
    }

    public void setDefLineColor(Color defLineColor) {
        this.defLineColor = defLineColor;
    }

    public Color getDefFillColor() {
        return defFillColor;
    }

    public void setDefFillColor(Color defFillColor) {
        this.defFillColor = defFillColor;
    }

    /** Dash pattern {line, space, ...}; null = solid. */
    public int[] getDefLineType() {
        return defLineType;
    }

    public void setDefLineType(int[] defLineType) {
        this.defLineType = defLineType;
    }

    public int getDefLineWidth() {
        return defLineWidth;
    }

    public void setDefLineWidth(int defLineWidth) {
        this.defLineWidth = defLineWidth;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
    }

    public Color getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
    }

    public Color getLabelHaloColor() {
        return labelHaloColor;
    }

    public void setLabelHaloColor(Color labelHaloColor) {
        this.labelHaloColor = labelHaloColor;
    }
}

/*
 * Stand-in for the maker's map library com.decerns.gislib2 (which can't be had): only the members
 * this project and the other stand-in parts call.
 */
package com.decerns.gislib2.legend;

/** A layer's legend together with its layer type (0..5), classification and label attributes. */
public class LayerLegInfo {

    private final int layerType;
    private final MapLayerLegend legend;
    private String layerID;
    private String attrName;
    private int attrType = -1;
    private String labelAttrName;
    private double noDataValue = Double.NaN;

    /** A null legend is replaced by a default one. */
    public LayerLegInfo(int layerType, MapLayerLegend legend) {
        this.layerType = layerType;
        this.legend = legend == null ? new MapLayerLegend() : legend;
    }

    public MapLayerLegend getLayerLegend() {
        return legend;
    }

    public int getLayerType() {
        return layerType;
    }

    public String getLayerID() {
        return layerID;
    }

    public void setLayerID(String layerID) {
        this.layerID = layerID;
    }

    /** The classification attribute ("CELL_VALUE" for grids), or null. */
    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    /** Attribute type code 11..16 of the classification attribute, -1 if none. */
    public int getAttrType() {
        return attrType;
    }

    public void setAttrType(int attrType) {
        this.attrType = attrType;
    }

    /** The attribute shown as text labels, null for no labels. */
    public String getLabelAttrName() {
        return labelAttrName;
    }

    public void setLabelAttrName(String labelAttrName) {
        this.labelAttrName = labelAttrName;
    }

    public double getNoDataValue() {
        return noDataValue;
    }

    public void setNoDataValue(double noDataValue) {
        this.noDataValue = noDataValue;
    }
}

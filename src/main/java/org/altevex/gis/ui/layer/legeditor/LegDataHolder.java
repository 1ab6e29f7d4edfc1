/*
 * Gathers what a legend editor needs for one map layer: its title, its legend info, and two lists
 * of attribute descriptions. The constructor validates its inputs, then fills the lists from the
 * layer's legend type. Vector layers get one entry per non-geometry attribute. Grid layers get a
 * single cell-value entry. The legend list holds only attributes with codes 11 to 14, and their
 * descriptions gain a "[min : max]" suffix when values allow it. getVecLayerAttrsList builds a
 * similar list for any vector layer on demand, without touching instance state.
 */
package org.altevex.gis.ui.layer.legeditor;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.legend.LayerLegInfo;
import com.decerns.gislib2.utils.GisUtils;

import java.util.List;
import java.util.Vector;

import org.altevex.gis.ui.utils.ListElem;
import org.altevex.gis.utils.Utils;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.ViewType;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.feature.FeatureCollection;
import org.geotools.map.MapLayer;
import org.opengis.coverage.SampleDimensionType;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

public class LegDataHolder  {

    private String layerTitle = null;

    private LayerLegInfo layerLegInfo = null;

    /**
     * Attributes usable for a legend, with range suffixes; stays null for legend types other than
     * 1, 2, 3 and 5.
     */
    private Vector<ListElem> vecLegAttrs = null;

    /**
     * Every non-geometry attribute, without range suffixes.
     */
    private Vector<ListElem> vecAllAttrs = null;

    /**
     * Throws when the ID or controller is null, or when the layer or its legend is not found. A
     * layer without a title falls back to its ID as the title.
     */
    public LegDataHolder(String layerID, MapController mapController) throws Exception {
        if (layerID == null) throw new Exception("LegDataHolder - LayerID is not specified!");

        if (mapController == null) throw new Exception("LegDataHolder - Map context is not initialized!");

        MapLayer mapLayer = mapController.getMapData().getMapLayerByID(layerID);
        if (mapLayer == null) throw new Exception("LegDataHolder - Map layer with the given ID is not found!");

        this.layerTitle = mapLayer.getTitle();
        if (this.layerTitle == null) this.layerTitle = layerID;

        this.layerLegInfo = mapController.getMapData().getMapLayerLegend(layerID);
        if (this.layerLegInfo == null) throw new Exception("LegDataHolder - Legend data are not available!");

        int ltype = this.layerLegInfo.getLayerType();

        switch (ltype) {
            // vector layers
            case 1:
            case 2:
            case 3:
                fillAttrDescrVecs2(mapLayer);
                break;

            // grid coverage layer
            case 5:
                fillAttrDescrVecs1(mapLayer);
                break;
        }
    }


    /**
     * Reads the whole coverage (read(null)) in its geophysics view and inspects only the first
     * sample dimension. Floating-point samples get code 13 and all others code 11. Both lists get
     * one entry named CELL_VALUE at index 0. If the raster range is, say, 0.0 to 12.5, the legend
     * entry's description becomes the type text plus " [0.0 : 12.5]".
     */
    private void fillAttrDescrVecs1(MapLayer mapLayer) throws Exception {
        AbstractGridCoverage2DReader reader = GisUtils.getGridCoverageReader(mapLayer);
        if (reader == null) throw new Exception("LegDataHolder.fillAttrDescrVecs1 - " +
                                                "Unable to get reader for grid coverage!");

        GridCoverage2D coverage = reader.read(null).view(ViewType.GEOPHYSICS);
        
        SampleDimensionType sdtype = coverage.getSampleDimension(0).getSampleDimensionType();
        int type = -1;
        if (sdtype == SampleDimensionType.REAL_32BITS || sdtype == SampleDimensionType.REAL_64BITS) {
            type = 13;
        }
        else {
            type = 11;
        }

        String name = "CELL_VALUE";
        String descr = Utils.getDataTypeAsStr(type);

        vecAllAttrs = new Vector<ListElem>();
        vecAllAttrs.addElement(new ListElem(0, type, name, descr));

        vecLegAttrs = new Vector<ListElem>();

        double[] range = GisUtils.getRasterMinMaxValues(mapLayer, 0);
        if (range != null) {
            descr += " [" + range[0] + " : " + range[1] + "]";
        }

        vecLegAttrs.addElement(new ListElem(0, type, name, descr));
    }


    /**
     * Walks the schema in order and skips any attribute whose binding is the geometry binding or a
     * supertype of it. The schema position i is stored, so indexes jump over the skipped geometry
     * column. Each remaining attribute goes into the all-attributes list; only codes 11 to 14 also
     * go into the legend list, with a range suffix when one can be computed.
     */
    private void fillAttrDescrVecs2(MapLayer mapLayer) throws Exception {
        FeatureCollection features = mapLayer.getFeatureSource().getFeatures();

        SimpleFeatureType ftype = (SimpleFeatureType)features.getSchema();

        Class geomType = ftype.getGeometryDescriptor().getType().getBinding();

        List<AttributeDescriptor> attrDescrList = ftype.getAttributeDescriptors();

        vecLegAttrs = new Vector<ListElem>();
        vecAllAttrs = new Vector<ListElem>();

        for (int i = 0; i < attrDescrList.size(); i++) {
            AttributeDescriptor attrDescr = attrDescrList.get(i);


            if (attrDescr.getType().getBinding().isAssignableFrom(geomType) == false) {

                String name = attrDescr.getLocalName();

                int type = GisUtils.getAttributeType(attrDescr.getType().getBinding());

                boolean suitable = true;

                if (!(type == 11 || type == 12 || type == 13 || type == 14)) {
                    suitable = false;
                }

                String descr = Utils.getDataTypeAsStr(type);

                vecAllAttrs.addElement(new ListElem(i, type, name, descr));

                if (suitable) {
                    String rangeDescr = getAttrRangeDescr(mapLayer, name);
                    if (rangeDescr != null) {
                        descr += " " + rangeDescr;
                    }

                    vecLegAttrs.addElement(new ListElem(i, type, name, descr));
                }
            } 
        }
    }

    /**
     * Returns null when the layer has no values for the attribute, or when getMinMax finds no
     * usable spread.
     */
    private String getAttrRangeDescr(MapLayer mapLayer, String attrName) {
        Object[] attrVal = GisUtils.getAttributeValues(mapLayer, attrName);

        if (attrVal != null && attrVal.length > 0) {
            Double[] minMax = getMinMax(attrVal);
            if (minMax == null) return null;

            return "[" + minMax[0] + " : " + minMax[1] + "]";
        }

        return null;
    }


    /**
     * Parses each non-null value through toString. One unparsable value makes the whole result
     * null. A null array, all-null values, or a spread of zero also give null. Example: {"3",
     * null, "1", "7"} gives {1.0, 7.0}, while {5, 5} gives null. The first value seeds both
     * bounds, so a value below min can never also exceed max.
     */
    private Double[] getMinMax(Object[] data) {

        if (data == null) return null;

        Double min = null, max = null;

        try {
            for (int i = 0; i < data.length; i++) {
                Object obj = data[i];
                if (obj == null) continue;

                Double val = new Double(obj.toString());

                if (min == null && max == null) {
                    min = val;
                    max = val;
                }
                else {
                    if (val < min) min = val;
                    else if (val > max) max = val;
                }
            }
        }
        catch(Exception e) {
            return null;
        }

        if (min == null || max == null) return null;

        if (min >= max) return null;

        return new Double[] { min, max };
    }



    public String getLayerTitle() {
        return this.layerTitle;
    }


    public LayerLegInfo getLayerLegInfo() {
        return this.layerLegInfo;
    }


    public Vector<ListElem> getVecLegAttrs() {
        return this.vecLegAttrs;
    }


    public Vector<ListElem> getVecAllAttrs() {
        return this.vecAllAttrs;
    }


    /**
     * Accepts only layers whose type code is 1, 2 or 3 and throws otherwise. It applies the same
     * geometry skip and schema indexing as fillAttrDescrVecs2. needAll keeps attributes of every
     * type code instead of only 11 to 14, and needMinMax appends the range suffix. It returns null
     * rather than an empty vector when nothing qualifies.
     */
    public Vector<ListElem> getVecLayerAttrsList(MapLayer mapLayer,
                                                 boolean needAll, boolean needMinMax) throws Exception {

        int ltype = GisUtils.getMapLayerType(mapLayer);
        if (!(ltype == 1 || ltype == 2 || ltype == 3)) {
            throw new Exception("LegDataHolder.getVecLayerAttrsList - " +
                                "Map layer type is not correct (have to be vector layer)!");
        }

        FeatureCollection features = mapLayer.getFeatureSource().getFeatures();

        SimpleFeatureType ftype = (SimpleFeatureType)features.getSchema();

        Class geomType = ftype.getGeometryDescriptor().getType().getBinding();

        List<AttributeDescriptor> attrDescrList = ftype.getAttributeDescriptors();

        Vector<ListElem> elems = new Vector<ListElem>();

        for (int i = 0; i < attrDescrList.size(); i++) {
            AttributeDescriptor attrDescr = attrDescrList.get(i);

            if (attrDescr.getType().getBinding().isAssignableFrom(geomType) == false) {

                String name = attrDescr.getLocalName();

                int type = GisUtils.getAttributeType(attrDescr.getType().getBinding());

                if (needAll == false && !(type == 11 || type == 12 || type == 13 || type == 14)) {
                    continue;
                }

                String descr = Utils.getDataTypeAsStr(type);

                if (needMinMax) {
                    String rangeDescr = getAttrRangeDescr(mapLayer, name);
                    if (rangeDescr != null) {
                        descr += " " + rangeDescr;
                    }
                }

                elems.addElement(new ListElem(i, type, name, descr));
            }
        }

        if (elems.size() <= 0) return null;

        return elems;
    }

}

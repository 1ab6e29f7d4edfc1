/*
 * Keeps a set of named alternatives, each mapping layer identifiers to the feature identifiers
 * chosen on that layer, plus per-layer attribute descriptions read along with them. The XML
 * constructor fills both maps from SPALT elements. The add and delete methods then edit the
 * alternative map in place. toXml writes the alternatives back, and when saveAttributes is set it
 * reads current attribute values from the project's map layers rather than from the parsed
 * descriptions. Most methods signal empty or missing input by returning null or false rather than
 * throwing, so callers must check results.
 */
package org.altevex.gis;

import com.decerns.gislib2.utils.GisUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.altevex.gis.utils.Utils;
import org.geotools.map.MapLayer;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpatialAlts {

    /**
     * Null after the XML constructor, so attributesToXml returns null and toXml writes no ATTRS
     * blocks until setParentPrj supplies a project.
     */
    private Project parentPrj = null;
    private boolean saveAttributes = true; // Сохранять значения атрибутов
    /**
     * Both maps stay null until parsing or the first addAlternative call creates the alternative
     * map. An alternative's value may be null when it has no layers yet, and every reader skips or
     * returns null in that case.
     */
    private LinkedHashMap<String, LinkedHashMap<String, Vector<String>>> mapAlts = null; // Ассоциативная совокупность пространственных альтернатив
            //ключ - наименование альтернативы
            //значение - ассоциативная коллекция "слои - идентификаторы выделенных пространственных объектов"
    private LinkedHashMap<String, LinkedHashMap<String, Vector<AttrDescr>>> mapAltLayerAttrs = null;
            //ключ - наименование альтернативы
            //значение - ассоциативная коллекция "слои - описания атрибутов"

    public SpatialAlts(Project prj) {
        // Only the project is stored here; the alternative map is created later by addAlternative.
        parentPrj = prj;
    }

    public SpatialAlts(Element parentElem) {
        // Any exception, such as a non-numeric ATTRTYPE, is only printed, so the object keeps
        // whatever alternatives were parsed before the failure.
        try {
            parseSpatialAlts(parentElem);
        } catch (Exception ex) {
            System.err.println("SpatialAlts.SpatialAlts - " + ex.toString());
        }
    }

    private void parseSpatialAlts(Element parentElem) throws Exception {

        //Найдем все узлы определений пространственных альтернатив
        NodeList elemNodes = parentElem.getElementsByTagName("SPALT");
        // With no SPALT elements, both maps stay null, and getAlternativeNames returns null rather
        // than an empty list.
        if (elemNodes != null && elemNodes.getLength() > 0) {
            mapAlts = new LinkedHashMap<String, LinkedHashMap<String, Vector<String>>>();
            mapAltLayerAttrs = new LinkedHashMap<String, LinkedHashMap<String, Vector<AttrDescr>>>();
            //Обрабатываем все блоки определения
            for (int i = 0; i < elemNodes.getLength(); i++) {
                Element spAltElem = (Element) elemNodes.item(i);
                //Наименование очередной альтернативы
                String altName = getSimpleElemValueAsStr(spAltElem, "SPALTNAME");
                //Определения очередной альтернативы
                LinkedHashMap<String, Vector<String>> mapAltLayers = null;
                // Both per-alternative maps are created lazily, so an alternative with no usable
                // layers or attributes is stored with a null value rather than an empty map.
                LinkedHashMap<String, Vector<AttrDescr>> mapLayerAttrs = null;
                //Обрабатываем узлы определения слоев
                NodeList layerNodes = spAltElem.getElementsByTagName("SPALTLAYER");
                // getElementsByTagName searches all descendants, so the SPALTLAYERS wrapper
                // written by toXml needs no step of its own here.
                if (layerNodes != null && layerNodes.getLength() > 0) {
                    //Обрабатываем все блоки определений слоев
                    for (int j = 0; j < layerNodes.getLength(); j++) {
                        Element layerElem = (Element) layerNodes.item(j);
                        //Идентификатор слоя
                        String lid = getSimpleElemValueAsStr(layerElem, "LID");
                        //идентификаторы векторных объектов слоя
                        String fids = getSimpleElemValueAsStr(layerElem, "FIDS");
                        Vector<String> vecFids = convertStrToVecOfStrs(fids, ";");
                        // A layer with missing or empty FIDS gets no entry in the feature map, but
                        // its attributes below are still collected under the same lid.
                        if (vecFids != null) {
                            if (mapAltLayers == null) {
                                mapAltLayers = new LinkedHashMap<String, Vector<String>>();
                            }
                            //добавляем определение слоя
                            mapAltLayers.put(lid, vecFids);
                        }
                        //Собираем описания атрибутов слоя
                        NodeList layerAttrsNodes = layerElem.getElementsByTagName("ATTR");
                        if (layerAttrsNodes != null && layerAttrsNodes.getLength() > 0) {
                            Vector<AttrDescr> vecAttrs = new Vector<AttrDescr>();
                            //Собираем описания всех атрибутов
                            for (int k = 0; k < layerAttrsNodes.getLength(); k++) {
                                Element layerAttrElem = (Element) layerAttrsNodes.item(k);
                                //Наименование атрибута
                                String attrName = getSimpleElemValueAsStr(layerAttrElem, "ATTRNAME");
                                //Тип атрибута
                                String attrTypeAsStr = getSimpleElemValueAsStr(layerAttrElem, "ATTRTYPE");
                                // A missing ATTRTYPE gives null here, and parseInt then throws;
                                // the constructor catches it and parsing of all remaining
                                // alternatives stops.
                                int attrType = Integer.parseInt(attrTypeAsStr);
                                //Значения атрибута
                                String attrValuesAsStr = getSimpleElemValueAsStr(layerAttrElem, "ATTRVALUE");
                                //Описываем очередной атрибут
                                AttrDescr attrDescr = new AttrDescr(attrName);
                                attrDescr.setAttrType(attrType);
                                attrDescr.setAttrValues(attrValuesAsStr, ";");
                                //Добавляем атрибут в общую коллекцию атрибутов слоя
                                vecAttrs.addElement(attrDescr);
                            }
                            if (vecAttrs.size() > 0) {
                                if (mapLayerAttrs == null) {
                                    mapLayerAttrs = new LinkedHashMap<String, Vector<AttrDescr>>();
                                }
                                //Добавляем атрибуты в общую коллекцию
                                mapLayerAttrs.put(lid, vecAttrs);
                            }
                        }
                    }
                }
                // Reusing a name replaces the earlier alternative's entries, because put
                // overwrites the existing key.
                mapAlts.put(altName, mapAltLayers);
                mapAltLayerAttrs.put(altName, mapLayerAttrs);
            }
        }
    }

    /**
     * Reads the text of the first matching descendant, at any depth, and returns null when none
     * exists or when its first child is not character data.
     */
    private String getSimpleElemValueAsStr(Element parentElem, String nodeName) {
        String res = null;
        try {
            NodeList nlist = parentElem.getElementsByTagName(nodeName);
            if (nlist != null && nlist.getLength() > 0) {
                res = getCharacterDataFromElement((Element) nlist.item(0));
            }
            return res;
        } catch (Exception ex) {
            System.err.println("SpatialAlts.getSimpleElemValueAsStr - " + ex.toString());
            return null;
        }
    }

    /**
     * Only the first child is read, so an empty element gives null, and text split across several
     * child nodes is truncated to its first part. CDATA sections and comments also implement
     * CharacterData and would be returned too.
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return null;
    }

    /**
     * Returns null instead of an empty vector for null or empty input. For example, "f1;f2" gives
     * [f1, f2], while ";" gives null because split drops trailing empty strings and leaves no
     * elements.
     */
    private Vector<String> convertStrToVecOfStrs(String str, String delimiter) {
        if (str == null || str.length() <= 0) {
            return null;
        }
        if (delimiter == null || delimiter.length() <= 0) {
            return null;
        }
        // String.split treats the delimiter as a regular expression; ";" has no special meaning,
        // so it splits literally.
        String[] arr = str.split(delimiter);
        Vector<String> vec = new Vector<String>();
        for (int i = 0; i < arr.length; i++) {
            vec.addElement(arr[i]);
        }
        if (vec.size() > 0) {
            return vec;
        } else {
            return null;
        }
    }

    /**
     * Builds an ATTRS block from the live layer data for the features selected in one alternative
     * and layer. It needs a parent project, an existing alternative and an existing layer entry.
     */
    private String attributesToXml(String altName, String lid) {
        if (parentPrj == null) {
            return null;
        }
        if (mapAlts == null || mapAlts.size() <= 0) {
            return null;
        }
        LinkedHashMap<String, Vector<String>> layerFids = mapAlts.get(altName);
        if (layerFids == null) {
            return null;
        }
        //Собираем идентификаторы выбранных пространственных объектов
        Vector<String> fids = layerFids.get(lid);
        if (fids == null) {
            return null;
        }
        //Получаем данный слой
        MapLayer mapLayer = parentPrj.getMapController().getMapData().getMapLayerByID(lid);
        // The result is keyed by descriptor strings, and each value maps a feature id to that
        // feature's attribute value.
        LinkedHashMap<String, LinkedHashMap<String, Object>> attrs = GisUtils.getVectorFeatureAttrs(mapLayer, fids);
        if (attrs == null) {
            return null;
        }
        String xml = "<ATTRS>";
        //конвертируем в XML
        Iterator<String> itr1 = attrs.keySet().iterator();
        while (itr1.hasNext()) {
            String key = itr1.next();
            // Each key must hold at least five ";"-separated parts; the fourth becomes ATTRNAME
            // and the fifth ATTRTYPE. Fewer parts throw ArrayIndexOutOfBoundsException, which
            // toXml does not catch.
            String[] keyElems = key.split(";");
            xml += "<ATTR>" + "<ATTRNAME>" + Utils.getXmlFormattedText(keyElems[3]) + "</ATTRNAME>";
            xml += "<ATTRTYPE>" + keyElems[4] + "</ATTRTYPE>";
            //Собираем значения атрибута по многим объектам
            xml += "<ATTRVALUE>";
            boolean first = true;
            LinkedHashMap<String, Object> attrVals = attrs.get(key);
            Iterator<String> itr2 = attrVals.keySet().iterator();
            while (itr2.hasNext()) {
                //Идентификатор объекта
                String fid = itr2.next();
                //Значение атрибута для объекта
                Object val = attrVals.get(fid);
                // The values are joined as fid=value pairs separated by ";". For example, features
                // a and b with values 5 and null give "a=5;b=", and the empty text after "=" marks
                // the null.
                if (!first) {
                    xml += ";";
                }
                xml += Utils.getXmlFormattedText(fid) + "=";
                if (val != null) {
                    xml += Utils.getXmlFormattedText(val.toString());
                }
                if (first) {
                    first = false;
                }
            }
            xml += "</ATTRVALUE></ATTR>";
        }
        xml += "</ATTRS>";
        return xml;
    }

    /**
     * Scans alternatives in insertion order and compares layer ids without regard to case. It
     * returns the first alternative that lists the layer in its feature map, even when that
     * alternative has no attribute descriptions for it.
     */
    private String findFirstAltContainsLayer(String lid) {
        if (lid == null) {
            return null;
        }
        Vector<String> alts = getAlternativeNames();
        if (alts == null) {
            return null;
        }
        for (int i = 0; i < alts.size(); i++) {
            String altName = alts.get(i);
            Vector<String> lids = getAlternativeLids(altName);
            //Альтернатива может не содержать ни одного слоя
            if (lids == null) {
                continue;
            }
            for (int j = 0; j < lids.size(); j++) {
                String lid2 = lids.get(j);
                if (lid.equalsIgnoreCase(lid2)) {
                    return altName;
                }
            }
        }
        return null;
    }

    public Project getParentPrj() {
        return parentPrj;
    }

    public void setParentPrj(Project parentPrj) {
        this.parentPrj = parentPrj;
    }

    public boolean isSaveAttributes() {
        return saveAttributes;
    }

    public void setSaveAttributes(boolean save) {
        this.saveAttributes = save;
    }

    /**
     * Добавление новой пространственной альтернативы
     */
    public boolean addAlternative(String altName) {
        // Blank or whitespace-only names are rejected, and so are duplicates. A new alternative
        // starts with a null layer map, so it is written to XML with a name only.
        if (altName == null || altName.trim().length() <= 0) {
            return false;
        }
        if (mapAlts == null) {
            mapAlts = new LinkedHashMap<String, LinkedHashMap<String, Vector<String>>>();
        }
        if (mapAlts.containsKey(altName)) {
            return false;
        }
        mapAlts.put(altName, null);
        return true;
    }

    /**
     * Удаление пространственной альтернативы
     */
    public boolean deleteAlternative(String altName) {
        if (mapAlts == null) {
            return false;
        }
        if (altName == null) {
            return false;
        }
        // Only the feature map is changed; any parsed attribute descriptions for this name stay in
        // mapAltLayerAttrs. The method returns true even when the name was absent.
        mapAlts.remove(altName);
        return true;
    }

    /**
     * Добавление набора пространственных объектов
     */
    public boolean addFeatures(String altName, String lid, Vector<String> fids) {
        // mapAlts must already exist, for example through addAlternative or parsing, otherwise
        // nothing is stored.
        if (mapAlts == null) {
            return false;
        }
        if (altName == null || lid == null || fids == null) {
            return false;
        }
        // An unknown altName is not rejected: a new layer map is created and stored under it
        // below, which adds the alternative implicitly.
        LinkedHashMap<String, Vector<String>> layerFids = mapAlts.get(altName);
        if (layerFids == null) {
            layerFids = new LinkedHashMap<String, Vector<String>>();
        }
        Vector<String> vecLfids = layerFids.get(lid);
        if (vecLfids == null) {
            vecLfids = new Vector<String>();
        }
        //Объединяем итоговый набор
        vecLfids = Utils.getVecUnion(vecLfids, fids);
        //Сохраняем результат
        layerFids.put(lid, vecLfids);
        // Writing the maps back is required because both the layer map and the vector may be new
        // objects created above.
        mapAlts.put(altName, layerFids);
        return true;
    }

    /**
     * Удаление набора пространственных объектов
     */
    public boolean deleteFeatures(String altName, String lid, Vector<String> fids) {
        if (mapAlts == null) {
            return false;
        }
        if (altName == null || lid == null) {
            return false;
        }
        LinkedHashMap<String, Vector<String>> layerFids = mapAlts.get(altName);
        if (layerFids == null) {
            return false;
        }
        // A null fids argument means the whole layer should be removed; this path returns true
        // even when the layer was not present.
        if (fids == null) {
            //Удаляем слой целиком
            layerFids.remove(lid);
            mapAlts.put(altName, layerFids);
        } else {
            //Удаляем только указанные
            Vector<String> vecLFids = layerFids.get(lid);
            if (vecLFids == null) {
                return false;
            }
            //Удаление
            vecLFids.removeAll(fids);
            layerFids.put(lid, vecLFids);
            mapAlts.put(altName, layerFids);
        }
        return true;
    }

    /**
     * Удаление пространственных объектов слоя из всех альтернатив
     */
    public boolean deleteFeatures(String lid, Vector<String> fids) {
        // This applies the single-alternative removal to every alternative in insertion order.
        if (mapAlts == null) {
            return false;
        }
        if (lid == null) {
            return false;
        }
        // Calling put on an existing key of an insertion-ordered LinkedHashMap is not a structural
        // change, so this iterator stays valid.
        Iterator<String> itr = mapAlts.keySet().iterator();
        while (itr.hasNext()) {
            String altName = itr.next();
            LinkedHashMap<String, Vector<String>> layerFids = mapAlts.get(altName);
            //Альтернатива может не содержать ни одного слоя
            if (layerFids == null) {
                continue;
            }
            if (fids == null) {
                //Удаляем слой целиком
                layerFids.remove(lid);
                mapAlts.put(altName, layerFids);
            } else {
                //Удаляем только указанные
                Vector<String> vecLFids = layerFids.get(lid);
                // The loop returns false at the first alternative with layers that lacks lid, so
                // alternatives after it are left unchanged.
                if (vecLFids == null) {
                    return false;
                }
                //Удаление
                vecLFids.removeAll(fids);
                layerFids.put(lid, vecLFids);
                mapAlts.put(altName, layerFids);
            }
        }
        return true;
    }

    /**
     * Возвращает наименования всех пространственных альтернатив
     */
    public Vector<String> getAlternativeNames() {
        if (mapAlts == null || mapAlts.size() <= 0) {
            return null;
        }
        // The vector is a copy of the key set, in insertion order, so changing it does not rename
        // or remove any alternative.
        Vector<String> names = new Vector<String>(mapAlts.keySet());
        return names;
    }

    /**
     * Возвращает пространственную альтернативу по ее наименованию
     */
    public LinkedHashMap<String, Vector<String>> getAlternativeByName(String altName) {
        if (mapAlts == null || altName == null) {
            return null;
        }
        // The returned map is the stored one, so changes to it alter the alternative directly.
        // Null means either an unknown name or an alternative without layers.
        return mapAlts.get(altName);
    }

    /**
     * Возвращает перечень идентификаторов слоев, входящих в состав пространственной альтернативы
     */
    public Vector<String> getAlternativeLids(String altName) {
        if (mapAlts == null || altName == null) {
            return null;
        }
        LinkedHashMap<String, Vector<String>> layerFids = mapAlts.get(altName);
        if (layerFids == null) {
            return null;
        }
        // The result is a copy of the layer ids, which findFirstAltContainsLayer relies on for its
        // scan.
        return new Vector<String>(layerFids.keySet());
    }

    /**
     * Возвращает перечень идентификаторов выделенных пространственных объектов слоя для заданной
     * альтернативы
     */
    public Vector<String> getAlternativeLayerFids(String altName, String lid) {
        if (mapAlts == null || altName == null || lid == null) {
            return null;
        }
        LinkedHashMap<String, Vector<String>> layerFids = mapAlts.get(altName);
        if (layerFids == null) {
            return null;
        }
        Vector<String> vecLfids = layerFids.get(lid);
        if (vecLfids == null) {
            return null;
        }
        // The stored vector itself is returned, not a copy, so callers that modify it change the
        // alternative.
        return vecLfids;
    }

    /**
     * Возвращает перечень наименований атрибутов заданного слоя
     */
    public Vector<String> getLayerAttrNames(String lid) {
        // Attribute descriptions come only from the first alternative whose feature map contains
        // this layer.
        String altName = findFirstAltContainsLayer(lid);
        if (altName == null) {
            return null;
        }
        // A NullPointerException is possible when no attributes were parsed, or when that
        // alternative or layer has no descriptions. It is caught and turned into null.
        try {
            Vector<AttrDescr> attrs = mapAltLayerAttrs.get(altName).get(lid);
            Vector<String> names = new Vector<String>();
            for (int i = 0; i < attrs.size(); i++) {
                AttrDescr attrDescr = attrs.get(i);
                names.addElement(attrDescr.getAttrName());
            }
            return names;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Возвращает типы атрибутов слоя по его идентификатору
     */
    public LinkedHashMap<String, Class> getLayerAttrTypes(String lid) {
        String altName = findFirstAltContainsLayer(lid);
        if (altName == null) {
            return null;
        }
        try {
            // Same lookup and null handling as getLayerAttrNames. A repeated attribute name keeps
            // its first position in the map but takes the later type.
            Vector<AttrDescr> attrs = mapAltLayerAttrs.get(altName).get(lid);
            LinkedHashMap<String, Class> mapTypes = new LinkedHashMap<String, Class>();
            for (int i = 0; i < attrs.size(); i++) {
                AttrDescr attrDescr = attrs.get(i);
                mapTypes.put(attrDescr.getAttrName(), attrDescr.getAttrType());
            }
            return mapTypes;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Возвращает значения атрибута слоя для заданной альтернативы
     */
    public LinkedHashMap<String, Object> getAltLayerAttrValues(String altName, String lid, String attrName) {
        // Unlike the name and type lookups, this one uses the given alternative directly. It still
        // depends on parsed descriptions, because nothing else fills mapAltLayerAttrs.
        if (mapAltLayerAttrs == null || altName == null || lid == null || attrName == null) {
            return null;
        }
        LinkedHashMap<String, Vector<AttrDescr>> mapLayerAttrs = mapAltLayerAttrs.get(altName);
        if (mapLayerAttrs == null) {
            return null;
        }
        Vector<AttrDescr> vecAttrs = mapLayerAttrs.get(lid);
        if (vecAttrs == null) {
            return null;
        }
        for (int i = 0; i < vecAttrs.size(); i++) {
            AttrDescr attrDescr = vecAttrs.get(i);
            // Attribute names are compared without regard to case, and the first match wins.
            if (attrName.equalsIgnoreCase(attrDescr.getAttrName())) {
                return attrDescr.getAttrValues();
            }
        }
        return null;
    }

    /**
     * Удаляет слой из всех пространственных альтернатив
     */
    public boolean deleteLayerFromSpAlts(String lid) {
        // Returns false only when there are no alternatives at all. Otherwise it returns true
        // whether or not any alternative contained the layer.
        if (mapAlts == null || mapAlts.size() <= 0) {
            return false;
        }
        //Определения выбранных пространственных объектов
        Iterator<String> itr = mapAlts.keySet().iterator();
        while (itr.hasNext()) {
            String altName = itr.next();
            LinkedHashMap<String, Vector<String>> layerFids = mapAlts.get(altName);
            if (layerFids == null) {
                continue;
            }
            layerFids.remove(lid);
            mapAlts.put(altName, layerFids);
        }
        //Атрибуты
        if (mapAltLayerAttrs != null) {
            itr = mapAltLayerAttrs.keySet().iterator();
            while (itr.hasNext()) {
                String altName = itr.next();
                LinkedHashMap<String, Vector<AttrDescr>> layerAttrs = mapAltLayerAttrs.get(altName);
                if (layerAttrs == null) {
                    continue;
                }
                layerAttrs.remove(lid);
                mapAltLayerAttrs.put(altName, layerAttrs);
            }
        }
        return true;
    }

    /**
     * Returns null rather than an empty SPALTS element when there are no alternatives. The output
     * nests layers inside SPALTLAYERS, which the parser finds through its descendant search.
     */
    public String toXml() {
        if (mapAlts == null || mapAlts.size() <= 0) {
            return null;
        }
        String xml = "<SPALTS>";
        //Пространственные альтернативы
        Iterator<String> itr1 = mapAlts.keySet().iterator();
        while (itr1.hasNext()) {
            String altName = itr1.next();
            xml += "<SPALT>" + "<SPALTNAME>" + Utils.getXmlFormattedText(altName) + "</SPALTNAME>";
            //Определение альтернативы
            LinkedHashMap<String, Vector<String>> mapAltDef = mapAlts.get(altName);
            if (mapAltDef != null) {
                xml += "<SPALTLAYERS>";
                //Слои
                Iterator<String> itr2 = mapAltDef.keySet().iterator();
                while (itr2.hasNext()) {
                    String lid = itr2.next();
                    xml += "<SPALTLAYER>" + "<LID>" + Utils.getXmlFormattedText(lid) + "</LID>";
                    xml += "<FIDS>";
                    Vector<String> fids = mapAltDef.get(lid);
                    // An empty fids vector, which deleteFeatures can leave behind, writes an empty
                    // FIDS element; the parser then skips that layer's feature entry.
                    for (int i = 0; i < fids.size(); i++) {
                        if (i > 0) {
                            xml += ";";
                        }
                        xml += Utils.getXmlFormattedText(fids.get(i));
                    }
                    xml += "</FIDS>";
                    //Атрибуты
                    if (saveAttributes) {
                        String s = attributesToXml(altName, lid);
                        if (s != null) {
                            xml += s;
                        }
                    }
                    xml += "</SPALTLAYER>";
                }
                xml += "</SPALTLAYERS>";
            }
            xml += "</SPALT>";
        }
        xml += "</SPALTS>";
        return xml;
    }
}

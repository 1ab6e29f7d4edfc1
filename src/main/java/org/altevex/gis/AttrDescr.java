/*
 * Holds one attribute's name, an optional value type and a map from feature ID to value.
 * setAttrValues parses delimited FID=value text, converting each value by the current type, and
 * getAttrValueByFid reads the map back. Set the type first, since values parsed while it is null
 * stay strings.
 */
package org.altevex.gis;

import com.decerns.gislib2.utils.GisUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

class AttrDescr {
    
    private String attrName = null;
    private Class attrType = null;
    private LinkedHashMap<String, Object> attrValues = null;
    
    /**
     * Constructor
     * @param attrName attribute name
     */
    public AttrDescr(String attrName) {
        this.attrName = attrName;
        attrType = null;
        attrValues = null;        
    }
    
    /**
     * Constructor
     * @param attrName attribute name
     * @param attrType attribute type
     * @param attrValues FID/value attribute's pairs
     */
    public AttrDescr(String attrName, Class attrType, LinkedHashMap<String, Object> attrValues) {
        this.attrName = attrName;
        this.attrType = attrType;
        this.attrValues = attrValues;        
    }
    
    /**
     * Converts the string value to the attribute's type; returns the string itself on failure.
     */
    private Object getAttrValueAsObj(String attrValue) {
        if (this.attrType == null ) return attrValue;
        try {
            // Branches are tried in order and ask whether the type accepts the boxed class, so a
            // broad type such as Number takes the Integer branch: "2.5" then fails to parse and
            // comes back as the string "2.5".
            if ( attrType.isAssignableFrom(Integer.class) )
                return new Integer(attrValue);
            else if ( attrType.isAssignableFrom(Long.class) )
                return new Long(attrValue);
            else if ( attrType.isAssignableFrom(Double.class) )
                return new Double(attrValue);
            else if ( attrType.isAssignableFrom(String.class) )
                return new String(attrValue);
            else if ( attrType.isAssignableFrom(Boolean.class) )
                return new Boolean(attrValue);
            else if ( attrType.isAssignableFrom(Date.class) ) {
                // Uses the default locale's default date style; text that does not match throws
                // ParseException, and the catch returns the raw string.
                DateFormat df = DateFormat.getDateInstance();
                return df.parse(attrValue);
            }
            
            return attrValue;
        }
        catch (Exception ex) {
            System.err.println("SpatialAlts.getAttrValueAsObj - "+ex.toString());
            return attrValue;
        }
    }
    
    public String getAttrName() {
        return attrName;
    }
    
    public Class getAttrType() {
        return attrType;
    }
    
    public void setAttrType(int attrType) {
        this.attrType = GisUtils.getAttributeClass(attrType);
    }
    
    public LinkedHashMap<String, Object> getAttrValues() {
        return attrValues;
    }
    
    /**
     * Parses FID=value pairs separated by the delimiter
     * @param attrValuesAsStr 
     * @param delimiter 
     */
    public void setAttrValues(String attrValuesAsStr, String delimiter) {
        if ( attrValuesAsStr == null ) {
            this.attrValues = null;
            return;
        }
        // The delimiter is a regular expression, so "|" or "." need escaping. Empty input gives
        // one empty token, which is skipped, leaving an empty map rather than null.
        String[] arr = attrValuesAsStr.split(delimiter);
        if ( arr == null || arr.length <=0 ) {
            this.attrValues = null;
            return;            
        }
        this.attrValues = new LinkedHashMap<String, Object>();
        //parse attr values described as string
        for(int i = 0; i < arr.length; i++) {
            String token = arr[i];
            if ( token == null ) continue;
            // For "7=a=b" only "a" is kept, and "7=" gives one piece and is skipped. A repeated
            // FID overwrites the earlier value but keeps its first position.
            String[] arr2 = token.split("=");
            if ( arr2 == null || arr2.length < 2 ) continue;
            this.attrValues.put(arr2[0], getAttrValueAsObj(arr2[1]));
        }
    }
    
    public Object getAttrValueByFid(String fid) {
        // An unknown FID also returns null.
        if ( attrValues == null || fid == null ) return null;
        return attrValues.get(fid);
    }   
}

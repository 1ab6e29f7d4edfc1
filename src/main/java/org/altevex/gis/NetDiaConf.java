/*
 * Holds a site layer ID, a route layer ID and a model path, read from the first NETDIACONF element
 * under a parent DOM element and written back as XML text by toXml. The element constructor prints
 * parse errors and keeps whatever fields were set before the failure. isValid needs the path and
 * site ID but not the route ID.
 */
package org.altevex.gis;

import com.decerns.gislib2.utils.Utils;

import java.io.File;

import org.altevex.gis.ui.prj.SettingsPane;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NetDiaConf {
    
    private String siteLayerID = null;
    private String routeLayerID = null;
    private String lpsModelPath = null;
    
    /**
     * Constructor
     */
    public NetDiaConf() {
        
    }
    
    /**
     * Constructor
     * @param parentElem element containing the NETDIACONF element
     */
    public NetDiaConf(Element parentElem) {
        
        try {
            parseNetDiaConf(parentElem);
        }
        catch (Exception ex) {
            System.err.println("NetDiaConf.NetDiaConf - "+ex.toString());    
        }        
    }
    
    private void parseNetDiaConf(Element parentElem) throws Exception {
        
        // getElementsByTagName searches all descendants, not only direct children; with no match
        // every field stays null.
        NodeList elemNodes = parentElem.getElementsByTagName("NETDIACONF");
        if ( elemNodes == null || elemNodes.getLength() <= 0 ) return;
        Element elem = (Element) elemNodes.item(0);
        siteLayerID = Utils.getSimpleElemValueAsStr(elem, "SITES_LID");
        routeLayerID = Utils.getSimpleElemValueAsStr(elem, "ROUTES_LID");
        lpsModelPath = SettingsPane.searchResourcePath( Utils.getSimpleElemValueAsStr(elem, "LPS_PATH") );
    }

    public String getSiteLayerID() {
        return siteLayerID;
    }

    public void setSiteLayerID(String siteLayerID) {
        this.siteLayerID = siteLayerID;
    }

    public String getRouteLayerID() {
        return routeLayerID;
    }

    public void setRouteLayerID(String routeLayerID) {
        this.routeLayerID = routeLayerID;
    }

    public String getLpsModelPath() {
        return lpsModelPath;
    }

    public void setLpsModelPath(String lpsModelPath) {
        this.lpsModelPath = lpsModelPath;
    }

    public File getLpsModelFile() {
        if (lpsModelPath == null) return null;
        File f = new File(lpsModelPath);
        // Returns null both when no path is set and when the path names no existing file.
        if ( f != null && f.exists() )
            return f;
        else
            return null;        
    }
    
    public boolean isValid() {
        
        if ( lpsModelPath == null ) return false;
        if ( siteLayerID == null ) return false;
        
        return true;
    }
    
    public String toXml() {
        
        // Null fields are left out, so a site ID of s1 alone gives
        // <NETDIACONF><SITES_LID>s1</SITES_LID></NETDIACONF>.
        String xml = "<NETDIACONF>";
        if ( siteLayerID != null )
            xml += "<SITES_LID>"+escapeXml(siteLayerID)+"</SITES_LID>";
        if ( routeLayerID != null )
            xml += "<ROUTES_LID>"+escapeXml(routeLayerID)+"</ROUTES_LID>";
        if ( lpsModelPath != null )
            xml += "<LPS_PATH>"+escapeXml(lpsModelPath)+"</LPS_PATH>";
        xml += "</NETDIACONF>";
        
        return xml;
    }
    
    private static String escapeXml(String text) {
        // The ampersand is replaced first so entities added by the later replacements are not
        // escaped again: a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
}

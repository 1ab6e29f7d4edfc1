/*
 * Extends Category with a link color; built without arguments it has an empty name and gray.
 */
package org.d2m2.data;

import java.awt.Color;

import org.d2m2.app.etc.ColorConverter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.convert.Convert;

public class LinkCategory extends Category {


    /**
     * Stored as element text through ColorConverter, so text that fails to read becomes white, not
     * the gray default.
     */
    @Element
    @Convert(ColorConverter.class)
    private Color linkColor;
    
    public LinkCategory() {
        
        this("", Color.GRAY);
    }
    
    public LinkCategory(String name, Color linkColor) {
        
        super(name);
        this.linkColor = linkColor;
        
    }

    /**
     * @return the linkColor
     */
    public Color getLinkColor() {
        return linkColor;
    }

    /**
     * @param linkColor the linkColor to set
     */
    public void setLinkColor(Color linkColor) {
        this.linkColor = linkColor;
    }
    
    
    
    
}

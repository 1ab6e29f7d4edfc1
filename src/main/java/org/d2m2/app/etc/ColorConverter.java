/*
 * Lets Simple XML store a Color as element text, reading and writing the hex form through Colorz.
 */
package org.d2m2.app.etc;

import java.awt.Color;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class ColorConverter implements Converter<Color> {

    @Override
    public Color read(InputNode node) {
        
        try {
            String value = node.getValue();
            return Colorz.decodeColor(value);
        }
        catch (Exception e) {
            
            // Colorz already returns white for text it cannot parse; this catch covers exceptions
            // such as a null value.
            return Color.WHITE;
        }
      
    }

    @Override
    public void write(OutputNode node, Color color) {
        
        String value = Colorz.encodeColor(color);
        node.setValue(value);
    
    }

}

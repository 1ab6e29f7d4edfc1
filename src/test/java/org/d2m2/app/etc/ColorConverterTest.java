/*
 * Checks ColorConverter, a Simple XML converter for java.awt.Color. A colour written to an element
 * and read back is equal to the original, including black, white and a pure primary. Text that is
 * not a valid colour reads as white instead of throwing.
 */
package org.d2m2.app.etc;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.simpleframework.xml.stream.NodeBuilder;
import org.simpleframework.xml.stream.OutputNode;

public class ColorConverterTest {

    private final ColorConverter conv = new ColorConverter();

    private Color read(String xml) throws Exception {
        // NodeBuilder.read parses the string and returns its root node, which goes straight to the
        // converter. The converter therefore reads the root element itself.
        return conv.read(NodeBuilder.read(new StringReader(xml)));
    }

    @Test
    public void colourSurvivesWriteAndRead() throws Exception {
        for (Color c : new Color[] { new Color(18, 52, 86), Color.BLACK, Color.BLUE, Color.WHITE }) {
            StringWriter w = new StringWriter();
            OutputNode root = NodeBuilder.write(w);
            conv.write(root.getChild("color"), c);
            // Committing the root flushes the written element into the writer before its text is
            // read back.
            root.commit();
            assertEquals(c, read(w.toString()));
        }
    }

    @Test
    public void unreadableColourBecomesWhite() throws Exception {
        // Non-hex digits and a bare number both fall back to white.
        assertEquals(Color.WHITE, read("<color>#GG</color>"));
        assertEquals(Color.WHITE, read("<color>123</color>"));
    }
}

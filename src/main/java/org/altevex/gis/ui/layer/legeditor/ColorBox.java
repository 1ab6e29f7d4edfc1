/*
 * Swatch panel that paints a color inside a black border over a white background and opens a color
 * chooser on double-click. Every setter goes through updateColor, which keeps the color and the
 * separate alpha field in step before the panel repaints.
 */
package org.altevex.gis.ui.layer.legeditor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JPanel;

public class ColorBox extends JPanel {

    private Color color = Color.WHITE;

    /**
     * Tracks the alpha of color, and stays 255 whenever the color was set without a valid alpha.
     */
    private int alpha = 255;


    public ColorBox(Color initColor) {
        updateColor(initColor, -1);

        addMouseListener(new PaintBoxMouseAdapter());
    }


    public ColorBox(Color initColor, int alpha) {
        updateColor(initColor, alpha);

        addMouseListener(new PaintBoxMouseAdapter());
    }


    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, getWidth()-1, getHeight()-1);

        g.setColor(Color.WHITE);
        g.fillRect(1, 1, getWidth()-2, getHeight()-2);

        g.setColor(color);
        g.fillRect(4, 4, getWidth()-8, getHeight()-8);
    }


    /**
     * Resets alpha to 255 first. Null input therefore gives opaque white, and an alpha outside
     * 0..255 (such as the -1 the one-argument setters pass) gives the opaque RGB of newColor. Only
     * a valid alpha such as 100 is applied to both the color and the field.
     */
    private void updateColor(Color newColor, int alpha) {

        this.alpha = 255;

        if (newColor == null) {
            color = new Color(Color.WHITE.getRGB());
            return;
        }

        if (alpha >= 0 && alpha <= 255) {
            this.color = new Color(newColor.getRed(), newColor.getGreen(),
                    newColor.getBlue(), alpha);
            
            this.alpha = alpha;
        } else {
            this.color = new Color(newColor.getRGB());
        }
    }


    public void setColor(Color newColor) {
        updateColor(newColor, -1);

        repaint();
    }


    public void setColor(Color newColor, int alpha) {
        updateColor(newColor, alpha);

        repaint();
    }


    public Color getColor() {
        return color;
    }


    public void setAlpha(int alpha) {
        updateColor(this.color, alpha);

        repaint();
    }


    public int getAlpha() {
        return alpha;
    }



    class PaintBoxMouseAdapter extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent me) {
            // Only double clicks open the chooser. A cancelled dialog returns null and leaves the
            // color unchanged; a chosen color keeps the current alpha.
            if (me.getClickCount() > 1) {
                Color selColor = JColorChooser.showDialog(null,
                        "Select color ...", color);
                if (selColor != null) {
                    setColor(selColor, alpha);
                }    
            }

        }
    }
}

/*
 * Holds one legend entry: a fill color, a label and a value string. The value is read as a
 * comma-separated list of ints or strings, or as a "min : max" pair, depending on the getter. Each
 * parser prints parse errors, including a null value, to standard error and returns null.
 */
package org.altevex.gis.ui.layer.legeditor;

import java.awt.Color;

public class RangeElemDC {


    private Color fillColor = Color.WHITE;

    private String label = null;

    private String value = null;

    public RangeElemDC(Color fcolor, String label, String value) {
        this.fillColor = fcolor;
        this.label = label;
        this.value = value;
    }


    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

   
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Trims each comma-separated part, so "1, 2,3" gives {1, 2, 3}. A single value without commas
     * gives a one-element array.
     */
    public int[] getIntValue() {
        try {
            int[] res = null;
            if (value.indexOf(',') != -1) {
                String[] arr = value.split(",");

                res = new int[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    res[i] = Integer.parseInt(arr[i].trim());
                }
            }
            else {
                res = new int[1];
                res[0] = Integer.parseInt(value.trim());
            }

            return res;
        }
        catch(Exception ex) {
            System.err.println("RangeElemDC.getIntValue - " + ex.toString());
            return null;
        }
    }


    /**
     * Parts are not trimmed, so "a, b" gives {"a", " b"}.
     */
    public String[] getStringValue() {
        try {
            String[] res = null;
            if (value.indexOf(',') != -1) {
                res = value.split(",");
            }
            else {
                res = new String[1];
                res[0] = value;
            }

            return res;
        }
        catch(Exception ex) {
            System.err.println("RangeElemDC.getStringValue - " + ex.toString());
            return null;
        }
    }


    /**
     * Splits on ':' and uses the first two parts, so "0.5 : 10" gives {0.5, 10.0}. A value without
     * ':' fails on the missing second part and returns null.
     */
    public double[] getRangeValue() {
        try {
            String[] vals = value.split(":");

            double min = Double.parseDouble(vals[0].trim());
            double max = Double.parseDouble(vals[1].trim());

            return new double[] { min, max };
        }
        catch(Exception ex) {
            System.err.println("RangeElemDC.getRangeValue - " + ex.toString());
            return null;
        }
    }
}

/*
 * Pairs a label with an index; toString returns only the label, so components that show objects by
 * toString display the label text.
 */
package org.d2m2.app.facade;

public class Period {
    
    private String periodString;
    private int periodIndex;
    
    public Period(String periodString, int periodIndex) {
        
        this.periodString = periodString;
        this.periodIndex = periodIndex;
                
    }

    public String getPeriodString() {
        return periodString;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }
    
    @Override
    public String toString() {
        return periodString;
    }
}

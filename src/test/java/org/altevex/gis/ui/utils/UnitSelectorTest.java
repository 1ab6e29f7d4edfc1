/*
 * Tests that UnitSelector selects the list entry equal to a given unit, and that a unit it does
 * not list clears the selection.
 */
package org.altevex.gis.ui.utils;

import static org.junit.Assert.*;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.junit.Test;

public class UnitSelectorTest {

    @Test
    public void selectsTheEntryEqualToTheUnit() {
        UnitSelector us = new UnitSelector();
        // A metre times 1000 selects the "Kilometer" entry. Entries are therefore matched by unit
        // equality, not by the same object.
        us.setSelectedUnit(SI.METER.times(1000));
        assertEquals("Kilometer", us.getSelectedItem().toString());
        us.setSelectedUnit(NonSI.FOOT_SURVEY_US);
        assertEquals("usft", us.getUnitShortNameByIndex(us.getSelectedIndex()));
        assertEquals(NonSI.FOOT_SURVEY_US, us.getSelectedUnit());
    }

    @Test
    public void unlistedUnitClearsTheSelection() {
        UnitSelector us = new UnitSelector();
        us.setSelectedUnit(SI.METER);
        // An unlisted unit drops the earlier metre selection instead of keeping it.
        us.setSelectedUnit(SI.SECOND);
        assertEquals(-1, us.getSelectedIndex());
        assertNull(us.getSelectedUnit());
        // A null unit has no index and gives -1.
        assertEquals(-1, us.getUnitIndex(null));
    }
}

/*
 * Tests UIUtils: a file filter that matches extensions without regard to case, and image icons
 * loaded from both a relative and an absolute classpath path.
 */
package org.altevex.gis.ui.utils;

import static org.junit.Assert.*;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.junit.Test;

public class UIUtilsTest {

    @Test
    public void filterMatchesExtensionsIgnoringCaseAndShowsDirectories() {
        FileFilter ff = UIUtils.getFilterFor(new String[] { "asc", "arx" }, "grid");
        assertTrue(ff.accept(new File("dem.ASC")));
        assertTrue(ff.accept(new File("dem.arx")));
        // Only the last extension counts, so a ".bak" copy is rejected.
        assertFalse(ff.accept(new File("dem.asc.bak")));
        // A bare name equal to an extension has no extension, so it is rejected.
        assertFalse(ff.accept(new File("asc")));
        // The temp folder is an existing directory, and the filter passes directories through.
        assertTrue(ff.accept(new File(System.getProperty("java.io.tmpdir"))));
    }

    @Test
    public void relativeIconPathResolvesAgainstApplicationPackage() {
        assertNotNull(UIUtils.createImageIcon("ui/img/arr_down.png"));
        assertNotNull(UIUtils.createImageIcon("/org/altevex/gis/ui/img/pan.png"));
    }
}

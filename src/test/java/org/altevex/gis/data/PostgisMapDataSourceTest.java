/*
 * Checks that the PostGIS source constructor refuses a blank host, a null database name and an
 * empty user name, each with a message naming the missing value. refused returns that message, or
 * null when construction succeeds.
 */
package org.altevex.gis.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class PostgisMapDataSourceTest {

    private static String refused(String host, String db, String user) {
        try {
            new PostgisMapDataSource("postgis", host, 5432, db, "public", user, "gis");
            return null;
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    @Test
    public void missingConnectionParametersAreNamed() {
        assertEquals("IP adress of the host is not set!", refused(" ", "gisdb", "gis"));
        assertEquals("Database name is not set!", refused("localhost", null, "gis"));
        assertEquals("User name is not set!", refused("localhost", "gisdb", ""));
    }
}

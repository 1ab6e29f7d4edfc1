/*
 * Checks that getConnectionToPostgresDB returns a PostgreSQL pooling data source carrying the
 * given host, port, database, user and password. The test only reads these settings back.
 */
package org.altevex.gis.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.postgresql.ds.PGPoolingDataSource;

public class DbUtilsTest {

    @Test
    public void postgresSourceCarriesConnectionSettings() {
        // The cast holds only while the method returns a PGPoolingDataSource.
        PGPoolingDataSource ds = (PGPoolingDataSource) DbUtils.getConnectionToPostgresDB(
                "10.0.0.5", 5433, "gisdb", "bob", "pw");
        assertEquals("10.0.0.5", ds.getServerName());
        assertEquals(5433, ds.getPortNumber());
        assertEquals("gisdb", ds.getDatabaseName());
        assertEquals("bob", ds.getUser());
        assertEquals("pw", ds.getPassword());
    }
}

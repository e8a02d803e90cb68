package com.adventnet.fa.server.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaloaltoRuleMgmtUtilTest {

    @TempDir
    static Path serverDir;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.dir", serverDir.toString());
        System.setProperty("db.url", "jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1");
        try (Connection conn = DriverManager.getConnection(System.getProperty("db.url"));
             Statement stmt = conn.createStatement()) {
            stmt.execute("RUNSCRIPT FROM 'classpath:/FWDeviceRestAPIDetails.sql'");
            stmt.execute("INSERT INTO FWDeviceRestAPIDetails VALUES (7, 'http://127.0.0.1:1', 'admin', 'secret')");
        }
    }

    @Test
    void apiDetailsComeFromTheStoredRow() {
        final Properties props = PaloaltoRuleMgmtUtil.getRuleMgmtApiDetails(7L);
        assertEquals("http://127.0.0.1:1", props.getProperty("webServerPath"));
        assertEquals("admin", props.getProperty("userName"));
        assertEquals("secret", props.getProperty("password"));
        assertNull(PaloaltoRuleMgmtUtil.getRuleMgmtApiDetails(8L));
    }

    @Test
    void testingSetupReadsTheNipperFiles() throws Exception {
        final Path nipper = Files.createDirectories(serverDir.resolve("Nipper"));
        Files.writeString(nipper.resolve("Config_5.xml"), "<config/>\n");
        Files.writeString(nipper.resolve("Rules_5.txt"), "rule-a {\n}\n");
        DeviceConnection.isTestingSetup = true;
        try {
            assertEquals("<config/>" + System.lineSeparator(), PaloaltoRuleMgmtUtil.getPaloaltoConfigData(5L));
            assertEquals("rule-a {" + System.lineSeparator() + "}" + System.lineSeparator(), PaloaltoRuleMgmtUtil.getPaloaltoRuleData(5L));
        }
        finally {
            DeviceConnection.isTestingSetup = false;
        }
    }

    @Test
    void prettyXMLDataIndents() {
        final String pretty = PaloaltoRuleMgmtUtil.prettyXMLData("<a><b>1</b><c/></a>");
        assertTrue(pretty.contains("\n  <b>1</b>"), pretty);
        assertTrue(pretty.contains("\n  <c/>"), pretty);
    }
}

/*
 * Runs PaloaltoRuleMgmtUtil against local HTTP servers instead of real firewalls. setUp points
 * server.dir at a temporary folder and db.url at an in-memory H2 database, starts three devices,
 * and stores their URLs as rows 1 to 3 of FWDeviceRestAPIDetails; the util is given only the row
 * ID or the Properties read from that row. All tests share these devices, the database and the
 * validation files, which are keyed by row ID, so device config changes made in one test stay
 * visible to the tests that run after it.
 */
package com.adventnet.fa.server.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import paloalto.PaloaltoDevice;

class PaloaltoRuleMgmtUtilTest {

    /**
     * Holds one vsys with a single address object and a single security rule; each rule field has
     * one member, so the device lists it without brackets.
     */
    private static final String VSYS1 = "<entry name=\"vsys1\"><address><entry name=\"host-a\"><fqdn>a.example.com</fqdn></entry></address>"
            + "<rulebase><security><rules><entry name=\"rule-one\"><from><member>trust</member></from><to><member>untrust</member></to>"
            + "<source><member>host-a</member></source><destination><member>any</member></destination>"
            + "<service><member>any</member></service><action>allow</action></entry></rules></security></rulebase></entry>";
    /**
     * This XPath matches only because startDevice wraps the vsys entries in
     * config/devices/entry/vsys.
     */
    private static final String ADDRESS_PATH = "/config/devices/entry/vsys/entry[@name='vsys1']/address";

    @TempDir
    static Path serverDir;

    @BeforeAll
    static void setUp() throws Exception {
        // DeviceConnection reads server.dir each time it builds a validation file path, so this
        // must be set before any util call.
        System.setProperty("server.dir", serverDir.toString());
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setUp connection closes;
        // without it the tables would vanish before DataAccess opens its own connection for each
        // query.
        System.setProperty("db.url", "jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1");
        try (Connection conn = DriverManager.getConnection(System.getProperty("db.url"));
             Statement stmt = conn.createStatement()) {
            // Creates the table from a classpath script; the positional INSERTs below rely on the
            // column order that script defines.
            stmt.execute("RUNSCRIPT FROM 'classpath:/FWDeviceRestAPIDetails.sql'");
            // Row 1 is a single-vsys device; startDevice passes port 0, so the OS picks a free
            // port and the URL is built from the port it reports.
            stmt.execute("INSERT INTO FWDeviceRestAPIDetails VALUES (1, 'http://127.0.0.1:" + startDevice(VSYS1) + "', 'admin', 'secret')");
            // Row 2 adds an empty vsys2 entry, making two vsys entries, so the device reports
            // multi-vsys on.
            stmt.execute("INSERT INTO FWDeviceRestAPIDetails VALUES (2, 'http://127.0.0.1:" + startDevice(VSYS1 + "<entry name=\"vsys2\"/>") + "', 'admin', 'secret')");
            stmt.execute("INSERT INTO FWDeviceRestAPIDetails VALUES (3, 'http://127.0.0.1:" + startRuleErrorDevice() + "', 'admin', 'secret')");
        }
    }

    /**
     * The config file is placed in serverDir so it is deleted with it; the daemon thread lets the
     * JVM exit even though run never returns.
     */
    private static int startDevice(final String vsysEntries) throws Exception {
        final Path config = Files.createTempFile(serverDir, "config", ".xml");
        Files.writeString(config, "<config><devices><entry name=\"localhost.localdomain\"><vsys>" + vsysEntries + "</vsys></entry></devices></config>");
        final PaloaltoDevice device = new PaloaltoDevice(0, "admin", "secret", config.toFile());
        final Thread thread = new Thread(device);
        thread.setDaemon(true);
        thread.start();
        return device.getPort();
    }

    // A device that grants the key but answers every other command with an error status.
    private static int startRuleErrorDevice() throws Exception {
        // Port 0 with a backlog of 50, bound to loopback; the chosen port is returned to setUp.
        final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = serverSocket.accept()) {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Only the request line is checked. Keygen gets the key K, and every other
                    // request gets an error response that has no result element.
                    final String body = in.readLine().contains("type=keygen")
                            ? "<response status=\"success\"><result><key>K</key></result></response>"
                            : "<response status=\"error\"><msg>denied</msg></response>";
                    // Reads and drops the headers up to the blank line before replying, so the
                    // whole request is consumed before the answer goes out.
                    while (!in.readLine().isEmpty()) {
                    }
                    // Content-Length uses body.length(), which counts characters; it matches the
                    // byte count only because both bodies are ASCII.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return serverSocket.getLocalPort();
    }

    @Test
    void apiDetailsComeFromTheStoredRow() {
        final Properties props = PaloaltoRuleMgmtUtil.getRuleMgmtApiDetails(1L);
        assertTrue(props.getProperty("webServerPath").startsWith("http://127.0.0.1:"));
        assertEquals("admin", props.getProperty("userName"));
        assertEquals("secret", props.getProperty("password"));
        // Row 9 was never inserted, so no API details exist for it.
        assertNull(PaloaltoRuleMgmtUtil.getRuleMgmtApiDetails(9L));
    }

    @Test
    void testConnectionLogsInAndFetchesRulesAndConfig() {
        final Properties props = PaloaltoRuleMgmtUtil.getRuleMgmtApiDetails(1L);
        final JSONObject result = PaloaltoRuleMgmtUtil.testConnection(props);
        assertEquals("true", result.getString("credentialStatusStr"));
        assertEquals("true", result.getString("ruleStatus"));
        assertEquals("true", result.getString("configStatus"));

        // Reuses the same Properties with a bad password, so the device answers keygen with its
        // login error.
        props.setProperty("password", "wrong");
        final JSONObject failed = PaloaltoRuleMgmtUtil.testConnection(props);
        assertEquals("false", failed.getString("credentialStatusStr"));
        // The first entry of completeConfigDetail is the login step, and it carries the failure
        // text.
        assertEquals("Login Failed.", failed.getJSONArray("completeConfigDetail").getJSONObject(0).getString("desc"));
    }

    @Test
    void configAndRuleDataComeFromTheDevice() {
        final String config = PaloaltoRuleMgmtUtil.getPaloaltoConfigData(1L);
        // Expects the config to be pretty-printed, with the host-a entry starting on its own
        // indented line.
        assertTrue(config.contains("\n                <entry name=\"host-a\">"), config);
        final String rules = PaloaltoRuleMgmtUtil.getPaloaltoRuleData(1L);
        // Rule numbering starts at 1, and a single source member is written as "source host-a;".
        assertTrue(rules.contains("\"rule-one; index: 1\" {") && rules.contains("source host-a;"), rules);
        // Fetching the config and the rules for row 1 also records both statuses in that row's
        // validation file.
        final JSONObject validation = DeviceConnection.getDeviceRuleValidationData(1L);
        assertEquals("true", validation.getString("configStatus"));
        assertEquals("true", validation.getString("ruleStatus"));
    }

    @Test
    void ruleFetchErrorMarksTheRuleCommandNotTheLogin() {
        // Row 3 grants a key but rejects the rule command, so no rule text is returned.
        assertNull(PaloaltoRuleMgmtUtil.getPaloaltoRuleData(3L));
        final JSONObject validation = DeviceConnection.getDeviceRuleValidationData(3L);
        final JSONArray commands = validation.getJSONArray("completeRuleDetail");
        // Entry 0 is the login step, which succeeded; entry 1 is the rule command, marked failed
        // with the asserted description.
        assertEquals("true", commands.getJSONObject(0).getString("status"));
        assertEquals("false", commands.getJSONObject(1).getString("status"));
        assertEquals("Member value not available in API response..", commands.getJSONObject(1).getString("desc"));
        assertEquals("false", validation.getString("ruleStatus"));
    }

    @Test
    void administrationCallChangesTheDevice() {
        final Properties props = PaloaltoRuleMgmtUtil.getRuleMgmtApiDetails(1L);
        final JSONObject dataObj = new JSONObject();
        // The URL uses the placeholder named after the webServerPath property instead of a fixed
        // address.
        dataObj.put("url", "<@webServerPath@>/api/?");
        // The set action adds a host-b entry beside host-a under ADDRESS_PATH; both the xpath and
        // the element are URL-encoded.
        dataObj.put("data", "type=config&action=set&xpath=" + URLEncoder.encode(ADDRESS_PATH, StandardCharsets.UTF_8)
                + "&element=" + URLEncoder.encode("<entry name=\"host-b\"><fqdn>b.example.com</fqdn></entry>", StandardCharsets.UTF_8));
        final JSONObject showCmdObj = new JSONObject();
        showCmdObj.put("url", "<@webServerPath@>/api/?");
        showCmdObj.put("data", "type=config&action=show&xpath=" + URLEncoder.encode(ADDRESS_PATH, StandardCharsets.UTF_8));
        final JSONObject result = PaloaltoRuleMgmtUtil.executeAdministrationAPICall(props, 1L, dataObj, showCmdObj);
        assertTrue(result.getBoolean("status"));
        assertEquals("command succeeded", result.getString("remarks"));
        // rawData holds the output of showCmdObj, which shows the whole address node, so host-a
        // appears in it.
        assertTrue(result.getString("rawData").contains("host-a"));
        // A fresh fetch of the running config already contains host-b, because the device changes
        // its config in place.
        assertTrue(PaloaltoRuleMgmtUtil.getPaloaltoConfigData(1L).contains("<fqdn>b.example.com</fqdn>"));

        // The main command now deletes an entry named none, which does not exist, so the device
        // answers "No such node" and that text becomes remarks.
        dataObj.put("data", "type=config&action=delete&xpath=" + URLEncoder.encode(ADDRESS_PATH + "/entry[@name='none']", StandardCharsets.UTF_8));
        // Building a copy from toMap means the put on the next line changes only hostBDelete and
        // leaves dataObj alone.
        final JSONObject hostBDelete = new JSONObject(dataObj.toMap());
        hostBDelete.put("data", "type=config&action=delete&xpath=" + URLEncoder.encode(ADDRESS_PATH + "/entry[@name='host-b']", StandardCharsets.UTF_8));
        // The first member is a copy of dataObj taken before this put, so it holds the failing
        // delete and no nested array.
        dataObj.put("memberDelCommandsArray", new JSONArray().put(new JSONObject(dataObj.toMap())).put(hostBDelete));
        final JSONObject failed = PaloaltoRuleMgmtUtil.executeAdministrationAPICall(props, 1L, dataObj, null);
        assertFalse(failed.getBoolean("status"));
        assertEquals("No such node", failed.getString("remarks"));
        // memberDelCmdStatus comes back as a JSON string and is parsed here; the second member's
        // success means host-b is removed from row 1's device again.
        final JSONArray memberResults = new JSONArray(failed.getString("memberDelCmdStatus"));
        assertFalse(memberResults.getJSONObject(0).getBoolean("status"));
        assertTrue(memberResults.getJSONObject(1).getBoolean("status"));
    }

    @Test
    void vsysDataTellsMultiVsys() {
        // Row 1 has one vsys entry and row 2 has two.
        assertFalse(PaloaltoRuleMgmtUtil.getVsysData(1L));
        assertTrue(PaloaltoRuleMgmtUtil.getVsysData(2L));
    }

    @Test
    void testingSetupReadsTheNipperFiles() throws Exception {
        // Row 5 has no database row, so with the testing flag on, the data can only come from
        // Config_5.xml and Rules_5.txt in the Nipper folder.
        final Path nipper = Files.createDirectories(serverDir.resolve("Nipper"));
        Files.writeString(nipper.resolve("Config_5.xml"), "<config/>\n");
        Files.writeString(nipper.resolve("Rules_5.txt"), "rule-a {\n}\n");
        // The flag is static and shared; finally resets it so later tests reach the devices even
        // when an assertion fails.
        DeviceConnection.isTestingSetup = true;
        try {
            // The expected text has each line ended by System.lineSeparator(), not by the file's
            // "\n".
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
        // Children are expected on new lines with a two-space indent.
        assertTrue(pretty.contains("\n  <b>1</b>"), pretty);
        assertTrue(pretty.contains("\n  <c/>"), pretty);
    }
}

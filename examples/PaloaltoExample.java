// Runs each job once against a Palo Alto device (or its stand-in), as the product's caller does.
// Usage: java -cp "target/classes:target/lib/*" -Ddb.url=... -Dserver.dir=... examples/PaloaltoExample.java <webServerPath> <user> <password>
import com.adventnet.fa.lea.LeaService;
import com.adventnet.fa.server.rules.DeviceConnection;
import com.adventnet.fa.server.rules.PaloaltoRuleMgmtUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.json.JSONObject;

public class PaloaltoExample {

    /**
     * Seeds the device row for RID 1 from args (web server path, user, password), runs each
     * PaloaltoRuleMgmtUtil job for that ID and prints its result, then takes LeaService through
     * its whole lifecycle.
     */
    public static void main(final String[] args) throws Exception {
        // The product's device screen stores the device; here it is RID 1.
        try (Connection conn = DriverManager.getConnection(System.getProperty("db.url"))) {
            // The table is created from the classpath script first, so the MERGE below has a table
            // to write into.
            conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/FWDeviceRestAPIDetails.sql'");
            // MERGE keyed on RID updates row 1 when it exists and inserts it otherwise, so running
            // the example again leaves one row, not duplicates.
            final PreparedStatement stmt = conn.prepareStatement("MERGE INTO FWDeviceRestAPIDetails KEY (RID) VALUES (1, ?, ?, ?)");
            // With fewer than three arguments this throws ArrayIndexOutOfBoundsException, after
            // the table script has already run.
            stmt.setString(1, args[0]);
            stmt.setString(2, args[1]);
            stmt.setString(3, args[2]);
            stmt.executeUpdate();
        }
        // Runs after the try block has closed the connection, so the details are read back from
        // the stored row rather than from args.
        final Properties props = PaloaltoRuleMgmtUtil.getRuleMgmtApiDetails(1L);
        System.out.println("getRuleMgmtApiDetails(1): " + props);
        System.out.println("testConnection: " + PaloaltoRuleMgmtUtil.testConnection(props).toString(2));
        System.out.println("getPaloaltoRuleData(1):\n" + PaloaltoRuleMgmtUtil.getPaloaltoRuleData(1L));
        System.out.println("getPaloaltoConfigData(1):\n" + PaloaltoRuleMgmtUtil.getPaloaltoConfigData(1L));
        System.out.println("getVsysData(1): " + PaloaltoRuleMgmtUtil.getVsysData(1L));

        // XPath of the address objects in vsys1 on the device named localhost.localdomain.
        final String vsysPath = "/config/devices/entry[@name='localhost.localdomain']/vsys/entry[@name='vsys1']/address";
        final JSONObject dataObj = new JSONObject();
        dataObj.put("url", "<@webServerPath@>/api/?");
        // The xpath and the XML element are both URL-encoded because they travel as parameters of
        // a form-style query string; "set" adds an address entry example-host with an FQDN.
        dataObj.put("data", "type=config&action=set&xpath=" + URLEncoder.encode(vsysPath, StandardCharsets.UTF_8)
                + "&element=" + URLEncoder.encode("<entry name=\"example-host\"><fqdn>host.example.com</fqdn></entry>", StandardCharsets.UTF_8));
        final JSONObject showCmdObj = new JSONObject();
        showCmdObj.put("url", "<@webServerPath@>/api/?");
        // The show command reads back the same xpath, so its output can show the entry the set
        // call added.
        showCmdObj.put("data", "type=config&action=show&xpath=" + URLEncoder.encode(vsysPath, StandardCharsets.UTF_8));
        System.out.println("executeAdministrationAPICall: " + PaloaltoRuleMgmtUtil.executeAdministrationAPICall(props, 1L, dataObj, showCmdObj).toString(2));
        System.out.println("Validation file: " + DeviceConnection.getDeviceRuleValidationData(1L).toString(2));

        // The container runs LeaService; on a 64-bit JVM it leaves LeaManager alone.
        final LeaService leaService = new LeaService();
        // No service DataObject is passed to create.
        leaService.create(null);
        // The calls follow create, start, stop, destroy order.
        leaService.start();
        leaService.stop();
        leaService.destroy();
        System.out.println("LeaService: created, started, stopped, destroyed");
    }
}

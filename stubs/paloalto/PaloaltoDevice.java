// Stand-in for a Palo Alto firewall's XML API (no firewall can be had here): a plain HTTP server on 127.0.0.1
// that keeps a running config in memory and answers keygen, the op show commands and config set/delete/show
// from it. Start: java paloalto.PaloaltoDevice <port> <user> <password> <running-config.xml>
package paloalto;

import com.adventnet.me.opmanager.server.util.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PaloaltoDevice implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(PaloaltoDevice.class.getName());
    private static final String LOGIN_ERROR = "<response status=\"error\" code=\"403\"><result><msg>Invalid Credential</msg></result></response>";
    private static final String[] RULE_FIELDS = {"from", "to", "source", "destination", "service"};

    private final ServerSocket serverSocket;
    private final String userName;
    private final String password;
    private final String key = UUID.randomUUID().toString();
    private final Document config;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public PaloaltoDevice(final int port, final String userName, final String password, final File configFile) throws Exception {
        this.userName = userName;
        this.password = password;
        this.config = XmlUtil.getSafeDocumentBuilder().parse(configFile);
        // Serves plain HTTP on loopback only, whereas a real firewall serves its XML API over
        // HTTPS.
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void run() {
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Parameters are read only from the query string of the request line and any
                // request body is never read, while the real API also accepts them as a POST form
                // body.
                final String target = in.readLine().split(" ")[1];
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                }
                final Map<String, String> params = new HashMap<>();
                for (final String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                    final int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
                String body;
                try {
                    body = answer(params);
                }
                catch (Exception ex) {
                    body = "<response status=\"error\"><msg>" + escape(String.valueOf(ex.getMessage())) + "</msg></response>";
                }
                final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                final OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/xml; charset=UTF-8\r\nContent-Length: " + bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private String answer(final Map<String, String> params) throws Exception {
        final String type = params.get("type");
        if ("keygen".equals(type)) {
            return (userName.equals(params.get("user")) && password.equals(params.get("password")))
                    ? "<response status=\"success\"><result><key>" + key + "</key></result></response>" : LOGIN_ERROR;
        }
        if (!key.equals(params.get("key"))) {
            return LOGIN_ERROR;
        }
        final String cmd = params.get("cmd");
        if ("op".equals(type) && "<show><running><security-policy></security-policy></running></show>".equals(cmd)) {
            return "<response status=\"success\"><result><member>" + escape(securityPolicyText()) + "</member></result></response>";
        }
        if ("op".equals(type) && "<show><config><running></running></config></show>".equals(cmd)) {
            return success(toXml(config.getDocumentElement()));
        }
        if ("op".equals(type) && "<show><system><info></info></system></show>".equals(cmd)) {
            final boolean multiVsys = (Boolean)xpath.evaluate("count(//vsys/entry) > 1", config, XPathConstants.BOOLEAN);
            // The hostname is fixed, and multi-vsys is derived from the number of vsys entries; on
            // a real firewall it is a mode setting, and system info reports many more fields.
            return success("<system><hostname>paloalto-stand-in</hostname><multi-vsys>" + (multiVsys ? "on" : "off") + "</multi-vsys></system>");
        }
        if (!"config".equals(type)) {
            return "<response status=\"error\"><msg>Unknown command</msg></response>";
        }
        final NodeList nodes = (NodeList)xpath.evaluate(params.get("xpath"), config, XPathConstants.NODESET);
        if (nodes.getLength() == 0) {
            return "<response status=\"error\"><msg>No such node</msg></response>";
        }
        final String action = params.get("action");
        if ("show".equals(action) || "get".equals(action)) {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nodes.getLength(); ++i) {
                sb.append(toXml(nodes.item(i)));
            }
            return success(sb.toString());
        }
        // Set and delete change the one in-memory document at once, so the running-config show
        // sees them immediately, while a real firewall edits the candidate config and needs a
        // commit.
        for (int i = 0; i < nodes.getLength(); ++i) {
            final Node node = nodes.item(i);
            if ("delete".equals(action)) {
                node.getParentNode().removeChild(node);
            } else {
                final Document element = XmlUtil.getSafeDocumentBuilder().parse(new InputSource(new StringReader("<element>" + params.get("element") + "</element>")));
                final NodeList children = element.getDocumentElement().getChildNodes();
                for (int j = 0; j < children.getLength(); ++j) {
                    node.appendChild(config.importNode(children.item(j), true));
                }
            }
        }
        return "<response status=\"success\" code=\"20\"><msg>command succeeded</msg></response>";
    }

    private String securityPolicyText() throws Exception {
        final StringBuilder sb = new StringBuilder();
        final NodeList rules = (NodeList)xpath.evaluate("//rulebase/security/rules/entry", config, XPathConstants.NODESET);
        for (int i = 0; i < rules.getLength(); ++i) {
            final Node rule = rules.item(i);
            sb.append('"').append(xpath.evaluate("@name", rule)).append("; index: ").append(i + 1).append("\" {\n");
            for (final String field : RULE_FIELDS) {
                final NodeList members = (NodeList)xpath.evaluate(field + "/member", rule, XPathConstants.NODESET);
                final StringBuilder values = new StringBuilder();
                for (int j = 0; j < members.getLength(); ++j) {
                    values.append(' ').append(members.item(j).getTextContent());
                }
                sb.append("        ").append(field).append(members.getLength() > 1 ? " [" + values + " ]" : values).append(";\n");
            }
            sb.append("        action ").append(xpath.evaluate("action", rule)).append(";\n}\n\n");
        }
        return sb.toString();
    }

    private static String success(final String result) {
        return "<response status=\"success\"><result>" + result + "</result></response>";
    }

    private static String toXml(final Node node) throws Exception {
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        final StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(final String[] args) throws Exception {
        final PaloaltoDevice device = new PaloaltoDevice(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        LOGGER.info("Palo Alto stand-in listening on http://127.0.0.1:" + device.getPort());
        device.run();
    }
}

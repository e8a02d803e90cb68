/*
 * Pulls security rules and the running configuration from a firewall over its XML HTTP API, and
 * checks that the stored login works. Each public call loads the web server path and credentials
 * stored under a resource id, exchanges them for an API key through a keygen request, then sends
 * op or configuration requests with that key. Each reply is parsed as XML and judged by the status
 * attribute of its response element. The fetch methods write per-command progress into a
 * validation JSON file through DeviceConnection while they run, then read it back and push the
 * statuses on. Errors are caught and printed, so callers get null, false or a partly filled
 * JSONObject rather than an exception.
 */
package com.adventnet.fa.server.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.fa.server.download.DownloadManager;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers only. The shared state is the persisted validation data held by DeviceConnection,
 * keyed by resource id, plus DeviceConnection.isTestingSetup, which switches several methods to
 * canned or file-based data.
 */
public class PaloaltoRuleMgmtUtil {
    /**
     * Builds the connection-test report. Login, the rule fetch and the configuration fetch each
     * add one entry with command, status and desc to the "complete" arrays. The config and rule
     * arrays also get the fetch entry but not the login entry. String flags for config, rule, API
     * and credential state are added alongside.
     */
    public static JSONObject testConnection(Properties apiProps) {
        JSONObject outputObj = new JSONObject();
        try {
            JSONArray configOutputArray = new JSONArray();
            JSONArray ruleOutputArray = new JSONArray();
            JSONArray mainConfigOutputArray = new JSONArray();
            JSONArray mainRuleOutputArray = new JSONArray();
            // Test mode returns a fixed report with one entry per array and all flags "true". It
            // has no configError, ruleError or isAPIWorking keys.
            if (DeviceConnection.isTestingSetup) {
                JSONObject json = new JSONObject();
                json.put("command", "testing command");
                json.put("status", "true");
                json.put("desc", "");
                configOutputArray.put(json);
                mainConfigOutputArray.put(json);
                ruleOutputArray.put(json);
                mainRuleOutputArray.put(json);
                outputObj.put("completeConfigDetail", configOutputArray);
                outputObj.put("configDetail", mainConfigOutputArray);
                outputObj.put("configStatus", String.valueOf(true));
                outputObj.put("ruleDetail", mainRuleOutputArray);
                outputObj.put("completeRuleDetail", ruleOutputArray);
                outputObj.put("ruleStatus", String.valueOf(true));
                outputObj.put("credentialStatusStr", String.valueOf(true));
                return outputObj;
            }
            // These stay false unless the matching step succeeds, so a login failure reports every
            // flag as "false".
            boolean fetchConfigStatus = false;
            boolean fetchRuleStatus = false;
            boolean isAPIWorking = false;
            boolean loginStatus = false;
            // A single error string serves both configError and ruleError, and the last failing
            // step overwrites it. If the rule fetch fails and the configuration fetch succeeds,
            // both keys carry "Unable to fetch rules using API.".
            String error = "";
            String webServerPath = apiProps.getProperty("webServerPath");
            String userName = apiProps.getProperty("userName");
            String password = apiProps.getProperty("password");
            // This request sends URL-encoded credentials. The string built below is only used as
            // the displayed command text.
            String authToken = getApiAuthToken(webServerPath, userName, password);
            String authGenPath = webServerPath + "/api/?type=keygen&user=" + userName + "&password=" + password;
            // Every occurrence of the password text in the displayed URL is masked with five
            // asterisks before it goes into the report.
            authGenPath = authGenPath.replace(password, "*****");
            JSONObject configOutput = new JSONObject();
            configOutput.put("command", authGenPath);
            // A null or empty key counts as a failed login. The entry keeps status "true" and
            // carries the failure in desc, and neither fetch is attempted.
            if (authToken == null || "".equals(authToken)) {
                error = "Login Failed.";
                isAPIWorking = false;
                loginStatus = false;
                configOutput.put("status", "true");
                configOutput.put("desc", error);
                configOutputArray.put(configOutput);
                ruleOutputArray.put(configOutput);
            } else {
                configOutput.put("status", "true");
                configOutput.put("desc", "");
                configOutputArray.put(configOutput);
                ruleOutputArray.put(configOutput);
                isAPIWorking = true;
                loginStatus = true;
                // The displayed command for this request is the real URL, including the key.
                String apiPath = webServerPath + "/api/?type=op&key=" + authToken + "&cmd=<show><running><security-policy></security-policy></running></show>";
                String outputData = DownloadManager.getInstance().getURLData(apiPath, null, null, false, false);
                configOutput = new JSONObject();
                configOutput.put("command", apiPath);
                if (outputData != null) {
                    DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();
                    Document doc = db.parse(new InputSource(new StringReader(outputData)));
                    NodeList rootNodeList = doc.getElementsByTagName("response");
                    Element nodeElement = (Element)rootNodeList.item(0);
                    // Only the status attribute of the first response element decides success. A
                    // reply that parses but is not "success" still gets status "true", with the
                    // error in desc.
                    if ("success".equalsIgnoreCase(nodeElement.getAttribute("status"))) {
                        fetchRuleStatus = true;
                        configOutput.put("status", "true");
                        configOutput.put("desc", "");
                        ruleOutputArray.put(configOutput);
                        mainRuleOutputArray.put(configOutput);
                    } else {
                        fetchRuleStatus = false;
                        error = "Unable to fetch rules using API.";
                        configOutput.put("status", "true");
                        configOutput.put("desc", error);
                        ruleOutputArray.put(configOutput);
                        mainRuleOutputArray.put(configOutput);
                    }
                } else {
                    // status becomes "false" only when the HTTP call returns null.
                    configOutput.put("status", "false");
                    configOutput.put("desc", "API call failed! Returned null value.");
                    ruleOutputArray.put(configOutput);
                    mainRuleOutputArray.put(configOutput);
                }
                // For configuration, any non-null reply counts as success. The reply is neither
                // parsed nor checked for a success status.
                String configApiPath = webServerPath + "/api/?type=op&cmd=<show><config><running></running></config></show>&key=" + authToken;
                configOutput = new JSONObject();
                configOutput.put("command", configApiPath);
                String configData = DownloadManager.getInstance().getURLData(configApiPath, null, null, false, false);
                if (configData != null) {
                    configOutput.put("status", "true");
                    configOutput.put("desc", "");
                    fetchConfigStatus = true;
                    configOutputArray.put(configOutput);
                    mainConfigOutputArray.put(configOutput);
                } else {
                    configOutput.put("status", "false");
                    fetchConfigStatus = false;
                    error = "Fetch configuration failed.";
                    configOutput.put("desc", error);
                    configOutputArray.put(configOutput);
                    mainConfigOutputArray.put(configOutput);
                }
            }
            // All result keys are written here, after every step. An exception earlier in the try
            // block therefore leaves outputObj empty.
            outputObj.put("completeConfigDetail", configOutputArray);
            outputObj.put("configDetail", mainConfigOutputArray);
            outputObj.put("configStatus", String.valueOf(fetchConfigStatus));
            outputObj.put("configError", error);
            outputObj.put("completeRuleDetail", ruleOutputArray);
            outputObj.put("ruleDetail", mainRuleOutputArray);
            outputObj.put("ruleStatus", String.valueOf(fetchRuleStatus));
            outputObj.put("ruleError", error);
            outputObj.put("isAPIWorking", String.valueOf(isAPIWorking));
            outputObj.put("credentialStatusStr", String.valueOf(loginStatus));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return outputObj;
    }
    
    /**
     * Returns the API key, or null on any failure. Failures include a null reply (the StringReader
     * throws), a non-success status, or a missing response or key element. Exceptions are printed,
     * never rethrown.
     */
    private static String getApiAuthToken(final String serverWebPath, final String userName, final String password) {
        String authToken = null;
        try {
            // Both values are URL-encoded, so characters such as & or spaces in a password cannot
            // break the query string.
            final String authGenPath = serverWebPath + "/api/?type=keygen&user=" + encodeQueryValue(userName) + "&password=" + encodeQueryValue(password);
            final String data = DownloadManager.getInstance().getURLData(authGenPath, null, null, false, false);
            final DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();
            final Document doc = db.parse(new InputSource(new StringReader(data)));
            final NodeList rootNodeList = doc.getElementsByTagName("response");
            final Element nodeElement = (Element)rootNodeList.item(0);
            if ("success".equalsIgnoreCase(nodeElement.getAttribute("status"))) {
                // Takes the text of the first key element anywhere under response.
                authToken = nodeElement.getElementsByTagName("key").item(0).getTextContent();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return authToken;
    }
    
    /**
     * Form-encodes with UTF-8 and passes null straight through. For example, "a b&c" becomes
     * "a+b%26c".
     */
    private static String encodeQueryValue(final String value) throws UnsupportedEncodingException {
        return (value == null) ? null : URLEncoder.encode(value, "UTF-8");
    }
    
    /**
     * Loads the stored web server path, user name and password for one resource id from
     * FWDeviceRestAPIDetails. Returns null when there is no row or the lookup throws.
     */
    public static Properties getRuleMgmtApiDetails(final Long resourceId) {
        try {
            final Criteria crit = new Criteria(new Column("FWDeviceRestAPIDetails", "RID"), resourceId, Criteria.EQUAL);
            final DataObject dObj = DataAccess.get("FWDeviceRestAPIDetails", crit);
            if (dObj.isEmpty()) {
                return null;
            }
            // Only the first matching row is used if several share the RID.
            final Row row = dObj.getRow("FWDeviceRestAPIDetails");
            final String webServerPath = (String)row.get("WEB_SERVER_PATH");
            final String userName = (String)row.get("USERNAME");
            final String password = (String)row.get("PASSWORD");
            final Properties props = new Properties();
            // Null columns are left out, so callers get null from getProperty for those names
            // rather than an empty string.
            if (webServerPath != null) {
                props.setProperty("webServerPath", webServerPath);
            }
            if (userName != null) {
                props.setProperty("userName", userName);
            }
            if (password != null) {
                props.setProperty("password", password);
            }
            return props;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns the running configuration as indented XML, or null. In test mode it reads a local
     * file instead. Otherwise it records a two-step status list (keygen, then config fetch) under
     * completeConfigDetail, updating and persisting it before and after each step. A caller
     * reading the validation file mid-run therefore sees each step move from progress to true or
     * false.
     */
    public static String getPaloaltoConfigData(final Long rID) {
        String configData = null;
        try {
            if (DeviceConnection.isTestingSetup) {
                // The test file path is <server.dir>/Nipper/Config_<rID>.xml. This branch returns
                // before the status push at the end of the method.
                final String inputFile = System.getProperty("server.dir") + File.separator + "Nipper" + File.separator + "Config_" + rID + ".xml";
                final BufferedReader br = new BufferedReader(new FileReader(inputFile));
                final StringBuilder sb = new StringBuilder();
                try {
                    String line = br.readLine();
                    final String lineSeparator = System.getProperty("line.separator");
                    // Each line gets the platform line separator appended, including the last one,
                    // so the result always ends with a separator unless the file is empty.
                    while (line != null) {
                        sb.append(line);
                        sb.append(lineSeparator);
                        line = br.readLine();
                    }
                }
                finally {
                    br.close();
                }
                configData = sb.toString();
                return configData;
            }
            // If no API details row exists, this is null and the next call throws. The catch
            // absorbs it, the method returns null, and the status push below still runs.
            final Properties apiProps = getRuleMgmtApiDetails(rID);
            final String webServerPath = apiProps.getProperty("webServerPath");
            final String userName = apiProps.getProperty("userName");
            final String password = apiProps.getProperty("password");
            // The displayed commands mask the password and key as ****. The list order fixes the
            // indexes used below: 0 is keygen and 1 is the config fetch.
            final ArrayList<String> apiCmdList = new ArrayList<>();
            apiCmdList.add(webServerPath + "/api/?type=keygen&user=" + userName + "&password=****");
            apiCmdList.add(webServerPath + "/api/?type=op&cmd=<show><config><running></running></config></show>&key=****");
            final JSONArray complianceCmdsArray = DeviceConnection.getCommandsArrayWithStatus(apiCmdList);
            DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeConfigDetail", complianceCmdsArray);
            // The overall configStatus is set to "progress" here. Nothing later in this method
            // changes it.
            DeviceConnection.addOrUpdateValidationJSONFile(rID, "configStatus", "progress");
            // Each step change is written back into the array and persisted straight away, not
            // only at the end.
            JSONObject configCmdData = complianceCmdsArray.getJSONObject(0);
            configCmdData.put("status", "progress");
            complianceCmdsArray.put(0, configCmdData);
            DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeConfigDetail", complianceCmdsArray);
            final String authToken = getApiAuthToken(webServerPath, userName, password);
            // On login failure only entry 0 is marked false. Entry 1 keeps the status it was
            // created with.
            if (authToken == null || "".equals(authToken)) {
                configCmdData = complianceCmdsArray.getJSONObject(0);
                configCmdData.put("status", "false");
                configCmdData.put("desc", "found null value");
                complianceCmdsArray.put(0, configCmdData);
                DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeConfigDetail", complianceCmdsArray);
            } else {
                configCmdData = complianceCmdsArray.getJSONObject(0);
                configCmdData.put("status", "true");
                complianceCmdsArray.put(0, configCmdData);
                // Entry 1's masked command is swapped for the real URL, including the key, before
                // the request is made.
                final String apiPath = webServerPath + "/api/?type=op&cmd=<show><config><running></running></config></show>&key=" + authToken;
                configCmdData = complianceCmdsArray.getJSONObject(1);
                configCmdData.put("status", "progress");
                configCmdData.put("command", apiPath);
                complianceCmdsArray.put(1, configCmdData);
                DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeConfigDetail", complianceCmdsArray);
                configData = DownloadManager.getInstance().getURLData(apiPath, null, null, false, false);
                if (configData != null) {
                    // Pretty printing returns null if the reply is not parseable XML. The entry is
                    // still marked true in that case, because the check above only tested for a
                    // non-null reply.
                    configData = prettyXMLData(configData);
                    configCmdData = complianceCmdsArray.getJSONObject(1);
                    configCmdData.put("status", "true");
                    configCmdData.put("command", apiPath);
                    complianceCmdsArray.put(1, configCmdData);
                    DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeConfigDetail", complianceCmdsArray);
                } else {
                    configCmdData = complianceCmdsArray.getJSONObject(1);
                    configCmdData.put("status", "false");
                    configCmdData.put("desc", "found null value");
                    configCmdData.put("command", apiPath);
                    complianceCmdsArray.put(1, configCmdData);
                    DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeConfigDetail", complianceCmdsArray);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after success, failure or an exception. It re-reads the persisted
        // completeConfigDetail and hands it to DeviceConnection.updateCommandStatus tagged
        // "Config".
        final JSONObject validationObj = DeviceConnection.getDeviceRuleValidationData(rID);
        if (validationObj != null && validationObj.has("completeConfigDetail")) {
            final JSONArray completeConfigDetail = validationObj.getJSONArray("completeConfigDetail");
            DeviceConnection.updateCommandStatus(rID, completeConfigDetail, "Config");
        }
        return configData;
    }
    
    /**
     * Reads <server.dir>/Nipper/Config_<rID>.xml regardless of test mode and touches no validation
     * data. A missing or unreadable file gives null.
     */
    public static String getPaloaltoConfigData_dummy(final Long rID) {
        String configData = null;
        try {
            final String inputFile = System.getProperty("server.dir") + File.separator + "Nipper" + File.separator + "Config_" + rID + ".xml";
            final BufferedReader br = new BufferedReader(new FileReader(inputFile));
            final StringBuilder sb = new StringBuilder();
            try {
                String line = br.readLine();
                final String lineSeparator = System.getProperty("line.separator");
                while (line != null) {
                    sb.append(line);
                    sb.append(lineSeparator);
                    line = br.readLine();
                }
            }
            finally {
                br.close();
            }
            configData = sb.toString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return configData;
    }
    
    /**
     * Works like getPaloaltoConfigData, but fetches the running security policy and tracks it
     * under completeRuleDetail and ruleStatus. The test file is Rules_<rID>.txt. The returned
     * value is the text of the first member element in the reply, not the whole XML.
     */
    public static String getPaloaltoRuleData(final Long rID) {
        String data = null;
        try {
            if (DeviceConnection.isTestingSetup) {
                final String inputFile = System.getProperty("server.dir") + File.separator + "Nipper" + File.separator + "Rules_" + rID + ".txt";
                final BufferedReader br = new BufferedReader(new FileReader(inputFile));
                final StringBuilder sb = new StringBuilder();
                try {
                    String line = br.readLine();
                    final String lineSeparator = System.getProperty("line.separator");
                    while (line != null) {
                        sb.append(line);
                        sb.append(lineSeparator);
                        line = br.readLine();
                    }
                }
                finally {
                    br.close();
                }
                data = sb.toString();
                return data;
            }
            final Properties apiProps = getRuleMgmtApiDetails(rID);
            final String webServerPath = apiProps.getProperty("webServerPath");
            final String userName = apiProps.getProperty("userName");
            final String password = apiProps.getProperty("password");
            final ArrayList<String> apiCmdList = new ArrayList<>();
            apiCmdList.add(webServerPath + "/api/?type=keygen&user=" + userName + "&password=****");
            // Index 1 is the security-policy op request, with the key masked.
            apiCmdList.add(webServerPath + "/api/?type=op&key=****&cmd=<show><running><security-policy></security-policy></running></show>");
            final JSONArray complianceCmdsArray = DeviceConnection.getCommandsArrayWithStatus(apiCmdList);
            DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeRuleDetail", complianceCmdsArray);
            DeviceConnection.addOrUpdateValidationJSONFile(rID, "ruleStatus", "progress");
            JSONObject configCmdData = complianceCmdsArray.getJSONObject(0);
            configCmdData.put("status", "progress");
            complianceCmdsArray.put(0, configCmdData);
            DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeRuleDetail", complianceCmdsArray);
            final String authToken = getApiAuthToken(webServerPath, userName, password);
            if (authToken == null || "".equals(authToken)) {
                configCmdData = complianceCmdsArray.getJSONObject(0);
                configCmdData.put("status", "false");
                configCmdData.put("desc", "found null value");
                complianceCmdsArray.put(0, configCmdData);
                DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeRuleDetail", complianceCmdsArray);
            } else {
                configCmdData = complianceCmdsArray.getJSONObject(0);
                configCmdData.put("status", "true");
                complianceCmdsArray.put(0, configCmdData);
                final String apiPath = webServerPath + "/api/?type=op&key=" + authToken + "&cmd=<show><running><security-policy></security-policy></running></show>";
                configCmdData = complianceCmdsArray.getJSONObject(1);
                configCmdData.put("status", "progress");
                configCmdData.put("command", apiPath);
                complianceCmdsArray.put(1, configCmdData);
                DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeRuleDetail", complianceCmdsArray);
                // Unlike the config fetch, this reply is parsed and its status attribute checked.
                final String outputData = DownloadManager.getInstance().getURLData(apiPath, null, null, false, false);
                if (outputData != null) {
                    DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();
                    Document doc = db.parse(new InputSource(new StringReader(outputData)));
                    final NodeList rootNodeList = doc.getElementsByTagName("response");
                    Element nodeElement = (Element)rootNodeList.item(0);
                    if ("success".equalsIgnoreCase(nodeElement.getAttribute("status"))) {
                        // Only the first member element anywhere under response is returned. If a
                        // success reply has no member element, the exception skips the status
                        // update, so entry 1 stays at progress in the persisted file.
                        data = nodeElement.getElementsByTagName("member").item(0).getTextContent();
                        configCmdData = complianceCmdsArray.getJSONObject(1);
                        configCmdData.put("status", "true");
                        configCmdData.put("command", apiPath);
                        complianceCmdsArray.put(1, configCmdData);
                        DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeRuleDetail", complianceCmdsArray);
                    } else {
                        // A non-success status is reported as a missing member value, and data
                        // stays null.
                        configCmdData = complianceCmdsArray.getJSONObject(1);
                        configCmdData.put("status", "false");
                        configCmdData.put("desc", "Member value not available in API response..");
                        complianceCmdsArray.put(1, configCmdData);
                        DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeRuleDetail", complianceCmdsArray);
                    }
                } else {
                    configCmdData = complianceCmdsArray.getJSONObject(1);
                    configCmdData.put("command", apiPath);
                    configCmdData.put("status", "false");
                    configCmdData.put("desc", "found null value");
                    complianceCmdsArray.put(1, configCmdData);
                    DeviceConnection.addOrUpdateValidationJSONFile(rID, "completeRuleDetail", complianceCmdsArray);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The same read-back and push as for configuration, tagged "rule", also runs after
        // exceptions.
        final JSONObject validationObj = DeviceConnection.getDeviceRuleValidationData(rID);
        if (validationObj != null && validationObj.has("completeRuleDetail")) {
            final JSONArray completeRuleDetail = validationObj.getJSONArray("completeRuleDetail");
            DeviceConnection.updateCommandStatus(rID, completeRuleDetail, "rule");
        }
        return data;
    }
    
    /**
     * Reads <server.dir>/Nipper/Rules_<rID>.txt with no test-mode check and no status tracking.
     * Returns null if the file cannot be read.
     */
    public static String getPaloaltoRuleData_dummy(final Long rID) {
        String data = null;
        try {
            final String inputFile = System.getProperty("server.dir") + File.separator + "Nipper" + File.separator + "Rules_" + rID + ".txt";
            final BufferedReader br = new BufferedReader(new FileReader(inputFile));
            final StringBuilder sb = new StringBuilder();
            try {
                String line = br.readLine();
                final String lineSeparator = System.getProperty("line.separator");
                while (line != null) {
                    sb.append(line);
                    sb.append(lineSeparator);
                    line = br.readLine();
                }
            }
            finally {
                br.close();
            }
            data = sb.toString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }
    
    /**
     * Parses the string into a DOM and reserializes it with 2-space indentation and a 65-character
     * line width. Returns null for null input or text that is not well-formed XML.
     */
    public static String prettyXMLData(final String xmlData) {
        try {
            final DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();
            final Document doc = db.parse(new InputSource(new StringReader(xmlData)));
            final OutputFormat format = new OutputFormat(doc);
            format.setLineWidth(65);
            format.setIndenting(true);
            format.setIndent(2);
            final Writer out = new StringWriter();
            final XMLSerializer serializer = new XMLSerializer(out, format);
            serializer.serialize(doc);
            return out.toString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public static JSONObject executeAdministrationAPICall(final Properties apiProps, final Long rId, final JSONObject dataObj, final JSONObject showCmdObj) {
        final JSONObject resultObj = new JSONObject();
        try {
            // A missing "data" or "url" throws at once, and the caught exception leaves resultObj
            // empty.
            String data = dataObj.getString("data");
            String url = dataObj.getString("url");
            final String webServerPath = apiProps.getProperty("webServerPath");
            String userName = apiProps.getProperty("userName");
            // If no userName property is present, the login name falls back to the loginName
            // property.
            if (userName == null) {
                userName = apiProps.getProperty("loginName");
            }
            final String password = apiProps.getProperty("password");
            final String authToken = getApiAuthToken(webServerPath, userName, password);
            // If no key is obtained, no request is sent and resultObj is returned empty.
            if (authToken != null && !"".equals(authToken)) {
                if (showCmdObj != null) {
                    final String showData = showCmdObj.getString("data");
                    String showUrl = showCmdObj.getString("url");
                    showUrl = showUrl.replaceAll("<@webServerPath@>", webServerPath);
                    // The request URL is the template followed directly by key=<token>&<data>, so
                    // the template must end with ? or &. For example, "<@webServerPath@>/api/?"
                    // with data "type=op&cmd=..." becomes webServerPath + "/api/?key=" + token +
                    // "&type=op&cmd=...".
                    final String apiPath = showUrl + "key=" + authToken + "&" + showData;
                    String resultStr = DownloadManager.getInstance().getURLData(apiPath, null, null, false, false);
                    // The show reply is stored pretty-printed and unchecked, and may be null if it
                    // is not XML.
                    resultStr = prettyXMLData(resultStr);
                    resultObj.put("rawData", resultStr);
                }
                url = url.replaceAll("<@webServerPath@>", webServerPath);
                String apiPath = url + "key=" + authToken + "&" + data;
                String resultStr = DownloadManager.getInstance().getURLData(apiPath, null, null, false, false);
                // The main reply is pretty-printed before parsing. If that yields null, parsing
                // throws and only rawData, if set, reaches the caller.
                resultStr = prettyXMLData(resultStr);
                DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(resultStr)));
                NodeList rootNodeList = doc.getElementsByTagName("response");
                Element nodeElement = (Element)rootNodeList.item(0);
                // Both branches store the same keys, and only status differs. remarks is the first
                // msg element's text, or the whole formatted reply if there is none.
                if ("success".equalsIgnoreCase(nodeElement.getAttribute("status"))) {
                    resultObj.put("command", apiPath);
                    resultObj.put("status", true);
                    NodeList msgNode = nodeElement.getElementsByTagName("msg");
                    if (msgNode.item(0) != null && msgNode.item(0).getTextContent() != null) {
                        final String value = msgNode.item(0).getTextContent();
                        resultObj.put("remarks", value);
                    }
                    else {
                        resultObj.put("remarks", resultStr);
                    }
                    resultObj.put("completeOutput", resultStr);
                }
                else {
                    resultObj.put("command", apiPath);
                    resultObj.put("status", false);
                    NodeList msgNode = nodeElement.getElementsByTagName("msg");
                    if (msgNode.item(0) != null && msgNode.item(0).getTextContent() != null) {
                        final String value = msgNode.item(0).getTextContent();
                        // The failure message is trimmed. The success message is stored as-is.
                        resultObj.put("remarks", value.trim());
                    }
                    else {
                        resultObj.put("remarks", resultStr);
                    }
                    resultObj.put("completeOutput", resultStr);
                }
                // isNull is true both when the key is absent and when it holds JSON null, and in
                // either case no follow-up runs. The follow-ups run whether or not the main
                // request succeeded.
                if (!dataObj.isNull("memberDelCommandsArray")) {
                    final JSONArray memberDelCommandsArray = dataObj.getJSONArray("memberDelCommandsArray");
                    final JSONArray resultArray = new JSONArray();
                    // Commands run in array order with the same key. Each reply must contain a msg
                    // element. An exception at any step ends the loop and memberDelCmdStatus is
                    // not set, while keys from the main request stay in place.
                    for (int i = 0; i < memberDelCommandsArray.length(); ++i) {
                        final JSONObject deleteCommandObj = memberDelCommandsArray.getJSONObject(i);
                        final JSONObject memberResultObj = new JSONObject();
                        data = deleteCommandObj.getString("data");
                        url = deleteCommandObj.getString("url");
                        url = url.replaceAll("<@webServerPath@>", webServerPath);
                        apiPath = url + "key=" + authToken + "&" + data;
                        resultStr = DownloadManager.getInstance().getURLData(apiPath, null, null, false, false);
                        resultStr = prettyXMLData(resultStr);
                        db = XmlUtil.getSafeDocumentBuilder();
                        doc = db.parse(new InputSource(new StringReader(resultStr)));
                        rootNodeList = doc.getElementsByTagName("response");
                        nodeElement = (Element)rootNodeList.item(0);
                        if ("success".equalsIgnoreCase(nodeElement.getAttribute("status"))) {
                            memberResultObj.put("command", apiPath);
                            memberResultObj.put("status", true);
                            final NodeList msgNode = nodeElement.getElementsByTagName("msg");
                            final String value = msgNode.item(0).getTextContent();
                            memberResultObj.put("remarks", value);
                        }
                        else {
                            memberResultObj.put("command", apiPath);
                            memberResultObj.put("status", false);
                            final NodeList msgNode = nodeElement.getElementsByTagName("msg");
                            final String value = msgNode.item(0).getTextContent();
                            memberResultObj.put("remarks", value.trim());
                        }
                        resultArray.put(memberResultObj);
                    }
                    // Stored as the array's JSON text, not as a JSONArray.
                    resultObj.put("memberDelCmdStatus", resultArray.toString());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultObj;
    }
    
    /**
     * Returns true only when a system-info request succeeds and the first multi-vsys element's
     * text contains "on". Any missing detail, failed login, null reply or exception gives false.
     */
    public static boolean getVsysData(final Long rID) {
        boolean isVsysSetup = false;
        try {
            final Properties apiProps = getRuleMgmtApiDetails(rID);
            final String webServerPath = apiProps.getProperty("webServerPath");
            final String userName = apiProps.getProperty("userName");
            final String password = apiProps.getProperty("password");
            final String authToken = getApiAuthToken(webServerPath, userName, password);
            if (authToken != null && !"".equals(authToken)) {
                final String apiPath = webServerPath + "/api/?type=op&key=" + authToken + "&cmd=<show><system><info></info></system></show>";
                final String outputData = DownloadManager.getInstance().getURLData(apiPath, null, null, false, false);
                if (outputData != null) {
                    final DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();
                    final Document doc = db.parse(new InputSource(new StringReader(outputData)));
                    final NodeList rootNodeList = doc.getElementsByTagName("response");
                    final Element nodeElement = (Element)rootNodeList.item(0);
                    if ("success".equalsIgnoreCase(nodeElement.getAttribute("status"))) {
                        final String data = nodeElement.getElementsByTagName("multi-vsys").item(0).getTextContent();
                        // The test is a substring match, so "on" gives true and "off" gives false.
                        if (data.contains("on")) {
                            isVsysSetup = true;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return isVsysSetup;
    }
}

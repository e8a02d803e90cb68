/*
 * Stores per-rule-ID validation results as one JSON object in Nipper/Validation_<rID>.json, under
 * the directory named by the server.dir system property. A caller builds a command list with
 * getCommandsArrayWithStatus, sets each command's status, and passes the list to
 * updateCommandStatus, which folds it into one "<type>Status" key. Each write reads the whole
 * file, sets one key and writes it back, so keys from earlier calls are kept.
 */
package com.adventnet.fa.server.rules;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceConnection {

    /**
     * Boolean.getBoolean is true only when the system property isTestingSetup equals "true",
     * ignoring case; the field stays public and writable after startup.
     */
    public static boolean isTestingSetup = Boolean.getBoolean("isTestingSetup");

    public static JSONArray getCommandsArrayWithStatus(final ArrayList<String> commands) {
        final JSONArray commandsArray = new JSONArray();
        for (final String command : commands) {
            final JSONObject json = new JSONObject();
            json.put("command", command);
            json.put("status", "false");
            json.put("desc", "");
            commandsArray.put(json);
        }
        return commandsArray;
    }

    private static File getValidationFile(final Long rID) {
        return new File(System.getProperty("server.dir") + File.separator + "Nipper" + File.separator + "Validation_" + rID + ".json");
    }

    public static synchronized void addOrUpdateValidationJSONFile(final Long rID, final String key, final Object value) {
        try {
            final File file = getValidationFile(rID);
            JSONObject validationObj = getDeviceRuleValidationData(rID);
            // Null means the file is missing, or could not be read or parsed; in the second case
            // the file is overwritten with an object that holds only this key.
            if (validationObj == null) {
                file.getParentFile().mkdirs();
                validationObj = new JSONObject();
            }
            validationObj.put(key, value);
            Files.write(file.toPath(), validationObj.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static JSONObject getDeviceRuleValidationData(final Long rID) {
        final File file = getValidationFile(rID);
        if (!file.exists()) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void updateCommandStatus(final Long rID, final JSONArray commands, final String type) {
        boolean status = true;
        // A single element whose status is not exactly the string "true" makes the result "false",
        // and an empty array gives "true". For example, type "Rule" writes the key ruleStatus.
        for (int i = 0; i < commands.length(); ++i) {
            if (!"true".equals(commands.getJSONObject(i).optString("status"))) {
                status = false;
            }
        }
        addOrUpdateValidationJSONFile(rID, type.toLowerCase() + "Status", String.valueOf(status));
    }
}

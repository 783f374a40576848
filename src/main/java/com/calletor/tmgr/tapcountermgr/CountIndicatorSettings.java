/*
 * Holds the options of a count indicator and moves them to and from JSON: a target count plus
 * window, sound and vibration switches and strengths. toJsonString writes the fragment
 * "grpIndicateCount":{...} using the same keys that loadFromJson reads. loadFromJson therefore
 * expects the inner object, the value under grpIndicateCount, not the wrapped form.
 */
package com.calletor.tmgr.tapcountermgr;

import org.json.JSONException;
import org.json.JSONObject;

public class CountIndicatorSettings {

    /**
     * Field defaults match the fallback values in loadFromJson, so a fresh instance and one that
     * has never loaded successfully hold the same values.
     */
    boolean enabled = false;
    int countValue = 100;

    boolean enableWindow = true;
    boolean enableSound = false;
    boolean enableVibrator = false;

    int soundStrength = 50;
    int vibratorStrength = 50;

    String soundPathName = "";

    /**
     * Produces a key with an object value, not a complete JSON document. The caller must wrap it
     * in braces. soundPathName is quoted and escaped as a JSON string.
     */
    String toJsonString() {
        String str = "";
        str += "\"grpIndicateCount\":";
        str += "{";

        // Booleans and ints are appended with Java string conversion, giving bare JSON literals
        // such as "isEnable":false,"countValue":100.
        str += "\"isEnable\":" + enabled + ",";
        str += "\"countValue\":" + countValue + ",";

        str += "\"enableWindow\":" + enableWindow + ",";
        str += "\"enableSound\":" + enableSound + ",";
        str += "\"enableVibrator\":" + enableVibrator + ",";

        str += "\"soundStrength\":" + soundStrength + ",";
        str += "\"vibratorStrength\":" + vibratorStrength + ",";

        str += "\"soundPathName\":" + JSONObject.quote(soundPathName);

        str += "}";
        return str;
    }

    public boolean loadFromJson(JSONObject json) {
        boolean has_error = false;

        boolean enabled_temp = false;
        int countValue_temp = 100;
        boolean enableWindow_temp = true;
        boolean enableSound_temp = false;
        boolean enableVibrator_temp = false;
        int soundStrength_temp = 50;
        int vibratorStrength_temp = 50;
        String soundPathName_temp = "";

        // Every key is required: the first missing or wrongly typed one throws, skips the
        // remaining reads and sets has_error.
        try {
            enabled_temp = json.getBoolean("isEnable");
            countValue_temp = json.getInt("countValue");
            enableWindow_temp = json.getBoolean("enableWindow");
            enableSound_temp = json.getBoolean("enableSound");
            enableVibrator_temp = json.getBoolean("enableVibrator");
            soundStrength_temp = json.getInt("soundStrength");
            vibratorStrength_temp = json.getInt("vibratorStrength");
            soundPathName_temp = json.getString("soundPathName");
        } catch (JSONException e) {
            e.printStackTrace();
            has_error = true;
        }

        // Fields are written only after all eight reads succeed, so a failed load returns false
        // and leaves every field as it was rather than half updated.
        if (has_error) {
            return false;
        }

        enabled = enabled_temp;
        countValue = countValue_temp;
        enableWindow = enableWindow_temp;
        enableSound = enableSound_temp;
        enableVibrator = enableVibrator_temp;
        soundStrength = soundStrength_temp;
        vibratorStrength = vibratorStrength_temp;
        this.soundPathName = soundPathName_temp;
        return true;
    }

}

/*
 * Holds the stored account fields and converts them to and from the JSON object that Utils writes
 * to the config file; the PIN travels under the key "pwd". fromJSON reads the fields in order and
 * stops at the first missing or mistyped one, which leaves that field and the later ones at their
 * defaults. toJSON always writes all four.
 */
package com.video.locker;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    public String email = "";
    public String pin = "";
    public String activationCode = "";
    Boolean activated = false;

    public static UserData fromJSON(JSONObject obj) {
        UserData userData = new UserData();

        try {
            userData.email = obj.getString("email");
            userData.pin = obj.getString("pwd");
            userData.activationCode = obj.getString("activationCode");
            userData.activated = obj.getBoolean("activated");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userData;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("pwd", pin);
            jsonObject.put("activationCode", activationCode);
            jsonObject.put("activated", activated);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}

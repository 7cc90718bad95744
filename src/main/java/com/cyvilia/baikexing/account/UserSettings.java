/*
 * Holds one process-wide set of per-user settings (username, password, template, images only on
 * Wi-Fi). They are stored as one Encoder-encoded JSON string in the "user_settings" preferences,
 * under a key chosen by the caller. load must run first: it records the key that save later writes
 * under and replaces the fields from the stored string. Setters turn null into "" and raise the
 * dirty flag only on a real change, and save checks that flag.
 */
package com.cyvilia.baikexing.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyvilia.baikexing.ApplicationImpl;
import com.cyvilia.baikexing.utils.Encoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserSettings {
    private static UserSettings instance = new UserSettings();

    private String settingsKey = "";

    private String username = "";

    private String password = "";

    private String template = "";

    private boolean imagesOnlyOnWifi = true;

    /**
     * Set by any setter that changes a value and never cleared here, so once it is true every
     * later save writes.
     */
    private boolean dirty = false;

    private UserSettings() {
    }

    public static UserSettings getInstance() {
        return instance;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        if (username == null) {
            username = "";
        }
        // The comparison runs after null is replaced by "", so setting null over "" does not count
        // as a change.
        if (!this.username.equals(username)) {
            this.username = username;
            dirty = true;
        }
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        if (password == null) {
            password = "";
        }
        if (!this.password.equals(password)) {
            this.password = password;
            dirty = true;
        }
    }

    /**
     * An empty key is ignored, leaving the previous key and values in place.
     */
    public final void load(String key) {
        if (!TextUtils.isEmpty(key)) {
            settingsKey = key;
            SharedPreferences sp = ApplicationImpl.getAppContext().getSharedPreferences
                    ("user_settings", Context.MODE_PRIVATE);
            String str = Encoder.decode(sp.getString(settingsKey, ""));
            try {
                JSONObject jo = new JSONObject(str);
                username = jo.optString("tk_usr", "");
                password = jo.optString("tk_pwd", "");
                template = jo.optString("template", "");
                imagesOnlyOnWifi = jo.optBoolean("dimginwifi", true);
            } catch (JSONException e) {
                // Unreadable settings keep the current values
            }

            // An empty decoded string resets every field, with the template set to
            // Constants.DEFAULT_TEMPLATE rather than the "" used when the JSON only lacks that
            // key.
            if (TextUtils.isEmpty(str)) {
                username = "";
                password = "";
                imagesOnlyOnWifi = true;
                template = Constants.DEFAULT_TEMPLATE;
            }
        }
    }

    public final void save() {
        // Writes nothing until a key has been loaded and a setter has changed some value.
        if (dirty && !TextUtils.isEmpty(settingsKey)) {
            ApplicationImpl.getAppContext().getSharedPreferences("user_settings",
                    Context.MODE_PRIVATE).edit().putString(settingsKey, Encoder.encode(toJson())).commit();
        }
    }

    /**
     * These keys must match the ones read in load, or saved values come back as defaults.
     */
    private String toJson() {
        String str = "";
        try {
            JSONObject jo = new JSONObject();
            jo.put("tk_usr", username);
            jo.put("tk_pwd", password);
            jo.put("template", template);
            jo.put("dimginwifi", imagesOnlyOnWifi);
            str = jo.toString();
        } catch (JSONException e) {
            // Falls back to an empty string
        }
        return str;
    }

    public final void setTemplate(String tpl) {
        if (tpl == null) {
            tpl = "";
        }
        if (!template.equals(tpl)) {
            template = tpl;
            dirty = true;
        }
    }

    public final String getTemplate() {
        return template;
    }

    public final boolean isImagesOnlyOnWifi() {
        return imagesOnlyOnWifi;
    }

    public final void setImagesOnlyOnWifi(boolean onlyOnWifi) {
        if (imagesOnlyOnWifi != onlyOnWifi) {
            imagesOnlyOnWifi = onlyOnWifi;
            dirty = true;
        }
    }
}

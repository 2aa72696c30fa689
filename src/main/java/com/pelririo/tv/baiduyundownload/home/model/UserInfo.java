/*
 * Holds one signed-in account's identity strings, cookie and storage quota. It round-trips through
 * JSON: toJson writes it and the JSON constructor reads it back. The field constructor turns null
 * arguments into "" and leaves quota at 0 and the save path unset. The JSON constructor requires
 * username, bdstoken, cookie and avatar and gives the other keys defaults. The loaded flag is not
 * written by toJson, so a restored instance starts with it false.
 */
package com.pelririo.tv.baiduyundownload.home.model;

import android.util.Log;

import com.pelririo.tv.baiduyundownload.commen.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private String username;
    private String bdstoken;
    private String cookie;
    private String avatar;
    private long total = 0;
    private long used = 0;
    private boolean loaded = false;
    private String savePath;
    private String uk;

    public UserInfo(String username, String bdstoken, String cookie, String avatar, String uk) {
        this.username = username == null ? "" : username;
        this.bdstoken = bdstoken == null ? "" : bdstoken;
        this.cookie = cookie == null ? "" : cookie;
        this.avatar = avatar == null ? "" : avatar;
        this.uk = uk == null ? "" : uk;
        Log.e("BaiduUser", "username=" + this.username + ", uk=" + this.uk);
    }

    public UserInfo(JSONObject json) throws JSONException {
        this.username = json.getString("username");
        this.bdstoken = json.getString("bdstoken");
        this.cookie = json.getString("cookie");
        this.avatar = json.getString("avatar");
        this.total = json.optLong("total", 0);
        this.used = json.optLong("used", 0);
        // A missing save_path becomes "/", matching the fallback in getSavePath.
        this.savePath = json.optString("save_path", "/");
        this.uk = json.optString("uk", "");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException is printed, and the object is returned with whatever keys were already
        // put.
        try {
            json.put("username", this.username);
            json.put("bdstoken", this.bdstoken);
            json.put("uk", this.uk);
            json.put("cookie", this.cookie);
            json.put("avatar", this.avatar);
            json.put("total", this.total);
            json.put("used", this.used);
            // With org.json, putting a null value removes the key, so a null savePath is left out
            // and reloads as "/".
            json.put("save_path", this.savePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getBduss() {
        // If the StringUtils.substringBetween call yields "", this returns "" rather than a bare
        // "BDUSS=" prefix.
        String bduss = StringUtils.substringBetween(cookie, "BDUSS=", ";");
        if (bduss.equals("")) {
            return "";
        }
        return "BDUSS=" + bduss;
    }

    public String getUsername() {
        return username;
    }

    public String getSavePath() {
        // A null or empty save path falls back to "/".
        return (savePath != null && !this.savePath.equals("")) ? this.savePath : "/";
    }

    public String getAvatar() {
        return avatar;
    }

    public long getUsed() {
        return used;
    }

    public long getTotal() {
        return total;
    }

    public String getCookie() {
        return cookie;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getBdstoken() {
        return this.bdstoken;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public String getUk() {
        return this.uk == null ? "" : this.uk;
    }

    public void setUk(String uk) {
        this.uk = uk;
    }

    public String toString() {
        return toJson().toString();
    }
}

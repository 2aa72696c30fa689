/*
 * Holds one update description read from the server's JSON. toJson writes the same keys the
 * constructor reads, so UpdateInfoCache can store it as text and rebuild it. getTargetFile gives
 * the fixed place of the downloaded APK inside the folder FileUtils returns.
 */
package com.pelririo.tv.baiduyundownload.appdownload;

import android.content.Context;

import com.pelririo.tv.baiduyundownload.commen.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新信息：服务器返回的 JSON，也是 UpdateInfoCache 保存的内容。
 */
public class UpdateInfo {
    // 安装包固定下载到 download/update.apk
    public static final String FOLDER = "download";
    public static final String APK_NAME = "update.apk";

    /**
     * Compared with the installed version code to decide whether this update is newer.
     */
    public int versionCode;
    public String versionName;
    public String describe;
    public boolean force;
    public String url;
    /**
     * Checked against the downloaded file before a record is saved and again when it is loaded.
     */
    public String md5;

    /**
     * versionCode, url and md5 are required; versionName and describe default to "", force to false.
     */
    public UpdateInfo(JSONObject json) throws JSONException {
        versionCode = json.getInt("versionCode");
        versionName = json.optString("versionName", "");
        describe = json.optString("describe", "");
        force = json.optBoolean("force", false);
        url = json.getString("url");
        md5 = json.getString("md5");
    }

    /**
     * Writes all six fields under the constructor's keys, so new UpdateInfo(toJson()) rebuilds an
     * equal record.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("versionCode", versionCode);
            json.put("versionName", versionName);
            json.put("describe", describe);
            json.put("force", force);
            json.put("url", url);
            json.put("md5", md5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Only builds the path; the file may not exist.
     */
    public File getTargetFile(Context context) {
        return new File(FileUtils.getStorageDir(context, FOLDER), APK_NAME);
    }
}

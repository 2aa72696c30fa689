/*
 * Keeps at most one verified update as JSON text under a single key in the default
 * SharedPreferences. save overwrites the earlier record. loadUpdate checks the record again on
 * every call rather than trusting it.
 */
package com.pelririo.tv.baiduyundownload.appdownload;

import android.content.Context;
import android.support.annotation.Nullable;

import com.pelririo.tv.baiduyundownload.commen.AppUtils;
import com.pelririo.tv.baiduyundownload.commen.BasePreferences;
import com.pelririo.tv.baiduyundownload.commen.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已下载并校验过的更新包记录
 */
public class UpdateInfoCache extends BasePreferences {
    private static final String updateInfoKey = "update_info_json";

    public UpdateInfoCache(Context context) {
        super(context);
    }

    /**
     * Nothing is read ahead of time; every loadUpdate call reads the preferences fresh.
     */
    @Override
    public void load() {
    }

    public void save(UpdateInfo info) {
        // apply() writes in the background; a later save replaces this record.
        preferences.edit().putString(updateInfoKey, info.toJson().toString()).apply();
    }

    /**
     * The recorded update, only while it is newer than the running version and its file exists
     * with the recorded md5; otherwise null.
     */
    @Nullable
    public UpdateInfo loadUpdate() {
        String val = preferences.getString(updateInfoKey, "");
        if (val.equals("")) return null;
        UpdateInfo info;
        try {
            info = new UpdateInfo(new JSONObject(val));
        } catch (JSONException e) {
            // A record that cannot be parsed counts as absent; it is left in storage.
            return null;
        }
        // After the update is installed the record goes stale: stored 12 with installed 12 returns
        // null.
        if (info.versionCode <= AppUtils.getVersionCode(context)) return null;
        File file = info.getTargetFile(context);
        // The file is checked against the stored md5 on each call, so a damaged or replaced APK is
        // rejected.
        if (!file.isFile() || !FileUtils.verifyMd5(file, info.md5)) return null;
        return info;
    }
}

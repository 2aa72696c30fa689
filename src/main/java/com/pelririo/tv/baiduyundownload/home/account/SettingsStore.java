/*
 * Stores the app's settings, accounts, share access keys and cached folder listings in the shared
 * preferences inherited from BasePreferences. Every getter reads the preferences when it is
 * called, and every setter writes through apply(). Accounts are kept twice: the full list is a
 * JSON array under one key, and the current account has a key of its own. getAccountList merges
 * the current account into the array and writes the array back on each read. Cached listings are
 * stamped with their save time and count as stale once updateListRefreshTime records a later
 * moment; saveCurrentAccount also records that moment.
 */
package com.pelririo.tv.baiduyundownload.home.account;

import android.content.Context;
import android.support.annotation.Nullable;

import com.pelririo.tv.baiduyundownload.commen.AppUtils;
import com.pelririo.tv.baiduyundownload.commen.BasePreferences;
import com.pelririo.tv.baiduyundownload.commen.UrlUtils;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore extends BasePreferences {

    public static final String requireVersionKey = "require_version";
    private static final String userCurrentKey = "user_current_json";
    private static final String userAllKey = "user_all_json";
    private static final String firstLaunchVersionKey = "alert_first_launch_version";

    private static final String fileListPrefix = "file_list_";
    private static final String listRefreshTimeKey = "list_refresh_timestamp";
    private static final String fileSortTypeKey = "file_sort_type";
    private static final String defaultUserAgentKey = "default_user_agent";
    private static final String privateKeyArrayKey = "cached_private_key_array";
    private static final String allowWifiDownloadKey = "allowed_download_without_wifi";
    private static final String danmuEnableKey = "danmu_enable";
    private static final String lastCheckUpdateKey = "last_check_update_time";
    private static final String appIntroUrlKey = "app_intro_url";
    private static final String launchWhenErrorKey = "launch_when_error";
    private static final String launchShareMainKey = "launch_share_main";
    private static final String invalidShareActionKey = "action_while_invalid_share";

    /**
     * These three arrays are parallel and indexed by the stored sort type, so they must keep the
     * same length and order. Index 3, for example, gives the label sizes-descending, the field
     * "size" and descending true.
     */
    public static final String[] sortTypeNames = new String[]{"按时间降序", "文件名升序", "按大小升序", "按大小降序"};
    /**
     * The field "size" appears twice; only sortTypeDescending tells index 2 from index 3.
     */
    private static final String[] sortTypeFields = new String[]{"time", "name", "size", "size"};
    private static final boolean[] sortTypeDescending = new boolean[]{true, false, false, true};
    public static final String[] shareOptionNames = new String[]{"每次询问", "直接关闭分享界面", "打开分享人的个人主页(推荐)"};

    private boolean initialized;

    public SettingsStore(Context context) {
        super(context);
    }

    /**
     * Nothing is read ahead of time, because each getter goes to the preferences itself.
     */
    @Override
    public void load() {
    }

    public void saveRequireVersion(int requireVersion) {
        preferences.edit().putInt(requireVersionKey, requireVersion).apply();
    }

    /**
     * Replaces the whole stored array with the given list, in its order, using each entry's
     * toJson.
     */
    private void saveAccountList(List<UserInfo> userInfo) {
        JSONArray jsonArray = new JSONArray();
        for (UserInfo info : userInfo) {
            jsonArray.put(info.toJson());
        }
        preferences.edit().putString(userAllKey, jsonArray.toString()).apply();
    }

    public void saveCurrentAccount(@Nullable UserInfo userInfo) {
        // An empty string reads back as no account in getCurrentAccount. That method parses the
        // value as a JSON object, so a string that fails to parse also reads back as null.
        preferences.edit().putString(userCurrentKey, userInfo == null ? "" : userInfo.toString()).apply();
        // Any listing cached before this moment now fails the freshness test in
        // loadCachedFileList, so listings saved under the previous account are not served.
        updateListRefreshTime();
    }

    /**
     * Loads the whole list, adds the new entry and rewrites the whole array, so two calls running
     * at once can lose an entry.
     */
    public void addPrivateKey(String sid, String uk, String key){
        List<ShareKey> keys = loadPrivateKeys();
        // Nothing removes an existing entry for the same sid and uk, so duplicates pile up.
        // The newest goes first, and findKey returns the first match.
        keys.add(0, new ShareKey(sid, uk, key));
        savePrivateKeys(keys);
    }

    @Nullable
    public String findKey(String sid, String uk){
        // Returns null for a null or empty id before touching the preferences. A match needs both
        // shareId and userKey to be equal.
        if(sid == null || sid.equals("") || uk == null || uk.equals(""))
            return null;
        List<ShareKey> keys = loadPrivateKeys();
        for(ShareKey key : keys){
            if(key.shareId.equals(sid) && key.userKey.equals(uk)){
                return key.accessKey;
            }
        }
        return null;
    }

    private void savePrivateKeys(List<ShareKey> keys){
        String val = "";
        // A null or empty list is stored as an empty string, which loadPrivateKeys reads back as
        // an empty list.
        if(keys != null && keys.size() != 0){
            JSONArray jsonArray = new JSONArray();
            for (ShareKey key : keys) {
                jsonArray.put(key.toJson());
            }
            val = jsonArray.toString();
        }
        preferences.edit().putString(privateKeyArrayKey, val).apply();
    }

    /**
     * Never returns null. Text that does not parse gives an empty list, and single entries that
     * are not objects or lack id, uk or key are skipped one by one.
     */
    private List<ShareKey> loadPrivateKeys(){
        List<ShareKey> keys = new ArrayList<>();
        String val = preferences.getString(privateKeyArrayKey, "");
        if(!val.equals("")){
            try {
                JSONArray jsonArray = new JSONArray(val);
                if(jsonArray.length() != 0){
                    for(int i=0; i<jsonArray.length(); i++){
                        try {
                            JSONObject json = jsonArray.getJSONObject(i);
                            ShareKey key = new ShareKey(json);
                            keys.add(key);
                        } catch (Exception ignore){}
                    }
                }
            } catch (JSONException ignore) {}
        }
        return keys;
    }

    public void saveFileList(String path, String sortField, boolean descending, JSONObject fileList) {
        String key;
        String val = "";
        try {
            // Mutates the caller's object. A listing saved without this stamp later makes getLong
            // throw in loadCachedFileList, so it reads back as null.
            fileList.put("bd_update_time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cache key joins the prefix, the encoded folder path, the sort field and a
        // descending flag, for example "file_list_" + encoded "/docs" + "time" + "1". Load must
        // build exactly the same key.
        key = fileListPrefix + UrlUtils.encodeUtf8(path) + sortField + (descending ? "1" : "0");
        val = fileList.toString();
        preferences.edit().putString(key, val).apply();
    }

    /**
     * Honours expiry; stale or missing listings come back as null.
     */
    public JSONObject getCachedFileList(String path, String sortField, boolean descending) {
        return loadCachedFileList(path, sortField, descending, false);
    }

    /**
     * Returns null when there is no entry, when the text does not parse, or when the listing is
     * stale and ignoreExpired is false.
     */
    public JSONObject loadCachedFileList(String path, String sortField, boolean descending, boolean ignoreExpired) {

        JSONObject jsonObject;
        String key;
        String val;

        key = fileListPrefix + UrlUtils.encodeUtf8(path) + sortField + (descending ? "1" : "0");
        val = preferences.getString(key, "");
        if (val.equals("")) {
            jsonObject = null;
        } else {
            //未过期
            try {
                jsonObject = new JSONObject(val);
                // A listing is fresh only if its stamp is strictly later than the refresh time.
                // For example, with a refresh time of 1000, a stamp of 1500 is fresh and a stamp
                // of 1000 is stale. getLong runs before ignoreExpired is checked, so an unstamped
                // listing is null even when expiry is ignored.
                if (preferences.getLong(listRefreshTimeKey, 0) < jsonObject.getLong("bd_update_time")
                        || ignoreExpired) {
                    //do nothing
                } else {
                    jsonObject = null;
                }
            } catch (JSONException e) {
                jsonObject = null;
            }
        }

        return jsonObject;
    }

    /**
     * Matches accounts by username; if several entries match, the last one is replaced, otherwise
     * the account is appended. getAccountList has already merged and written the current account
     * by then.
     */
    public void saveAccount(UserInfo info) {
        List<UserInfo> accList = getAccountList();
        int updateIndex = -1;
        for (int i = 0; i < accList.size(); i++) {
            UserInfo item = accList.get(i);
            if (item.getUsername().equals(info.getUsername()))
                updateIndex = i;
        }
        if (updateIndex == -1) {
            accList.add(info);
        } else {
            accList.set(updateIndex, info);
        }

        saveAccountList(accList);
    }

    private void saveUserAgent(String userAgent) {
        preferences.edit().putString(defaultUserAgentKey, userAgent).apply();
    }

    /**
     * The key is written inline here and must match the one in getGuideShowVersion.
     */
    public void saveGuideShowVersion(int version) {
        preferences.edit().putInt("guide_show_version", version).apply();
    }

    public void removeAccount(String userEmail) {
        List<UserInfo> accList = getAccountList();
        for (UserInfo info : accList) {
            if (info.getUsername().equals(userEmail)) {
                // The break ends the for-each right after the removal, so the iterator is not
                // advanced over a modified list. The current account stays under its own key, so a
                // later getAccountList adds it back.
                accList.remove(info);
                saveAccountList(accList);
                break;
            }
        }
    }

    public void setAllowWifiDownload(boolean allow) {
        preferences.edit().putBoolean(allowWifiDownloadKey, allow).apply();
    }

    public void setDanmuEnabled(boolean enabled) {
        preferences.edit().putBoolean(danmuEnableKey, enabled).apply();
    }

    public void setAppIntroUrl(String url) {
        preferences.edit().putString(appIntroUrlKey, url).apply();
    }

    public void setLaunchShareMain(boolean launch) {
        preferences.edit().putBoolean(launchShareMainKey, launch).apply();
    }

    public boolean setFileSortType(int sortType) {
        // Compares against the clamped value but stores the raw one. After setFileSortType(7), the
        // store holds 7 and reads back as 3; a second call with 7 compares 3 with 7, writes again
        // and returns true.
        if (getFileSortType() == sortType) {
            return false;
        }

        // Returns true only when a new value was written, so the caller can tell whether the sort
        // order changed.
        preferences.edit().putInt(fileSortTypeKey, sortType).apply();
        return true;
    }

    public UserInfo findAccount(@Nullable String userEmail) {
        UserInfo info = null;
        // A null or empty email means the current account. Otherwise getAccountList is searched,
        // which also rewrites the stored list, and null is returned when no username matches.
        if (userEmail == null || userEmail.equals("")) {
            info = getCurrentAccount();
        } else {
            List<UserInfo> accList = getAccountList();
            if (accList.size() != 0) {
                for (UserInfo acc : accList) {
                    if (acc.getUsername().equals(userEmail)) {
                        info = acc;
                        break;
                    }
                }
            }
        }
        return info;
    }

    public int getRequireVersion() {
        return preferences.getInt(requireVersionKey, 0);
    }

    public int getGuideShowVersion() {
        return preferences.getInt("guide_show_version", 0);
    }

    public boolean isSortDescending() {
        return isFileSortDescending();
    }

    public int getFileSortType() {
        int type = preferences.getInt(fileSortTypeKey, 0);
        // Clamps into the bounds of the sort arrays; for example, a stored -2 gives 0 and a stored
        // 9 gives 3.
        type = type < 0 ? 0 : type;
        type = type >= sortTypeNames.length ? sortTypeNames.length - 1 : type;
        return type;
    }

    public String getFileSortName() {
        return sortTypeNames[getFileSortType()];
    }

    public String getFileSortField() {
        return sortTypeFields[getFileSortType()];
    }

    public boolean isFileSortDescending() {
        return sortTypeDescending[getFileSortType()];
    }

    public void markFirstLaunchShown() {
        preferences.edit().putInt(firstLaunchVersionKey, AppUtils.getVersionCode(context)).apply();
    }

    /**
     * True until markFirstLaunchShown has run for the running version code. On a fresh install the
     * default 0 differs from any nonzero version code.
     */
    public boolean isNewVersion() {
        int savedVersion = preferences.getInt(firstLaunchVersionKey, 0);
        return AppUtils.getVersionCode(context) != savedVersion;
    }

    public void updateListRefreshTime() {
        preferences.edit().putLong(listRefreshTimeKey, System.currentTimeMillis()).apply();
    }

    /**
     * Builds a new UserInfo from the stored JSON on every call; an empty or malformed value gives
     * null.
     */
    @Nullable
    public UserInfo getCurrentAccount() {
        UserInfo info = null;
        String val = preferences.getString(userCurrentKey, "");
        if (!val.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(val);
                info = new UserInfo(jsonObject);
            } catch (JSONException ignore) {
            }
        }
        return info;
    }

    /**
     * Builds a new list from the stored array and skips malformed entries. If a current account
     * exists, it replaces the last entry with the same username or is appended, and the merged
     * list is saved. Every read can therefore write, while changes to the returned list are not
     * stored until saveAccountList runs.
     */
    public List<UserInfo> getAccountList() {
        UserInfo current = getCurrentAccount();
        List<UserInfo> userInfoList = new ArrayList<>();
        String val = preferences.getString(userAllKey, "");
        if (!val.equals("")) {
            try {
                JSONArray listJson = new JSONArray(val);
                for (int i = 0; i < listJson.length(); i++) {
                    try {
                        JSONObject jsonObject = listJson.getJSONObject(i);
                        UserInfo info = new UserInfo(jsonObject);
                        userInfoList.add(info);
                    } catch (JSONException ignore) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Only the current account's entry in the returned list gets this flag set here.
        if (current != null) {
            current.setLoaded(true);
            int updateIndex = -1;
            for (int i = 0; i < userInfoList.size(); i++) {
                UserInfo item = userInfoList.get(i);
                if (item.getUsername().equals(current.getUsername()))
                    updateIndex = i;
            }
            if (updateIndex == -1) {
                userInfoList.add(current);
            } else {
                userInfoList.set(updateIndex, current);
            }
            saveAccountList(userInfoList);
        }
        return userInfoList;
    }

    /**
     * Defaults when nothing is stored: false here, true for danmu, share-main launch and
     * launch-when-error, and 0 for the invalid-share action.
     */
    public boolean isAllowWifiDownload() {
        return preferences.getBoolean(allowWifiDownloadKey, false);
    }

    public boolean isDanmuEnabled() {
        return preferences.getBoolean(danmuEnableKey, true);
    }

    public long getLastCheckUpdateTime() {
        return preferences.getLong(lastCheckUpdateKey, 0);
    }

    public void updateLastCheckTime() {
        preferences.edit().putLong(lastCheckUpdateKey, System.currentTimeMillis()).apply();
    }

    public String getAppIntroUrl() {
        return preferences.getString(appIntroUrlKey, "http://www.52pojie.cn/thread-569917-1-1.html");
    }

    public boolean isLaunchShareMain() {
        return preferences.getBoolean(launchShareMainKey, true);
    }

    public boolean isLaunchWhenError() {
        return preferences.getBoolean(launchWhenErrorKey, true);
    }

    public void setLaunchWhenError(boolean launch) {
        preferences.edit().putBoolean(launchWhenErrorKey, launch).apply();
    }

    public int getInvalidShareAction() {
        return preferences.getInt(invalidShareActionKey, 0);
    }

    public void setInvalidShareAction(int action) {
        preferences.edit().putInt(invalidShareActionKey, action).apply();
    }

    /**
     * Holds one share access key; its JSON form uses the names id, uk and key.
     */
    private static class ShareKey{
        String shareId, userKey, accessKey;
        ShareKey(String shareId, String userKey, String accessKey){
            this.shareId = shareId;
            this.userKey = userKey;
            this.accessKey = accessKey;
        }

        /**
         * Throws when any of the three fields is missing, and loadPrivateKeys relies on that to
         * skip the entry.
         */
        ShareKey(JSONObject json) throws JSONException {
            shareId = json.getString("id");
            userKey = json.getString("uk");
            accessKey = json.getString("key");
        }

        JSONObject toJson(){
            JSONObject json = new JSONObject();
            try {
                json.put("id", shareId);
                json.put("uk", userKey);
                json.put("key", accessKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

}

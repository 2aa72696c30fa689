/*
 * Models one cloud-drive entry, parsed from a JSON listing object or built from a path as a
 * parent-folder entry. It derives the display values the grid needs: name, icon, size text, time
 * text and thumbnail URLs with fallbacks, plus raw and URL-encoded forms of the path. A
 * serverMtime of zero marks an entry as local; this is true of the parent entry and of JSON
 * without server_mtime. It drives isLocalEntry, isSelectable and getTimeText.
 */
package com.pelririo.tv.baiduyundownload.home.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.Formatter;

import com.pelririo.tv.baiduyundownload.R;
import com.pelririo.tv.baiduyundownload.commen.StringUtils;
import com.pelririo.tv.baiduyundownload.commen.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo {
    /**
     * getIconRes matches a name here only when the path is "/" plus that name and the server
     * filename is exactly that name.
     */
    private static final String[] SPECIAL_DIR_NAMES = new String[]{"apps", ".山寨云升级目录", "我的资源", "百度云解压", "来自：百度相册"};
    private long fsId;
    private boolean isDir = false;
    private String path = "";
    private String serverFilename = "";
    private long serverMtime;
    private long size;
    private String md5 = "";
    private int category;
    private String thumbUrlLarge = "";
    private String thumbUrlMedium = "";
    private String thumbUrlSmall = "";
    private boolean checked = false;
    private String rawJson;

    /**
     * Checks run in order: folder flag, then case-sensitive extensions, then category. For
     * example, "a.PDF" with category 4 misses the ".pdf" check and gets the text-file icon.
     * Category -1 or any unlisted value gets the unknown icon.
     */
    public static int iconFor(String fileName, boolean isDir, int category) {
        if (isDir) {
            return R.drawable.icon_list_folder;
        }
        if (fileName.endsWith(".ppt") || fileName.endsWith(".pptx")) {
            return R.drawable.icon_list_ppt;
        }
        if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
            return R.drawable.icon_list_doc;
        }
        if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
            return R.drawable.icon_list_excel;
        }
        if (fileName.endsWith(".pdf")) {
            return R.drawable.icon_list_pdf;
        }
        switch (category) {
            case 1:
                return R.drawable.icon_list_videofile;
            case 2:
                return R.drawable.icon_list_audiofile;
            case 3:
                return R.drawable.icon_list_image;
            case 4:
                return R.drawable.icon_list_txtfile;
            case 5:
                return R.drawable.icon_list_apk;
            case 6:
                return R.drawable.icon_list_compressfile;
            default:
                return R.drawable.icon_list_unknown;
        }
    }

    /**
     * fs_id, isdir, path and server_filename are required, and so is md5 for non-folders; a
     * missing one throws JSONException. Other keys have defaults: mtime 0, size 0, category -1.
     */
    public FileInfo(JSONObject json) throws JSONException {
        fsId = json.getLong("fs_id");
        isDir = json.getInt("isdir") == 1;
        path = json.getString("path");
        serverFilename = json.getString("server_filename");
        serverMtime = json.optLong("server_mtime", 0);
        size = json.optLong("size");
        category = json.optInt("category", -1);
        if (!isDir) {
            md5 = json.getString("md5");
        }
        JSONObject thumbs = null;
        // A missing or non-object "thumbs" is swallowed, and thumbs stays null.
        try {
            thumbs = json.getJSONObject("thumbs");
        } catch (JSONException e) {
        }
        if (thumbs != null) {
            thumbUrlLarge = thumbs.optString("url1", "");
            thumbUrlMedium = thumbs.optString("url2", "");
            thumbUrlSmall = thumbs.optString("url3", "");
        }
        // Fallback chain: with no thumbs object and thumburl "u", all three URLs become "u". A
        // medium or small URL left empty copies the large one, which may itself be "".
        if (thumbUrlLarge.equals("")) {
            thumbUrlLarge = json.optString("thumburl", "");
        }
        if (thumbUrlMedium.equals("")) {
            thumbUrlMedium = thumbUrlLarge;
        }
        if (thumbUrlSmall.equals("")) {
            thumbUrlSmall = thumbUrlLarge;
        }
        // Kept so toString can return the source JSON.
        rawJson = json.toString();
    }

    // Entry that leads back to the parent folder.
    public FileInfo(String pathOverride) {
        // serverMtime, md5 and the thumbnail URLs keep their defaults, so this entry counts as
        // local, shows its path as time text and loads no thumbnail. The isDir flag picks the
        // folder icon before category is consulted.
        isDir = true;
        path = pathOverride;
        serverFilename = "......返回上级目录";
        category = 6;
    }

    /**
     * An empty md5 gives ""; an md5 no longer than len is returned whole.
     */
    private String getMd5Prefix(int len) {
        if (md5 == null || md5.equals("")) {
            return "";
        }
        return md5.length() <= len ? md5 : md5.substring(0, len);
    }

    /**
     * A null input gives "", and UTF-8 encoding of the path is used in getPathKey and
     * getDownloadUrl.
     */
    private static String urlEncode(String raw) {
        if (raw == null) {
            return "";
        }
        try {
            return URLEncoder.encode(raw, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return raw;
        }
    }

    private String buildCacheKey(boolean useMd5Prefix) {
        // True gives the md5 followed by the display name. False gives StringUtils.removeExtension
        // of the filename, an underscore, at most five md5 characters, then
        // StringUtils.getExtension of the filename.
        return useMd5Prefix ? getMd5() + getDisplayName() : StringUtils.removeExtension(serverFilename) + "_" + getMd5Prefix(5) + StringUtils.getExtension(serverFilename);
    }

    public long getFsId() {
        return fsId;
    }

    public boolean isDirectory() {
        return isDir;
    }

    public String getPathKey(boolean encode) {
        return encode ? urlEncode(path) : getPath();
    }

    public String getMd5() {
        return md5 == null ? "" : md5;
    }

    public String getPath() {
        return path == null ? "" : path;
    }

    public String getDownloadUrl() {
        // The path is URL-encoded so slashes and non-ASCII names survive as a query value.
        return "http://c.pcs.baidu.com/rest/2.0/pcs/file?method=download&app_id=YOUR_APP_ID&path=" + urlEncode(path);
    }

    public String getDisplayName() {
        // Only an entry whose path is "/apps" and whose server name is "apps" gets this
        // replacement label.
        if (path != null && path.equals("/apps") && serverFilename != null && serverFilename.equals("apps")) {
            return "我的应用数据(百度知道、百度输入法等)";
        }
        return serverFilename == null ? "" : serverFilename;
    }

    public String getTimeText() {
        // Entries with no mtime show their path in place of a formatted time.
        return serverMtime == 0 ? path : TimeUtils.formatTimestamp(serverMtime);
    }

    public long getSize() {
        return this.size;
    }

    public int getCategory() {
        return this.category;
    }

    public boolean isVideo() {
        return this.category == 1;
    }

    public boolean isCompressed() {
        return this.category == 6;
    }

    public String getThumb(boolean large) {
        return large ? getThumbLarge() : getThumbMedium();
    }

    public String getThumbLarge() {
        return this.thumbUrlLarge == null ? "" : this.thumbUrlLarge;
    }

    public String getThumbMedium() {
        return thumbUrlMedium;
    }

    public String getThumbTiny() {
        return thumbUrlSmall;
    }

    public int getIconRes() {
        for (String special : SPECIAL_DIR_NAMES) {
            if (path != null && path.equals("/" + special) && serverFilename != null && serverFilename.equals(special)) {
                return R.drawable.icon_list_folder_special;
            }
        }
        return iconFor(serverFilename, isDir, category);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelectable() {
        // Local entries are never selectable, even after setChecked(true).
        return !isLocalEntry() && checked;
    }

    @NonNull
    public String formatSize(Context context) {
        return isDir ? "" : this.size == 0 ? "" : Formatter.formatFileSize(context, this.size);
    }

    public long getServerMtime() {
        return serverMtime;
    }

    public boolean isSmall() {
        // 10 * 1024 * 1024 is 10,485,760 bytes; a file of exactly that size is not small.
        return size < 10 * 1024 * 1024;
    }

    public boolean isLocalEntry() {
        return this.serverMtime == 0;
    }

    public String toString() {
        return rawJson == null ? "" : rawJson;
    }
}

/*
 * Wraps a cloud-disk web API. Each public method reads the current account from SettingsStore,
 * builds a request URL (and for some calls a form body) carrying that account's bdstoken and a
 * fresh logid, and hands it to ShareApiHelper or BaseConnect. Replies are parsed as JSON, where an
 * errno of 0 means success, and turned into FileInfo lists, strings, bitmaps or updated UserInfo
 * objects. Most Activity-bound methods hop back to the UI thread with runOnUiThread and drop the
 * outcome if the activity is finishing, so a caller's callback may never fire. The only mutable
 * static state is the lazily created random generator used for logids and per-request values.
 */
package com.pelririo.tv.baiduyundownload.home.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import okhttp3.Response;

import com.pelririo.tv.baiduyundownload.commen.BaseConnect;
import com.pelririo.tv.baiduyundownload.commen.DataException;
import com.pelririo.tv.baiduyundownload.commen.StringUtils;
import com.pelririo.tv.baiduyundownload.home.model.FileInfo;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanApi {

    /**
     * Entries requested per page by fetchFileList and searchFiles. loadCategory writes the same
     * count, 100, straight into its URL, so changing this leaves category pages unchanged.
     */
    public static final int PAGE_SIZE = 100;
    /**
     * Sent as the channel parameter only by fetchDownloadLink, together with clienttype=1. The
     * other calls send the chunlei channel instead.
     */
    private static final String CLIENT_CHANNEL = "android_4.3_Red_bd-netdisk_1001551c";
    private static final String UPGRADE_DIR_NAME = ".山寨云升级目录";
    /**
     * Created on first use by randomValue and then shared by every call. It feeds both
     * generateLogId and the t parameter of loadCategory.
     */
    private static Random random;

    /**
     * Builds the logid query value from the current millisecond count followed by a random double
     * in [0,1). For example, 12345 and 0.5 give the text 123450.5, which is then Base64 encoded.
     */
    private static String generateLogId() {
        String s = "" + System.currentTimeMillis() + randomValue();
        // Base64.DEFAULT ends its output with a line break, and trim removes it so the value can
        // be appended directly into a URL.
        return Base64.encodeToString(s.getBytes(), Base64.DEFAULT).trim();
    }

    /**
     * Decodes a percent-encoded UTF-8 string. Null input, empty input and an unsupported-encoding
     * error all give the empty string rather than null.
     */
    private static String urlDecode(String s) {
        String s1 = "";
        if (s != null && !s.equals("")) {
            try {
                s1 = URLDecoder.decode(s, "utf-8");
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        return s1;
    }

    /**
     * Turns the paths of the given files into a quoted, comma-separated JSON-style array and
     * URL-encodes it as a single value. For paths /a and /b the text is ["/a","/b"] before
     * encoding. An empty list gives [], which encodes to %5B%5D.
     */
    private static String encodeFileNames(@NonNull List<FileInfo> fileInfos) {
        StringBuilder builder = null;
        for (FileInfo info : fileInfos) {
            if (builder == null) {
                builder = new StringBuilder();
                // The first element is written without a leading comma, and every later one is
                // preceded by one.
                builder.append("\"").append(info.getPath()).append("\"");

            } else {
                builder.append(",").append("\"").append(info.getPath()).append("\"");
            }
        }
        String v = "[" + (builder == null ? "" : builder.toString()) + "]";

        try {
            v = URLEncoder.encode(v, "utf-8");
            v = v.replaceAll("%20", "+");
            v = v.replaceAll("%5F", "_");
        } catch (UnsupportedEncodingException ignore) {
        }
        return v;
    }

    /**
     * Same array encoding as encodeFileNames, applied to raw strings. Each value is wrapped in
     * quotes exactly as given.
     */
    private static String encodeStringArray(@NonNull String[] values) {
        StringBuilder builder = null;
        for (String value : values) {
            if (builder == null) {
                builder = new StringBuilder();
                builder.append("\"").append(value).append("\"");

            } else {
                builder.append(",").append("\"").append(value).append("\"");
            }
        }
        String v = "[" + (builder == null ? "" : builder.toString()) + "]";
        try {
            v = URLEncoder.encode(v, "utf-8");
            v = v.replaceAll("%20", "+");
            v = v.replaceAll("%5F", "_");
        } catch (UnsupportedEncodingException ignore) {

        }
        return v;
    }

    /**
     * 根据文件路径获取下载链接
     * 非主线程方法
     *
     * @return 下载链接
     */
    public static List<String> getDownloadUrls(Context context, String fileid, @Nullable String cookie, String useragent) {
        // Runs synchronously: getJson blocks until the reply arrives, so the caller must be off
        // the main thread. Failures never throw out of this method; it returns whatever links were
        // collected, usually an empty list.
        List<String> downloadLinks = new ArrayList<>();
        SettingsStore settingsStore = new SettingsStore(context);
        // The cookie argument only selects the stored account, and the request sends that
        // account's saved cookie. If no stored account matches, an empty list comes back and no
        // request is made.
        UserInfo info = settingsStore.findAccount(cookie);
        if (info == null) return downloadLinks;
        try {
            // Asks the download service to locate the file at the URL-encoded path. The reply is
            // expected to hold a urls array of objects, each with a url field.
            JSONObject object = new BaseConnect("https://d.pcs.baidu.com/rest/2.0/pcs/file?" +
                    "method=locatedownload" +
                    "&app_id=250528" +
                    "&ver=2.0" +
                    "&dtype=0" +
                    "&esl=1" +
                    "&ehps=0" +
                    "&check_blue=1" +
                    "&clienttype=1" +
                    "&path=" + urlEncode(fileid) +
                    "&logid=" + generateLogId()
            ).addHeader("Cookie", info.getCookie())
                    .addHeader("User-Agent", useragent)
                    .getJson();
            JSONArray json = object.getJSONArray("urls");
            if (json != null && json.length() > 0) {
                // Each entry is read on its own. One that is not an object or lacks a url string
                // is skipped and the loop continues, so a partial reply still yields its usable
                // links in order.
                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject url = json.getJSONObject(i);
                        if (url != null) {
                            String link = url.getString("url");
                            if (link != null) {
                                downloadLinks.add(link);
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (DataException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return downloadLinks;
    }

    /**
     * 分类文件列表加载
     *
     * @param pageIndex 页面
     */
    public static void loadCategory(final Activity activity, final int pageIndex, final FileListCallback callback) {
        // Fetches one page of category 1, newest first. The page number goes into the URL
        // unchanged, and the page size is fixed at 100.
        final SettingsStore settingsStore = new SettingsStore(activity);
        UserInfo info = settingsStore.getCurrentAccount();
        // A missing account counts as a login failure. onFailure(true, null) is called
        // synchronously on the calling thread, before any request is made.
        if (info == null) {
            callback.onFailure(true, null);
            return;
        }
        // The t value is a fresh random double and logid is regenerated, so no two calls send the
        // same URL.
        String url =
                "http://pan.baidu.com/api/categorylist?order=time" +
                        "&desc=1" +
                        "&showempty=0" +
                        "&web=1" +
                        "&page=" + pageIndex +
                        "&num=100" +
                        "&category=1" +
                        "&t=" + randomValue() +
                        "&channel=chunlei" +
                        "&web=1" +
                        "&app_id=250528" +
                        "&bdstoken=" + info.getBdstoken() +
                        "&logid=" + generateLogId() +
                        "&clienttype=0";

        new ShareApiHelper(activity, url)
                .enqueue(new BaseConnect.JsonCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        // Network and HTTP errors are posted to the UI thread and dropped if the
                        // activity is already finishing.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure(false, msg);
                            }
                        });
                    }

                    @Override
                    public void onJson(int statusCode, @NonNull final JSONObject object) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                try {
                                    // A reply without errno becomes the parse-failure message with
                                    // login=false. On errno 0 the info array is parsed and stamped
                                    // with the current time.
                                    int error_code = object.getInt("errno");
                                    if (error_code == 0) {
                                        callback.onSuccess(System.currentTimeMillis(), parseInfoList(object));
                                    } else {
                                        // Only -6 is a lost login; other codes keep the account.
                                        boolean login = error_code == -6;
                                        // Clearing the current account makes later calls take
                                        // their not-logged-in path until an account is saved
                                        // again. For example, errno -6 gives login=true with
                                        // 帐号验证失败,错误码：-6, while errno 2 gives login=false with
                                        // 错误码：2.
                                        if (login) settingsStore.saveCurrentAccount(null);
                                        callback.onFailure(login, (login ? "帐号验证失败," : "") + "错误码：" + error_code);
                                    }
                                } catch (JSONException e) {
                                    callback.onFailure(false, "网络异常或软件过期!");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * 文件列表拉取
     * 包括文件和文件夹
     */
    public static void loadFileList(final Activity activity, final int pageIndex,
                                    final String path, final FileListCallback callback) {
        // Applies the user's saved sort field and direction, and always allows the first-page
        // cache.
        final SettingsStore settingsStore = new SettingsStore(activity);
        fetchFileList(activity, pageIndex, path,
                settingsStore.getFileSortField(), settingsStore.isSortDescending(), true, callback);
    }

    /**
     * Lists one folder page. With cache on, page 1 may be served from stored data without any
     * request. A successful page 1 reply is always stored, even with cache off, keyed by path,
     * sort field and direction.
     */
    public static void fetchFileList(final Activity activity, final int pageIndex,
                                     final String path, final String fieldName, final boolean isDesc, final boolean cache, final FileListCallback callback) {
        final SettingsStore settingsStore = new SettingsStore(activity);
        final UserInfo info = settingsStore.getCurrentAccount();
        if (info == null) {
            callback.onFailure(true, null);
            return;
        }
        // Only the first page is cached. A hit is delivered with its stored bd_update_time as the
        // time, and the method returns. A cached object without that field is treated as a miss,
        // and the request goes ahead.
        if (cache && pageIndex == 1) {
            JSONObject cache_obj = settingsStore.getCachedFileList(path, fieldName, isDesc);
            if (cache_obj != null) {
                try {
                    long time = cache_obj.getLong("bd_update_time");
                    callback.onSuccess(time, parseFileList(cache_obj));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // fieldName goes into the order parameter without encoding, and isDesc becomes 1 or 0. The
        // path is URL-encoded.
        new ShareApiHelper(activity,
                "http://pan.baidu.com/api/list?dir=" + urlEncode(path) +
                        "&bdstoken=" + info.getBdstoken() +
                        "&logid=" + generateLogId() +
                        "&num=" + PAGE_SIZE +
                        "&order=" + fieldName +
                        "&desc=" + (isDesc ? 1 : 0) +
                        "&clienttype=0" +
                        "&showempty=0" +
                        "&web=1" +
                        "&page=" + pageIndex +
                        "&channel=chunlei" +
                        "&web=1" +
                        "&app_id=250528"
        )
                .enqueue(new BaseConnect.JsonCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                // On a network error for page 1 with cache on, stored data is
                                // looked up again through loadCachedFileList with the extra true
                                // flag. If data is found, the caller gets onSuccess with the
                                // stored list and then onFailure with the error, so it must handle
                                // both arriving in that order.
                                if (cache && pageIndex == 1) {
                                    JSONObject cache_obj = settingsStore.loadCachedFileList(path, fieldName, isDesc, true);
                                    if (cache_obj != null) {
                                        try {
                                            long time = cache_obj.getLong("bd_update_time");
                                            callback.onSuccess(time, parseFileList(cache_obj));
                                            callback.onFailure(false, msg);
                                            return;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Reached when there is no cache fallback, or when the stored
                                // object lacks bd_update_time.
                                callback.onFailure(false, msg);
                            }
                        });
                    }

                    @Override
                    public void onJson(int statusCode, @NonNull final JSONObject object) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;

                                try {
                                    int error_code = object.getInt("errno");
                                    if (error_code == 0) {
                                        // The raw reply object is what gets stored, so later cache
                                        // reads parse its list field the same way as a fresh
                                        // reply.
                                        if (pageIndex == 1) {
                                            new SettingsStore(activity).saveFileList(path, fieldName, isDesc, object);
                                        }
                                        // Fresh data is stamped with the current time, while
                                        // cached data keeps its stored time.
                                        callback.onSuccess(System.currentTimeMillis(), parseFileList(object));
                                    } else {
                                        // Only -6 is a lost login; other codes (-9: no such folder) keep the account.
                                        boolean login = error_code == -6;
                                        // Handled the same way as in loadCategory: only -6 clears
                                        // the current account and sets login=true.
                                        if (login) settingsStore.saveCurrentAccount(null);
                                        callback.onFailure(login, (login ? "帐号验证失败," : "") + "错误码：" + error_code);
                                    }
                                } catch (JSONException e) {
                                    callback.onFailure(false, "网络异常或软件过期!");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Returns a double in [0,1) from the shared generator, which is seeded with the current time
     * on first use.
     */
    private static double randomValue() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        return random.nextDouble();
    }

    /**
     * Encodes a query value as UTF-8 form data. Null gives the empty string, spaces become '+' and
     * '/' becomes %2F, so /my docs turns into %2Fmy+docs. If UTF-8 were unsupported, the raw value
     * would be used instead.
     */
    private static String urlEncode(String value) {
        String v;
        if (value == null) {
            v = "";
        } else {
            try {
                v = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException ignore) {
                v = value;
            }
        }
        return v;
    }

    /**
     * 查询转存任务结果，未完成时每 500ms 重试，自 date 起超过 4 秒则放弃
     */
    private static void pollTransferTask(final long date, final Context context, final long taskid, final Callback<String> callback) {
        // date stays the start time across every recursive call, so the 4-second limit covers the
        // whole polling run rather than each request. The callback runs on whatever thread
        // delivers the reply, not on a UI thread.
        UserInfo info = new SettingsStore(context).getCurrentAccount();
        if (info == null) {
            callback.onFailure("未登录");
            return;
        }
        // Queries the task by id. A reply whose first list entry has a non-empty to field counts
        // as finished, and that value is passed to onSuccess.
        new ShareApiHelper(context,
                "http://pan.baidu.com/share/taskquery?" +
                        "taskid=" + taskid +
                        "&bdstoken=" + info.getBdstoken() +
                        "&channel=chunlei" +
                        "&clienttype=0" +
                        "&web=1" +
                        "&app_id=250528" +
                        "&logid=" + generateLogId()
        ).enqueue(new BaseConnect.JsonCallback() {
            @Override
            public void onError(int statusCode, int errorCode, String msg) {
                // A request error ends polling at once; only replies without a result are retried.
                callback.onFailure(msg);
            }

            @Override
            public void onJson(int statusCode, @NonNull JSONObject object) {
                try {
                    JSONArray array = object.getJSONArray("list");
                    if (array != null && array.length() != 0) {
                        JSONObject item = array.getJSONObject(0);
                        if (item != null) {
                            String to = item.getString("to");
                            if (to != null && !to.equals("")) {
                                callback.onSuccess(to);
                                return;
                            }
                        }
                    }
                } catch (JSONException ignore) {
                }
                try {
                    // The pause runs on the thread that delivered the reply and blocks it for 500
                    // ms before the next query is queued.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Example: polling started at 0 ms, and a query answers at about 3700 ms without a
                // result. The thread sleeps until about 4200 ms, finds 4200 - 0 >= 4000, and gives
                // up with the failure message.
                if (System.currentTimeMillis() - date < 4000) {
                    pollTransferTask(date, context, taskid, callback);
                } else {
                    callback.onFailure("转存任务异常，不知道有没有成功");
                }
            }
        });
    }

    /**
     * 逐级跟随 Location 重定向，返回最终地址
     */
    private static void resolveRedirect(final Context context, final String link, final Callback<String> callback) {
        // Starts the redirect walk with the account cookie attached.
        resolveRedirect(context, link, true, callback);
    }

    private static void resolveRedirect(final Context context, final String link, final boolean withCookie, final Callback<String> callback) {
        // Each hop reads the current account again and fails with 未登录 if there is none, even after
        // the cookie has stopped being sent.
        UserInfo info = new SettingsStore(context).getCurrentAccount();
        if (info == null) {
            callback.onFailure("未登录");
            return;
        }
        // Each hop makes a fresh request. A non-empty Location means another hop, while no
        // Location means link itself is the final address.
        BaseConnect.ResponseCallback responseCallback = new BaseConnect.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                String location = response.header("Location");
                if (location != null && !location.equals("")) {
                    // A relative Location is taken against the address that answered.
                    location = response.request().url().resolve(location).toString();
                    // The cookie stays on only while each hop lands on the same host as the
                    // previous one. Once a hop changes host, withCookie becomes false and stays
                    // false for every later hop, even one that returns to the first host.
                    PanApi.resolveRedirect(context, location, withCookie && isSameHost(link, location), callback);
                } else {
                    callback.onSuccess(link);
                }
            }

            @Override
            public void onError(int statusCode, int errorCode, String msg) {
                callback.onFailure(msg);
            }
        };
        // Redirects are not followed and status checking is off, so each hop's Location header can
        // be read here. The cookie hop sends the account's bduss value as its Cookie header. The
        // Range header asks for only the first 11 bytes, which keeps the body small when the final
        // address serves the file.
        if (withCookie) {
            new BaseConnect(link)
                    .setFollowRedirects(false)
                    .setCheckStatus(false)
                    .addHeader("Cookie", info.getBduss())
                    .addHeader("Range", "bytes=0-10")
                    .enqueue(responseCallback);
        } else {
            new BaseConnect(link)
                    .setFollowRedirects(false)
                    .setCheckStatus(false)
                    .addHeader("Range", "bytes=0-10")
                    .enqueue(responseCallback);
        }
    }

    private static boolean isSameHost(String link, String location) {
        try {
            URI base = new URI(link);
            URI target = base.resolve(location);
            String baseHost = base.getHost();
            String targetHost = target.getHost();
            return baseHost != null && baseHost.equalsIgnoreCase(targetHost);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds FileInfo objects from the list array. A null object or a missing array gives an empty
     * list, and an entry that fails to parse is skipped while the rest are kept.
     */
    private static List<FileInfo> parseFileList(JSONObject object) {
        List<FileInfo> result = new ArrayList<>();
        if (object != null) {
            try {
                JSONArray json = object.getJSONArray("list");
                if (json != null && json.length() != 0) {
                    for (int i = 0; i < json.length(); i++) {
                        try {
                            result.add(new FileInfo(json.getJSONObject(i)));
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                return result;
            }
        }
        return result;
    }

    /**
     * Same as parseFileList, but reads the info array, which is where category listings put their
     * entries.
     */
    private static List<FileInfo> parseInfoList(JSONObject object) {
        List<FileInfo> result = new ArrayList<>();

        if (object != null) {
            try {
                JSONArray json = object.getJSONArray("info");
                if (json != null && json.length() != 0) {
                    for (int i = 0; i < json.length(); i++) {
                        try {
                            result.add(new FileInfo(json.getJSONObject(i)));
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                return result;
            }
        }
        return result;
    }

    /**
     * Creates a folder through a commit request with isdir=1 and an empty block list (%5B%5D is
     * the encoded []), sent with a desktop user agent.
     */
    public static void createFolder(final Activity activity, String path, final Callback<Void> callback) {
        UserInfo info = new SettingsStore(activity).getCurrentAccount();
        if (info == null) {
            callback.onFailure("未登录");
            return;
        }
        // Null, an empty path and the root are refused with 路径不合法 before any request is made.
        if (path == null || path.equals("") || path.equals("/")) {
            callback.onFailure("路径不合法");
            return;
        }
        // One trailing slash is dropped, so /a/b/ is sent as /a/b.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // The account token and logid go in the URL, while the encoded path and folder flags go in
        // the second argument as form text.
        new ShareApiHelper(activity,
                "http://pan.baidu.com/api/create?a=commit" +
                        "&channel=chunlei" +
                        "&web=1" +
                        "&app_id=250528" +
                        "&bdstoken=" + info.getBdstoken() +
                        "&logid=" + generateLogId() +
                        "&clienttype=0",
                "path=" + urlEncode(path) +
                        "&isdir=1" +
                        "&block_list=%5B%5D")
                .setDesktopUserAgent()
                .enqueue(new BaseConnect.JsonCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure(msg);
                            }
                        });
                    }

                    @Override
                    public void onJson(int statusCode, @NonNull final JSONObject object) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                try {
                                    int code = object.getInt("errno");
                                    // Only errno 0 is success; any other code is reported with the
                                    // code appended.
                                    if (code == 0) {
                                        callback.onSuccess(null);
                                    } else {
                                        callback.onFailure("新建文件夹失败,错误码:" + code);
                                    }
                                } catch (JSONException e) {
                                    callback.onFailure("新建文件夹失败,网络解析异常");
                                }
                            }
                        });
                    }
                });
    }


    /**
     * Gets a direct link in two steps. A metadata request with dlink=1 returns a link for the
     * file, and resolveRedirect then follows that link's redirects to the final address, which is
     * what onSuccess receives.
     */
    public static void fetchDownloadLink(final Activity activity, String path, final Callback<String> callback) {
        final UserInfo info = new SettingsStore(activity).getCurrentAccount();
        if (info == null) {
            callback.onFailure("未登录");
            return;
        }
        // This call sends clienttype=1 and CLIENT_CHANNEL instead of the web parameters. The
        // target is a one-element JSON-style array holding the path, URL-encoded into the form
        // text, so /a.txt becomes ["/a.txt"] before encoding.
        new ShareApiHelper(activity,
                "http://pan.baidu.com/api/filemetas?" +
                        "devuid=875497020550968" +
                        "&clienttype=1" +
                        "&channel=" + CLIENT_CHANNEL +
                        "&version=7.8.1" +
                        "&logid=" + generateLogId(),
                "target=" + urlEncode("[\"" + path + "\"]") +
                        "&media=1&dlink=1" +
                        "&bdstoken=" + info.getBdstoken())
                .enqueue(new BaseConnect.JsonCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure(msg);
                            }
                        });
                    }

                    @Override
                    public void onJson(int statusCode, @NonNull final JSONObject object) {
                        // The reply is examined on the delivering thread, and only the final
                        // outcomes are posted to the UI thread.
                        try {
                            int code = object.getInt("errno");
                            // A non-zero errno stops here, with the code in the failure message.
                            if (code != 0) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity.isFinishing()) return;
                                        callback.onFailure("提取地址失败，错误码" + code);
                                    }
                                });
                                return;
                            }
                            JSONArray array = object.getJSONArray("info");
                            // Only the first info entry is used. A missing dlink raises
                            // JSONException and falls through to the parse-failure message below.
                            if (array != null && array.length() != 0) {
                                JSONObject item = array.getJSONObject(0);
                                if (item != null) {
                                    String link = item.getString("dlink");
                                    // resolveRedirect reports on whatever thread delivers its last
                                    // reply, so both outcomes are posted back to the UI thread and
                                    // dropped if the activity is finishing.
                                    resolveRedirect(activity, link, new Callback<String>() {
                                        @Override
                                        public void onSuccess(final String result) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (activity.isFinishing()) return;
                                                    callback.onSuccess(result);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(final String msg) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (activity.isFinishing()) return;
                                                    callback.onFailure(msg);
                                                }
                                            });
                                        }
                                    });
                                    // Returning here keeps the parse-failure message below from
                                    // also being sent.
                                    return;
                                }
                            }
                        } catch (JSONException ignore) {

                        }
                        // Reached for an empty info array, a missing field or any other parse
                        // error.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure("网络解析异常");
                            }
                        });
                    }
                });
    }

    /**
     * 取消分享
     */
    public static void cancelShare(final Activity activity, String id, final Callback<Void> callback) {
        UserInfo info = new SettingsStore(activity).getCurrentAccount();
        if (info == null) {
            callback.onFailure("未登录");
            return;
        }

        // The _ parameter is the current time in milliseconds. The request goes over HTTPS with a
        // desktop user agent and a Referer for the share management page.
        String cancelURL = "https://pan.baidu.com/share/cancel?" +
                "channel=chunlei" +
                "&clienttype=0" +
                "&web=1" +
                "&_=" + System.currentTimeMillis() +
                "&bdstoken=" + info.getBdstoken() +
                "&channel=chunlei" +
                "&web=1" +
                "&app_id=250528" +
                "&logid=" + generateLogId() +
                "&clienttype=0";

        // id is placed raw between encoded brackets, so 123 gives shareid_list=%5B123%5D, that is
        // [123]. The id itself is not URL-encoded.
        String requestText = "shareid_list=%5B" + id + "%5D";
        new ShareApiHelper(activity, cancelURL, requestText)
                .addHeader("Referer", "https://pan.baidu.com/share/manage")
                .setDesktopUserAgent()
                .enqueue(new BaseConnect.JsonCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure(msg);
                            }
                        });
                    }

                    @Override
                    public void onJson(int statusCode, @NonNull final JSONObject object) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                try {
                                    int code = object.getInt("errno");
                                    if (code == 0) {
                                        callback.onSuccess(null);
                                    } else {
                                        callback.onFailure("取消分享失败，错误码：" + code);
                                    }
                                } catch (JSONException e) {
                                    callback.onFailure("网络解析异常");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * @param isFollow 是否是关注此人：true=关注，false=取消关注
     */
    public static void setFollowing(final Activity activity, String uk, final boolean isFollow, final Callback<Boolean> callback) {
        UserInfo info = new SettingsStore(activity).getCurrentAccount();
        if (info == null) {
            callback.onFailure("未登录");
            return;
        }
        // Following and unfollowing use different endpoints and parameter shapes. Follow sends uks
        // as a one-element bracketed list, such as %5B42%5D, while unfollow sends follow_uk=42 as
        // is; the rest of the query is shared.
        String url = "https://pan.baidu.com/pcloud/friend/" + (isFollow ? "addfollow?uks=%5B" + uk + "%5D" : "removefollow?follow_uk=" + uk) +
                "&bdstoken=" + info.getBdstoken() +
                "&channel=chunlei" +
                "&clienttype=0" +
                "&web=1" +
                "&logid=" + generateLogId();
        new ShareApiHelper(activity, url)
                .setDesktopUserAgent()
                .enqueue(new BaseConnect.JsonCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure(msg);
                            }
                        });
                    }

                    @Override
                    public void onJson(int statusCode, @NonNull final JSONObject object) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                try {
                                    int code = object.getInt("errno");
                                    if (code == 0) {
                                        // On success the requested state is echoed back:
                                        // onSuccess(true) means now following, and
                                        // onSuccess(false) means no longer following.
                                        callback.onSuccess(isFollow);
                                    } else {
                                        callback.onFailure((isFollow ? "" : "取消") + "订阅失败,错误码：" + code);
                                    }
                                } catch (JSONException e) {
                                    callback.onFailure("网络解析异常");
                                }
                            }
                        });
                    }
                });
    }

    public static void checkFollowing(final Activity activity, String uk, final Callback<Boolean> callback) {
        UserInfo info = new SettingsStore(activity).getCurrentAccount();
        if (info == null) {
            callback.onFailure("未登录");
            return;
        }
        // Asks for the relation to the given uk; the reply's type field decides the answer.
        String url = "https://pan.baidu.com/pcloud/friend/checkrelation?" +
                "check_uk=" + uk +
                "&bdstoken=" + info.getBdstoken() +
                "&channel=chunlei" +
                "&clienttype=0" +
                "&web=1" +
                "&logid=" + generateLogId();
        new ShareApiHelper(activity, url)
                .setDesktopUserAgent()
                .enqueue(new BaseConnect.JsonCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure(msg);
                            }
                        });
                    }

                    @Override
                    public void onJson(int statusCode, @NonNull final JSONObject object) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                try {
                                    int code = object.getInt("errno");
                                    if (code == 0) {
                                        // Any type of 0 or above counts as following, so type 0
                                        // gives true and -1 gives false. A missing type field
                                        // becomes the parse-failure message.
                                        callback.onSuccess(object.getInt("type") >= 0);
                                    } else {
                                        callback.onFailure("查询是否已关注此人失败,错误码：" + code);
                                    }
                                } catch (JSONException e) {
                                    callback.onFailure("网络解析异常");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Searches for key with recursion=1, ordered by time ascending, PAGE_SIZE results per page.
     * The key is URL-encoded.
     */
    public static void searchFiles(final Activity activity, String key, int pageIndex, final Callback<List<FileInfo>> callback) {
        UserInfo info = new SettingsStore(activity).getCurrentAccount();
        if (info == null) {
            callback.onFailure("未登录");
            return;
        }
        new ShareApiHelper(activity,
                "http://pan.baidu.com/api/search?" +
                        "recursion=1" +
                        "&bdstoken=" + info.getBdstoken() +
                        "&logid=" + generateLogId() +
                        "&num=" + PAGE_SIZE +
                        "&order=time" +
                        "&desc=0" +
                        "&clienttype=0" +
                        "&showempty=0" +
                        "&web=1" +
                        "&page=" + pageIndex +
                        "&key=" + urlEncode(key) +
                        "&channel=chunlei" +
                        "&web=1" +
                        "&app_id=250528")
                .enqueue(new BaseConnect.JsonCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        // Outcomes here are posted to the UI thread with no isFinishing check, so
                        // the callback runs even for a finishing activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(msg);
                            }
                        });
                    }

                    @Override
                    public void onJson(int statusCode, @NonNull JSONObject object) {
                        // Parsing happens on the delivering thread, and only the finished list is
                        // handed to the UI thread. Entries that fail to parse are dropped without
                        // notice.
                        try {
                            final int error_code = object.getInt("errno");
                            if (error_code == 0) {
                                final List<FileInfo> result = new ArrayList<>();
                                JSONArray json = object.getJSONArray("list");
                                if (json != null && json.length() != 0) {
                                    for (int i = 0; i < json.length(); i++) {
                                        try {
                                            result.add(new FileInfo(json.getJSONObject(i)));
                                        } catch (JSONException ignore) {
                                        }
                                    }
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(result);
                                    }
                                });
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Every non-zero errno is worded as an account
                                        // verification failure with the code in parentheses, such
                                        // as 帐号验证失败(-6). Unlike the file listing methods, this
                                        // leaves the stored account in place.
                                        callback.onFailure("帐号验证失败(" + error_code + ")");
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure("网络异常或软件过期!");
                                }
                            });
                        }
                    }
                });
    }

    public static void loadThumbnail(final Activity activity, String path, int width, int height, final Callback<Bitmap> callback) {
        UserInfo info = new SettingsStore(activity).getCurrentAccount();
        if (info == null) {
            callback.onFailure("未登录");
            return;
        }
        // Requests a generated thumbnail at quality 80. The size parameter is c followed by the
        // width and u followed by the height, so 120 by 90 gives c120_u90.
        new ShareApiHelper(activity,
                "http://pcs.baidu.com/rest/2.0/pcs/thumbnail?method=generate" +
                        "&path=" + urlEncode(path) +
                        "&quality=80" +
                        "&size=c" + width + "_u" + height +
                        "&app_id=250528" +
                        "&devuid=875497020550968")
                .enqueue(new BaseConnect.BitmapCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure(msg);
                            }
                        });
                    }

                    @Override
                    public void onBitmap(int statusCode, final Bitmap bitmap) {
                        // The decoded bitmap goes to the callback on the UI thread, or nowhere if
                        // the activity is finishing.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onSuccess(bitmap);
                            }
                        });
                    }
                });
    }

    public static void fetchQuota(final Activity activity, final Callback<UserInfo> callback) {
        UserInfo info = new SettingsStore(activity).getCurrentAccount();
        if (info == null) {
            callback.onFailure("未登录");
            return;
        }
        // Asks for total and used storage with the checkexpire and checkfree flags set.
        String url = "https://pan.baidu.com/api/quota?" +
                "checkexpire=1" +
                "&checkfree=1" +
                "&channel=chunlei" +
                "&web=1" +
                "&app_id=250528" +
                "&bdstoken=" + info.getBdstoken() +
                "&logid=" + generateLogId() +
                "&clienttype=0";
        new ShareApiHelper(activity, url)
                .enqueue(new BaseConnect.JsonCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure(msg);
                            }
                        });
                    }

                    @Override
                    public void onJson(int statusCode, @NonNull final JSONObject object) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                try {
                                    // The current account is read again when the reply arrives
                                    // rather than reusing the one that made the request. Its total
                                    // and used values are saved before the callback receives it.
                                    SettingsStore settingsStore = new SettingsStore(activity);
                                    UserInfo account = settingsStore.getCurrentAccount();
                                    if (account != null) {
                                        account.setTotal(object.getLong("total"));
                                        account.setUsed(object.getLong("used"));
                                        settingsStore.saveCurrentAccount(account);
                                        callback.onSuccess(account);
                                        return;
                                    }
                                } catch (JSONException ignore) {

                                }
                                // Covers a missing total or used field, and a current account that
                                // was cleared while the request was in flight.
                                if (!activity.isFinishing()) {
                                    callback.onFailure("网络解析异常");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Sends the same locate request as getDownloadUrls, but asynchronously. It checks for no
     * account, does no parsing, and passes the raw reply or error straight to the caller's
     * JsonCallback.
     */
    public static void requestDownloadUrls(Context context, String path, BaseConnect.JsonCallback callback) {
        new ShareApiHelper(context,
                "https://d.pcs.baidu.com/rest/2.0/pcs/file?" +
                        "method=locatedownload" +
                        "&app_id=250528" +
                        "&ver=2.0" +
                        "&dtype=0" +
                        "&esl=1" +
                        "&ehps=0" +
                        "&check_blue=1" +
                        "&clienttype=1" +
                        "&path=" + urlEncode(path) +
                        "&logid=" + generateLogId())
                .enqueue(callback);
    }

    /**
     * Result channel for most calls here. At most one of its two methods is called per request,
     * and outcomes that come from a reply are posted to the UI thread in the Activity-bound
     * methods.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(String msg);
    }

    /**
     * A result callback carrying two values, with a separate error path.
     */
    public interface PairCallback<T, M> {
        void onResult(T result, M msg);

        void onError(String msg);
    }

    /**
     * time is the millisecond timestamp of the data: the current time for a fresh reply, or the
     * stored bd_update_time for cached data. login is true when no account is stored or the server
     * answered errno -6; msg is null in the no-account case.
     */
    public interface FileListCallback {
        void onSuccess(long time, List<FileInfo> list);

        void onFailure(boolean login, @Nullable String msg);
    }

    /**
     * Loads the web home page with a desktop user agent and pulls the numeric uk out of the page
     * text. No account check is made before the request.
     */
    public static void fetchUk(final Activity activity, final Callback<String> callback) {
        new ShareApiHelper(activity, "https://pan.baidu.com")
                .setDesktopUserAgent()
                .enqueue(new BaseConnect.StringCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure("获取帐号uk失败，" + msg);
                            }
                        });
                    }

                    @Override
                    public void onText(int statusCode, String text) {
                        // Takes the text between "uk": and the following comma, so a page
                        // containing "uk":12345, yields 12345.
                        String substring = StringUtils.substringBetween(text, "\"uk\":", ",");
                        if (!substring.equals("")) {
                            try {
                                // A value that is not a plain number throws and falls through to
                                // the generic failure. A parsed uk is stored on the current
                                // account, if there is one, before the caller is told.
                                final long uk = Long.valueOf(substring);
                                SettingsStore settingsStore = new SettingsStore(activity);
                                UserInfo info = settingsStore.getCurrentAccount();
                                // Without a current account, the uk is still passed to the
                                // callback but is not saved.
                                if (info != null) {
                                    info.setUk(uk + "");
                                    settingsStore.saveCurrentAccount(info);
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity.isFinishing()) return;
                                        callback.onSuccess(uk + "");
                                    }
                                });
                                return;
                            } catch (Exception ignore) {
                            }
                        }
                        // Reached when the marker is missing or the value does not parse.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure("获取帐号uk失败");
                            }
                        });
                    }
                });
    }
}

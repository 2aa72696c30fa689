/*
 * Wraps OkHttp for GET and form-encoded POST requests. A request runs either blocking, through
 * execute and its String, JSON, Bitmap and file wrappers, or asynchronously through enqueue, which
 * chooses how to handle the response from the runtime type of the callback it is given. An
 * instance is set up with chained setters (headers, redirect policy, status check) before a
 * request method is called. Each request picks one of two shared static clients and adds a default
 * User-Agent when none was set. JSON replies can be checked for service error fields and turned
 * into DataException; static helpers report local IP addresses and connectivity state.
 */
package com.pelririo.tv.baiduyundownload.commen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络链接 封装类(POST/GET)
 */

public class BaseConnect {
    // 手机UserAgent
    public static final String REDMI_USER_AGENT = "Mozilla/5.0 " +
            "(Linux; U; Android 6.0; zh-cn; Red Mi 4 - 6.0 " +
            "- API 18 - 720x1280 Build/JLS36G) AppleWebKit/534.30 " +
            "(KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    // 手机UserAgent
    public static final String SAMSUNG_USER_AGENT = "Mozilla/5.0 " +
            "(Linux; U; Android 4.3; zh-cn; Samsung Galaxy S3 - 4.3 " +
            "- API 18 - 720x1280 Build/JLS36G) AppleWebKit/534.30 " +
            "(KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    // 桌面UserAgent
    public static final String DESKTOP_USER_AGENT = "Mozilla/5.0 " +
            "(Windows NT 6.0; WOW64) AppleWebKit/555.36 " +
            "(KHTML, like Gecko) Chrome/33.3.33.3 Safari/444.4";
    /**
     * Browser identification strings that callers can send through addHeader; only the Samsung and
     * desktop ones have setters in this class.
     */
    public static final String MAC_USER_AGENT = "Mozilla/5.0" +
            " (Macintosh; Intel Mac OS X 10_9_3)" +
            " AppleWebKit/537.75.14 (KHTML, like Gecko) " +
            "Version/7.0.3 Safari/7046A194A";
    public static final String LINUX_USER_AGENT = "Mozilla/5.0 " +
            "(X10; Ubuntu; Linux i686; rv:49.0) Gecko/20100101 Firefox/50.1";
    public static final String WINPHONE_USER_AGENT = "Mozilla/5.0 " +
            "(Windows Phone 10.0; Android 6.0.1; Microsoft; " +
            "Lumia 640 LTE) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/52.0.2743.116 " +
            "Mobile Safari/537.36 Edge/15.14965";
    /*验证客户端*/
    public static final String PAN_CLIENT_AGENT =
            "netdisk;5.2.8;PC;PC-Windows;6.2.9200;WindowsBaiduYunGuanJia";

    /**
     * Two shared clients that differ only in whether OkHttp follows redirects; execute and enqueue
     * choose one per request from followRedirects.
     */
    public static final OkHttpClient CLIENT_FOLLOW =
            new OkHttpClient.Builder()
                    .followRedirects(true)
                    .build();
    public static final OkHttpClient CLIENT_NO_FOLLOW =
            new OkHttpClient.Builder()
                    .followRedirects(false)
                    .build();
    /**
     * Content type for postBody: the body string is sent as it stands, so the caller must already
     * have URL-encoded it as key=value pairs joined by '&'.
     */
    private static final MediaType FORM_MEDIA_TYPE
            = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    /**
     * Set to the client chosen by the latest execute or enqueue call and overwritten by the next
     * one.
     */
    private OkHttpClient activeClient;
    /**
     * url is the address actually requested and passed to parseJson; originalUrl is the one
     * returned by getUrl and logged; both constructors set them to the same value.
     */
    private String url;
    private String originalUrl;
    private boolean followRedirects = true;//允许重定向
    /**
     * A non-null value turns the blocking and form requests into POSTs; it also decides the
     * GET/POST tag in log names and is appended after '?' by getFullUrl.
     */
    private String postBody = null;//有参数的话，就延伸到post
    /**
     * Stays null until addHeader or setHeaders is called; execute and enqueue skip null keys when
     * copying entries into the request.
     */
    private HashMap<String, String> headers = null;
    /**
     * Read only by enqueue: when true, a non-2xx response is closed and reported through onError
     * before any callback-specific handling.
     */
    private boolean checkStatus = true;

    /**
     * Builds a GET request; nothing is sent until a request method is called.
     */
    public BaseConnect(String url) {
        this.url = url;
        this.originalUrl = url;
    }

    /**
     * Builds a POST request whose body is the given form string; passing null gives the same
     * result as the one-argument constructor.
     */
    public BaseConnect(String url, String postBody) {
        this.url = url;
        this.originalUrl = url;
        this.postBody = postBody;// 启用post请求
    }

    /**
     * 网络图片二进制bytes 转Bitmap
     *
     * @param response ResponseBody 响应体
     * @return 图片对象
     * @throws IOException IO异常
     */
    private Bitmap readBitmap(ResponseBody response) throws IOException {
        // bytes() reads the whole body into memory; decodeByteArray returns null for data it
        // cannot decode, which is turned into an IOException so callers treat a bad image like a
        // failed read.
        byte[] bytes = response.bytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IOException("Bitmap == null");
        return bitmap;
    }

    /**
     * 局域网获取ip
     */
    public static String getLocalIp() {
        // Returns an empty string when no address matches or the interfaces cannot be listed. The
        // break leaves only the inner loop, so each later interface with a match overwrites ipv4
        // and the result is the first matching address of the last such interface.
        String ipv4 = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    // for getting IPV4 format
                    if (!(inetAddress instanceof Inet6Address) && !"127.0.0.1".equals(inetAddress.getHostAddress())) {

                        ipv4 = inetAddress.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            Log.i("yao", "SocketException");
            e.printStackTrace();
        }
        return ipv4;
    }

    /**
     * wifi 获取ip
     */
    public static String getWifiIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return ipAddress == 0 ? "" : (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
                + ((ipAddress >> 16) & 0xFF) + "."
                + (ipAddress >> 24 & 0xFF);
    }

    /**
     * The tag ends in GET or POST so log output can be filtered by method; the message is followed
     * by the URL and, for POSTs, its body.
     */
    private void logError(String msg) {
        Log.e("BaseConnect_ERROR_" + (postBody == null ? "GET" : "POST"), msg + " " + getFullUrl());//加标记好过滤
    }

    /**
     * Rejects null or non-JSON text with a generic DataException. A missing errCode also lands in
     * the generic error, and a non-zero errCode becomes a DataException carrying that code and
     * errMsg, for example {"errCode":5,"errMsg":"x"} gives code 5 and message "x".
     */
    private static JSONObject parseBaiduJson(String json) throws DataException {
        if (json == null) throw new DataException("网络错误");
        JSONObject result;
        try {
            result = new JSONObject(json);
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
            throw new DataException("网络异常，请检查设置");
        }
        try {
            if (result.getInt("errCode") != 0) {
                throw new DataException(result.getInt("errCode"), result.optString("errMsg", "未知错误码"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataException("网络异常，请检查设置");
        }
        return result;
    }

    /**
     * Unlike parseBaiduJson, the error is signalled only when both error_code and error_msg are
     * present; a reply with either one alone, or neither, is returned as success.
     */
    private static JSONObject parseErrorJson(String json) throws DataException {
        if (json == null) throw new DataException("网络错误");
        JSONObject result;
        try {
            result = new JSONObject(json);
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
            throw new DataException("网络异常，请检查设置");
        }
        if (result.has("error_code") && result.has("error_msg")) {
            throw new DataException(
                    result.optInt("error_code", -1),
                    result.optString("error_msg", "未知错误码"));
        }
        return result;
    }

    private static JSONObject parseJson(String fromUrl, String json) throws DataException {
        JSONObject result;
        if (fromUrl.startsWith("https://d.pcs.baidu.com")) {
            result = parseErrorJson(json);
        } else {
            try {
                result = new JSONObject(json);
            } catch (JSONException e) {
                throw new DataException("网络解析异常");
            }
        }
        return result;
    }

    /**
     * True as soon as any network reported by getAllNetworkInfo is in the CONNECTED state, whether
     * or not it is the active one.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) return false;
        NetworkInfo[] mNetworkInfo = mConnectivityManager.getAllNetworkInfo();
        if (mNetworkInfo == null) return false;
        for (int i = 0; i < mNetworkInfo.length; i++) {
            if (mNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three checks in order: the text must parse; status must be the string "200", else status
     * becomes the error code and the message comes from alert when present, otherwise from msg;
     * finally, data.type set to false raises data.msg as the error.
     */
    private static JSONObject parseStatusJson(String json) throws DataException {
        if (json == null) throw new DataException("网络错误");
        JSONObject result;
        try {
            result = new JSONObject(json);
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
            throw new DataException("网络异常，请检查设置");
        }
        try {
            // A missing status field throws JSONException, caught below as a generic network
            // error.
            if (!result.getString("status").equals("200")) {
                if (result.has("alert")) {
                    throw new DataException(Integer.valueOf(result.getString("status")), result.optString("alert", "未知错误码"));
                } else {
                    throw new DataException(Integer.valueOf(result.getString("status")), result.optString("msg", "未知错误码"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataException("网络异常，请检查设置");
        }
        try {
            // Only an explicit false fails here; a missing data object or type flag throws
            // JSONException, which the empty catch absorbs so the reply is returned.
            if (!result.getJSONObject("data").getBoolean("type")) {
                throw new DataException(result.getJSONObject("data").getString("msg"));
            }
        } catch (JSONException e) {
            // 缺少 data/type 字段时不视为错误
        }
        return result;
    }

    /**
     * Looks only at the active network: it must exist, be Wi-Fi and report itself available.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isAvailable();
    }

    /**
     * Same test as isWifiConnected, but for a mobile data network.
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isAvailable();
    }

    private String getUrlTag() {
        String temp = Integer.toHexString(getFullUrl().hashCode());
        return "@" + temp.substring(temp.length() - 5, temp.length());
    }

    /**
     * For a POST the body is joined after '?' so logs show one string for the request; the result
     * is not sent anywhere.
     */
    private String getFullUrl() {
        return (postBody == null) ? originalUrl : (originalUrl + "?" + postBody);
    }

    /**
     * Blocking request used by executeString, downloadTo and getBitmap. It returns only 2xx
     * responses, which the caller must read and close. Any IOException from OkHttp, or a non-2xx
     * status, becomes a DataException.
     */
    private Response execute() throws DataException {
        checkUrl();
        Response response;
        try {
            Request.Builder urlBuilder = new Request.Builder()
                    .url(url);
            if (postBody != null) {
                urlBuilder.post(RequestBody.create(FORM_MEDIA_TYPE, postBody));
            }
            // Headers are copied first, so a caller-supplied User-Agent wins; the app default is
            // added only when none of the keys is exactly "User-Agent".
            boolean hasUserAgent = false;
            if (headers != null) {
                for (final String key : headers.keySet()) {
                    if (key != null) {
                        urlBuilder.addHeader(key, headers.get(key));
                        if (key.equals("User-Agent")) {
                            hasUserAgent = true;
                        }
                    }
                }
            }
            if (!hasUserAgent) {
                urlBuilder.addHeader("User-Agent", "netdisk;7.8.1;Red;android-android;4.3");
            }
            // Chosen per call, so setFollowRedirects affects the next request made.
            activeClient = (followRedirects ? CLIENT_FOLLOW : CLIENT_NO_FOLLOW);
            response = activeClient.newCall(urlBuilder.build()).execute();
            // The failed response is closed here because the caller never receives it.
            if (!response.isSuccessful()) {
                response.close();
                logError("网络异常2");
                // The DataException message carries response.code(), so failures show a value in
                // parentheses.
                throw new DataException("网络异常，请检查设置(" + response.code() + ")");
            }
        } catch (IOException e) {
            e.printStackTrace();
            logError("网络异常3");
            throw new DataException("网络异常，请检查设置");
        }
        return response;
    }


    /**
     * Runs before any request is built: a null or empty URL is logged and raised as DataException
     * instead of reaching OkHttp.
     */
    private void checkUrl() throws DataException {
        if (url == null || url.equals("")) {
            logError("网址格式错误");
            throw new DataException("网址格式错误");
        }
    }

    /**
     * Null or empty keys or values are dropped silently. A repeated key replaces the earlier
     * value, since headers is a map. Returns this so calls can be chained.
     */
    public BaseConnect addHeader(String key, String value) {
        if (key == null || value == null || key.equals("") || value.equals("")) return this;
        if (this.headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
        Log.e("addHeader", key + ": " + value);
        return this;
    }

    /**
     * Stores the given map itself rather than a copy, so later addHeader calls put entries into
     * the caller's map; passing null removes all custom headers.
     */
    public BaseConnect setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Takes effect on the next execute or enqueue call.
     */
    public BaseConnect setFollowRedirects(boolean redirects) {
        this.followRedirects = redirects;
        return this;
    }

    /**
     * Asynchronous request whose result handling depends on the callback type; code is passed back
     * unchanged to every callback so one handler can tell requests apart. Nothing happens for a
     * null callback, and a bad URL is reported through onError on the calling thread before any
     * request is made. Every other outcome is delivered on OkHttp's callback thread.
     */
    public void enqueue(final int code, final ErrorCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            checkUrl();
        } catch (DataException e) {
            callback.onError(code, e.getErrCode(), e.getMessage());
            return;
        }
        RequestBody requestBody = null;
        // An UploadCallback supplies its own multipart body, which takes the place of postBody for
        // this request.
        if (callback instanceof UploadCallback) {
            requestBody = ((UploadCallback) callback).buildRequestBody();
        } else if (postBody != null) {
            requestBody = RequestBody.create(FORM_MEDIA_TYPE, postBody);
        }
        Request.Builder urlBuilder = new Request.Builder()
                .url(url);
        if (requestBody != null) {
            urlBuilder.post(requestBody);
        }
        boolean hasUserAgent = false;
        if (headers != null) {
            for (final String key : headers.keySet()) {
                if (key != null) {
                    urlBuilder.addHeader(key, headers.get(key));
                    if (key.equals("User-Agent")) {
                        hasUserAgent = true;
                    }
                }
            }
        }
        if (!hasUserAgent) {
            urlBuilder.addHeader("User-Agent", "netdisk;7.8.1;Red;android-android;4.3");
        }
        // Download requests ask for the body without compression (identity), which keeps
        // contentLength usable for the progress figures below.
        if (callback instanceof DownloadCallback) {
            urlBuilder.addHeader("Connection", "Keep-Alive");
            urlBuilder.addHeader("Charset", "UTF-8");
            urlBuilder.addHeader("Accept-Encoding", "identity");
        }
        activeClient = (followRedirects ? CLIENT_FOLLOW : CLIENT_NO_FOLLOW);
        activeClient
                .newCall(urlBuilder.build())
                .enqueue(new okhttp3.Callback() {
                    // Runs on an OkHttp worker thread, so callbacks must not touch views directly.
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        Log.e("BaseConnect_" + (postBody == null ? "GET" : "POST"), getFullUrl());//加标记好过滤
                        // With setCheckStatus(false) error responses fall through to the callback
                        // below, for example so a ResponseCallback can read a 404 body.
                        if (checkStatus && !response.isSuccessful()) {
                            response.close();
                            callback.onError(code, -1, "网络异常，请检查设置");
                            return;
                        }
                        // Checked in this order and only the first match is used. ResponseCallback
                        // and StreamCallback receive the open response or body and must close it
                        // themselves.
                        if (callback instanceof ResponseCallback) {
                            ((ResponseCallback) callback).onResponse(response);
                        } else if (callback instanceof StreamCallback) {
                            ((StreamCallback) callback).onBytes(code, response.body());
                        } else if (callback instanceof StringCallback) {
                            String text = response.body().string();
                            Log.e("BaseConnect_" + (postBody == null ? "GET" : "POST"), text);//加标记好过滤
                            ((StringCallback) callback).onText(code, text);
                        } else if (callback instanceof JsonCallback) {
                            String text = response.body().string();
                            Log.e("BaseConnect_" + (postBody == null ? "GET" : "POST"), text);//加标记好过滤
                            // DataException from the JSON check is sent to onError. Any other
                            // exception, including one thrown by onJson, is caught and dropped, so
                            // the caller gets neither onJson nor onError.
                            try {
                                ((JsonCallback) callback).onJson(code, parseJson(url, text));
                            } catch (DataException e) {
                                callback.onError(code, e.getErrCode(), e.getMessage());
                            } catch (Exception ignored) {
                            }
                        } else if (callback instanceof BitmapCallback) {
                            try {
                                Bitmap bitmap = readBitmap(response.body());
                                ((BitmapCallback) callback).onBitmap(code, bitmap);
                            } catch (Exception e) {
                                callback.onError(code, -1, "网络异常，请检查设置");
                            }
                        } else if (callback instanceof DownloadCallback) {
                            DownloadCallback downloadCallback = (DownloadCallback) callback;
                            FileOutputStream out = null;
                            InputStream in = null;
                            File file;
                            try {
                                in = response.body().byteStream();
                                // contentLength is the declared body size and is -1 when the
                                // server does not send one.
                                long total = response.body().contentLength();
                                Log.e("total", total + "|");
                                file = downloadCallback.getTargetFile(url);
                                out = new FileOutputStream(file);
                                byte[] t = new byte[2048];
                                int length;
                                long sum = 0;
                                int progress = 0;
                                while ((length = in.read(t)) != -1) {
                                    out.write(t, 0, length);
                                    sum += length;
                                    // Percentage of the declared length. Example: total 4096 and
                                    // two 2048-byte reads give 50 and then 100.
                                    int pro = (int) (sum * 1.0f / total * 100f);//获取到百分比
                                    Log.d("h_bl", "progress=" + pro);
                                    // onProgress fires only when the whole percentage changes, not
                                    // once per 2048-byte read.
                                    if (progress != pro) {
                                        downloadCallback.onProgress(code, total, sum, pro);
                                    }
                                    progress = pro;
                                }
                                out.flush();
                                downloadCallback.onComplete(code, file);
                                Log.d("h_bl", "文件下载成功");
                            } catch (DataException e) {
                                callback.onError(code, e.getErrCode(), e.getMessage());
                                Log.d("h_bl", "文件下载失败");
                            } catch (Exception e) {
                                callback.onError(code, -1, "网络异常，请检查设置");
                                Log.d("h_bl", "文件下载失败");
                            } finally {
                                // Both streams are closed whether the download succeeded or
                                // failed; close errors are ignored so they cannot replace the
                                // result already reported.
                                if (in != null) try {
                                    in.close();
                                } catch (IOException ignored) {
                                }
                                if (out != null) try {
                                    out.close();
                                } catch (IOException ignored) {
                                }
                            }
                        } else if (callback instanceof UploadCallback) {
                            String text = response.body().string();
                            Log.e("BaseConnect_" + (postBody == null ? "GET" : "POST"), text);//加标记好过滤
                            ((UploadCallback) callback).onResponse(text);
                        }
                    }

                    // Called by OkHttp when the call could not be carried out (no connection,
                    // timeout, cancellation); each such case is reported as error code -1.
                    public void onFailure(okhttp3.Call call, IOException e) {
                        callback.onError(code, -1, "网络异常，请检查设置");
                    }
                });

    }

    /**
     * Same as enqueue with id 0, for callers that do not need to tell requests apart.
     */
    public void enqueue(ErrorCallback callback) {
        enqueue(0, callback);
    }

    /**
     * Blocking download that writes the response body to targetFile in 1024-byte chunks. Any read
     * or write failure is raised as a generic DataException, and the response and both streams are
     * closed in every case.
     */
    public void downloadTo(File targetFile) throws DataException {
        Response response = execute();
        FileOutputStream out = null;
        InputStream in = null;
        byte[] t = new byte[1024];
        try {
            in = response.body().byteStream();
            Log.e("total", response.body().contentLength() + "|");
            out = new FileOutputStream(targetFile);
            int len;
            while ((len = in.read(t)) != -1) {
                out.write(t, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            Log.d("h_bl", "文件下载失败");
            throw new DataException("网络异常，请检查设置");
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException ignored) {
            }
            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
            if (response != null) response.close();
        }
    }

    public BaseConnect setMobileUserAgent(Context context) {
        addHeader("User-Agent", SAMSUNG_USER_AGENT);
        return this;
    }

    /**
     * Reads the whole body as a string, which also releases the response. Logs the request, the
     * final URL when it differs from the original, and the body text.
     */
    public String executeString() throws DataException {
        try {
            Response response = execute();
            String result = response.body().string();
            Log.e("BaseConnect_" + (postBody == null ? "GET" : "POST"), getFullUrl());//加标记好过滤
            if (!originalUrl.equals(url)) {
                Log.e("BaseConnect_" + (postBody == null ? "GET" : "POST"), url);
            }
            Log.e("BaseConnect_" + (postBody == null ? "GET" : "POST"), result);//加标记好过滤
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            logError("网络异常1");
            throw new DataException("网络异常，请检查设置");
        }
    }

    public String getStringQuiet(boolean parseStatus) {
        return getStringOrEmpty();
    }

    public BaseConnect setCheckStatus(boolean status) {
        this.checkStatus = status;
        return this;
    }

    /**
     * Turns any DataException from executeString into an empty string, so callers cannot tell a
     * failed request from an empty reply.
     */
    public String getStringOrEmpty() {
        String str;
        try {
            str = executeString();
        } catch (DataException e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }

    public BaseConnect setDesktopUserAgent() {
        addHeader("User-Agent", DESKTOP_USER_AGENT);
        return this;
    }

    /**
     * Blocking JSON fetch: the text from executeString goes through parseJson, so service errors
     * from the d.pcs.baidu.com address arrive as DataException.
     */
    public JSONObject getJson() throws DataException {
        String text = executeString();
        return parseJson(url, text);
    }

    public
    @Nullable
    Bitmap getBitmap() {
        // Returns null when the request fails or the bytes are not an image; errors are only
        // printed.
        Bitmap bitmap = null;
        try {
            bitmap = readBitmap(execute().body());
        } catch (DataException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public String getUrl() {
        return originalUrl;
    }

    /**
     * Base of every callback type; enqueue reports failures through onError with the caller's id,
     * a service or -1 error code, and a message.
     */
    private interface ErrorCallback {
        void onError(int id, int errCode, String msg);
    }

    public interface StringCallback extends ErrorCallback {
        void onText(int id, String text);
    }

    public interface ResponseCallback extends ErrorCallback {
        void onResponse(Response response);
    }

    public interface BitmapCallback extends ErrorCallback {
        void onBitmap(int id, Bitmap bitmap);
    }

    public interface StreamCallback extends ErrorCallback {
        void onBytes(int id, ResponseBody body);
    }

    public interface JsonCallback extends ErrorCallback {
        void onJson(int id, @NonNull JSONObject json);
    }

    /**
     * enqueue streams the body to the file chosen by getTargetFile and reports percentage changes
     * and completion. folder defaults to "download"; a null fileName means the last URL path
     * segment is used.
     */
    public static abstract class DownloadCallback implements ErrorCallback {
        private Context context;
        private String folder;
        private String fileName;

        public DownloadCallback(Context context) {
            this(context, null);
        }

        public DownloadCallback(Context context, String fileName) {
            this(context, "download", fileName);
        }

        public DownloadCallback(Context context, String folder, String fileName) {
            this.context = context;
            this.folder = folder;
            this.fileName = fileName;
        }

        public abstract void onProgress(int id, long all, long progress, int percentage);

        public abstract void onComplete(int id, File path);

        /**
         * Resolves the storage folder, creating it if needed, and raises DataException when it is
         * unavailable or is not a directory. An existing file of the same name is deleted first so
         * the download starts from empty.
         */
        public File getTargetFile(String url) throws DataException {
            File dir = FileUtils.getStorageDir(context, folder);
            if (dir == null) throw new DataException("存储权限不足");
            dir.mkdirs();
            dir.mkdir();
            if (!dir.exists() || !dir.isDirectory()) throw new DataException("存储权限不足");
            if (fileName == null) fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            String filePath = dir.getAbsolutePath() + "/" + fileName;
            File file = new File(filePath);
            if (file.exists() && !file.delete()) throw new DataException("删除历史下载的同名文件失败");

            return file;
        }
    }

    /**
     * Turns a file and optional form fields into a multipart POST body for enqueue. Reports upload
     * progress through onProgress and hands the server reply text to onResponse.
     */
    public static abstract class UploadCallback implements ErrorCallback {
        File file;
        HashMap<String, String> headers;
        String uploadName;
        String fieldName;
        String boundary;

        public UploadCallback(
                @NonNull File file,
                @Nullable String uploadName,
                @Nullable String boundary,
                @Nullable String fieldName,
                @Nullable HashMap<String, String> headers) {
            this.file = file;
            this.headers = headers;
            this.fieldName = fieldName;
            this.uploadName = uploadName;
            this.boundary = boundary;
        }

        public abstract void onResponse(String text);

        public abstract void onProgress(long all, long progress, int percentage);

        /**
         * Called by enqueue before the request is built; the returned body wraps the multipart
         * form in a ProgressRequestBody so each write reports progress.
         */
        RequestBody buildRequestBody() {
            RequestBody fileBody = RequestBody.create(
                    MediaType.parse("application/octet-stream"),
                    file);
            MultipartBody.Builder builder;
            if (boundary == null || boundary.equals("")) {
                builder = new MultipartBody.Builder();
            } else {
                builder = new MultipartBody.Builder(boundary);
            }
            builder.setType(MultipartBody.FORM);
            // Despite the name, these entries are sent as plain form fields in the body, not HTTP
            // headers; null keys and null values are skipped.
            if (headers != null) {
                Set<String> headerSet = headers.keySet();
                int headerSize = headerSet.size();
                if (headerSize != 0) {
                    for (final String key : headerSet) {
                        if (key == null) continue;
                        String value = headers.get(key);
                        if (value != null) {
                            builder.addFormDataPart(key, value);
                        }
                    }
                }
            }
            // The file part's field name defaults to "file" and its file name to the local file's
            // name when the given values are null or empty.
            builder.addFormDataPart(
                    (fieldName == null || fieldName.equals(""))
                            ? "file"
                            : fieldName,
                    (uploadName == null || uploadName.equals(""))
                            ? file.getName()
                            : uploadName,
                    fileBody);

            // A fixed extra form field appended after the file part.
            builder.addFormDataPart("Upload", "Submit Query");

            MultipartBody requestBody = builder.build();
            // Example: 512 of 2048 bytes written gives a percentage of 25.
            return new ProgressRequestBody(requestBody, new ProgressRequestBody.ProgressListener() {
                @Override
                public void onProgress(long bytesWritten, long contentLength, boolean done) {
                    UploadCallback.this.onProgress(
                            contentLength,
                            bytesWritten,
                            (int) (100 * bytesWritten / contentLength));
                }
            });
        }
    }

    /**
     * Wraps another request body so the bytes passing through writeTo are counted and reported to
     * a listener. The content type and length are taken unchanged from the wrapped body.
     */
    public static class ProgressRequestBody extends RequestBody {

        //实际的待包装请求体
        private final RequestBody delegate;
        private final ProgressListener listener;
        /**
         * Holds the buffered sink of the most recent writeTo call; it is replaced on every call.
         */
        private BufferedSink sink;

        public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        public MediaType contentType() {
            return delegate.contentType();
        }

        //重写调用实际的请求体的contentLength
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        //重写进行写入
        public void writeTo(BufferedSink sink) throws IOException {
            // Each call (a retry or a followed redirect writes the body again) wraps the sink it
            // is given, and its progress counts from zero.
            //包装完成BufferedSink
            this.sink = Okio.buffer(wrapSink(sink));
            delegate.writeTo(this.sink);
            this.sink.flush();
        }

        //写入，回调进度接口
        private Sink wrapSink(Sink sink) {
            // The counter lives in the wrapping sink, so each writeTo call counts from zero. The
            // write is forwarded before counting, so a failed write reports nothing. done is true
            // once the count equals the declared length.
            return new ForwardingSink(sink) {
                //当前写入字节数
                long bytesWritten = 0L;
                //总字节长度，避免多次调用contentLength()方法
                long contentLength = 0L;

                @Override
                public void write(Buffer source, long byteCount)
                        throws IOException {
                    super.write(source, byteCount);
                    // The length is read on the first write and cached, so contentLength() is not called per
                    // chunk. While it is 0 it is read again on each write.
                    if (contentLength == 0) {
                        //获得contentLength的值，后续不再调用
                        contentLength = ProgressRequestBody.this.contentLength();
                    }
                    //增加当前写入的字节数
                    bytesWritten += byteCount;
                    //回调
                    listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
                }
            };
        }

        /**
         * Receives the bytes written so far, the total length, and whether the two are equal.
         */
        public interface ProgressListener {
            void onProgress(long bytesWritten, long contentLength, boolean done);
        }
    }

    /**
     * Non-static inner class, so an instance needs an enclosing BaseConnect.
     */
    public class SkippingInputStream extends FilterInputStream {

        /**
         * Creates a <code>FilterInputStream</code>
         * by assigning the  argument <code>in</code>
         * to the field <code>this.in</code> so as
         * to remember it for later use.
         *
         * @param in the underlying input stream, or <code>null</code> if
         *           this instance is to be created without an underlying stream.
         */
        protected SkippingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long bytesToSkip) throws IOException {
            // A single skip on the wrapped stream may skip fewer bytes than asked, so it is
            // repeated until the request is met or a call skips nothing.
            long remainingBytes = bytesToSkip;
            while (remainingBytes > 0) {
                long skippedBytes = in.skip(remainingBytes);
                if (skippedBytes == 0L) {
                    break;
                }
                remainingBytes -= skippedBytes;
            }

            // Returns the bytes actually skipped. Example: skip(1000) over calls that skip 600 and
            // then 0 returns 600.
            return bytesToSkip - remainingBytes;
        }
    }

}

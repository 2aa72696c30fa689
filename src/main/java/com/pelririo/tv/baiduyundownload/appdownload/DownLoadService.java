/*
 * Runs a small HTTP/1.1 server for a phone on the same network and a once-a-day update download.
 * onCreate starts a listener thread that binds port 8899 and serves one connection at a time. Each
 * POST /login or POST /key body is turned into an in-app broadcast through ActionBroadcast, and
 * every reply it sends is JSON followed by closing the connection. The stopped flag and
 * serverSocket are shared with onDestroy under the service's lock, so closing the socket ends the
 * blocked accept and the loop. The update check saves a downloaded APK's record in UpdateInfoCache
 * only after its md5 matches.
 */
package com.pelririo.tv.baiduyundownload.appdownload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pelririo.tv.baiduyundownload.commen.ActionBroadcast;
import com.pelririo.tv.baiduyundownload.commen.AppUtils;
import com.pelririo.tv.baiduyundownload.commen.BaseConnect;
import com.pelririo.tv.baiduyundownload.commen.FileUtils;
import com.pelririo.tv.baiduyundownload.commen.ServiceUtils;
import com.pelririo.tv.baiduyundownload.commen.StringUtils;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台服务：监听手机端发来的账号和遥控按键，并每天检查一次更新。
 * <p>
 * 手机端：POST http://&lt;电视IP&gt;:PORT/login 正文为账号 JSON；POST /key 正文为按键码。
 */
public class DownLoadService extends Service {
    private static final String TAG = "DownLoadService";

    // 手机端固定使用这个端口
    public static final int PORT = 8899;
    // 与 BarrageApi 同一服务器
    public static final String UPDATE_URL = "http://203.0.113.10/api/update/check.php";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Volatile because onDestroy writes it on the main thread while the listener loop reads it
     * outside the lock.
     */
    private volatile boolean stopped = false;
    /**
     * Published by the listener thread only after a successful bind, under the lock, so onDestroy
     * can close it.
     */
    private ServerSocket serverSocket;

    /**
     * Starts the service only when ServiceUtils reports it is not already running.
     */
    public static void startServiceIfNeeded(Context context) {
        if (!ServiceUtils.isServiceRunning(context, DownLoadService.class)) {
            context.startService(new Intent(context, DownLoadService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener gets its own thread because accept() blocks until a phone connects.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, "DownLoadService-listener").start();
        checkUpdate();
    }

    @Override
    public void onDestroy() {
        // 关闭监听，accept 抛出异常后线程结束
        synchronized (this) {
            // The flag is set under the same lock listen() uses to publish its socket. Either
            // listen() sees the flag and closes its own socket, or this closes the published one
            // and accept() throws.
            stopped = true;
            closeQuietly(serverSocket);
            serverSocket = null;
        }
        super.onDestroy();
    }

    // ---------------- 手机端监听 ----------------

    private void listen() {
        ServerSocket server = null;
        try {
            // The socket is created unbound so that address reuse can be set before bind, which
            // lets a restarted service bind the port again right away.
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            Log.e(TAG, "listen failed on " + PORT, e);
            // A failed bind, such as the port being taken, ends listening for this service
            // instance with no retry.
            closeQuietly(server);
            return;
        }
        synchronized (this) {
            if (stopped) {
                closeQuietly(server);
                return;
            }
            // Published only while not stopped, so onDestroy always finds either nothing or a live
            // socket here.
            serverSocket = server;
        }
        ActionBroadcast.sendListening(this, StringUtils.ipToCode(BaseConnect.getLocalIp()), PORT);
        // Ends when onDestroy sets the flag or closes the socket, which makes accept() throw and
        // break.
        while (!stopped) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                break;
            }
            try {
                // A 10-second read timeout makes a client that stops sending throw instead of
                // blocking this single thread forever.
                socket.setSoTimeout(10000);
                // Requests are served one after another on this thread, so a slow client delays
                // the next one by up to the timeout.
                handle(socket);
            } catch (IOException e) {
                Log.e(TAG, "request failed", e);
            } finally {
                // Only one request is read per connection, matching the Connection: close header
                // in every reply.
                closeQuietly(socket);
            }
        }
        closeQuietly(server);
    }

    /**
     * 处理一个 HTTP/1.1 请求，正文按 Content-Length 读取（UTF-8）
     */
    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String requestLine = readLine(in);
        // The client closed without sending anything, so no reply is written.
        if (requestLine == null) return;
        // "POST /key HTTP/1.1" gives method POST and target /key. A query string stays in the
        // target, so "/key?a=1" ends as 404.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            respond(out, 400, "Bad Request", error("请求格式错误"));
            return;
        }
        String method = parts[0];
        String target = parts[1];
        int length = 0;
        boolean expectContinue = false;
        String line;
        // Headers end at the first empty line or at end of stream; lines without a colon are
        // skipped.
        while ((line = readLine(in)) != null && !line.equals("")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            // Lower-casing makes "Content-Length" and "content-length" match alike.
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-length")) {
                try {
                    length = Integer.parseInt(value);
                    // A negative value counts as malformed. If the header repeats, the last value
                    // wins.
                    if (length < 0) throw new NumberFormatException(value);
                } catch (NumberFormatException e) {
                    respond(out, 400, "Bad Request", error("Content-Length 错误"));
                    return;
                }
            } else if (name.equals("expect") && value.equalsIgnoreCase("100-continue")) {
                expectContinue = true;
            }
        }
        // Sent after all headers are read but before the body, because a client waiting for it
        // would otherwise stall.
        if (expectContinue) {
            // curl 发送较大的正文前会等待 100 Continue
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("UTF-8"));
            out.flush();
        }
        // Exactly length bytes are read into one array, then decoded at once. With no
        // Content-Length the body is "". A shorter body throws, and listen() logs it.
        String body = new String(readBytes(in, length), "UTF-8");

        // Method and path must match exactly, so "post" or "/login/" gets 404.
        if (method.equals("POST") && target.equals("/login")) {
            UserInfo user;
            try {
                // Bad JSON, or a JSONException from UserInfo, answers 400 and sends no broadcast.
                user = new UserInfo(new JSONObject(body));
            } catch (JSONException e) {
                respond(out, 400, "Bad Request", error("账号格式错误"));
                return;
            }
            ActionBroadcast.sendLogin(this, user);
            respond(out, 200, "OK", ok());
        } else if (method.equals("POST") && target.equals("/key")) {
            int keyCode;
            try {
                // Trimming lets "21\n" parse as 21. The number is forwarded without checking it
                // against known key codes.
                keyCode = Integer.parseInt(body.trim());
            } catch (NumberFormatException e) {
                respond(out, 400, "Bad Request", error("按键码错误"));
                return;
            }
            ActionBroadcast.sendKeyEvent(this, keyCode);
            respond(out, 200, "OK", ok());
        } else {
            respond(out, 404, "Not Found", error("not found"));
        }
    }

    private static String ok() {
        return "{\"errCode\":0,\"errMsg\":\"ok\"}";
    }

    /**
     * The catch only satisfies the checked signature; a fixed key with an int or String value does
     * not fail here.
     */
    private static String error(String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("errCode", 1);
            json.put("errMsg", msg);
        } catch (JSONException ignore) {
        }
        return json.toString();
    }

    private static void respond(OutputStream out, int code, String reason, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        // Content-Length counts UTF-8 bytes, not characters: "按键码错误" is 5 characters but 15 bytes.
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    /**
     * 读一行（去掉 CRLF），流结束且无内容时返回 null
     */
    private static String readLine(InputStream in) throws IOException {
        // Reads byte by byte so nothing past the newline is consumed, leaving the body in the
        // stream for readBytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            // A CR is dropped wherever it appears and LF ends the line, so bare-LF clients work
            // too.
            if (b == '\n') break;
            if (b != '\r') buffer.write(b);
        }
        // A last line without a newline is still returned; null only when no bytes came before end
        // of stream.
        if (b == -1 && buffer.size() == 0) return null;
        return new String(buffer.toByteArray(), "UTF-8");
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            // read() may return fewer bytes than asked: for length 100 it may give 60 then 40.
            // Length 0 skips the loop.
            int n = in.read(data, read, length - read);
            if (n == -1) throw new IOException("body too short");
            read += n;
        }
        return data;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    // ---------------- 更新检查 ----------------

    /**
     * At most once a day: asks the update server, downloads a newer APK, checks its md5 and
     * records it in UpdateInfoCache. The check time is recorded once the server has answered.
     */
    private void checkUpdate() {
        final SettingsStore settings = new SettingsStore(this);
        long now = System.currentTimeMillis();
        // Example: a check 23 hours ago is under the interval, so this returns before any request.
        if (now - settings.getLastCheckUpdateTime() < CHECK_INTERVAL) return;
        new BaseConnect(UPDATE_URL).enqueue(new BaseConnect.JsonCallback() {
            @Override
            public void onError(int id, int errCode, String msg) {
                // The time is not recorded on failure, so the next onCreate tries again.
                Log.e(TAG, "update check failed: " + msg);
            }

            @Override
            public void onJson(int id, @NonNull JSONObject json) {
                // Recorded before parsing, so even a malformed answer counts as today's check.
                settings.updateLastCheckTime();
                UpdateInfo info;
                try {
                    info = new UpdateInfo(json);
                } catch (JSONException e) {
                    Log.e(TAG, "bad update info: " + json);
                    return;
                }
                // Only a strictly higher versionCode continues; an equal one is ignored.
                if (info.versionCode <= AppUtils.getVersionCode(DownLoadService.this)) return;
                // 同一版本已下载并校验过，不再下载
                UpdateInfo cached = new UpdateInfoCache(DownLoadService.this).loadUpdate();
                // loadUpdate returns a record only while its file exists with the right md5, so a
                // deleted or damaged APK leads to a new download.
                if (cached != null && cached.versionCode >= info.versionCode) return;
                downloadUpdate(info);
            }
        });
    }

    private void downloadUpdate(final UpdateInfo info) {
        final Context context = getApplicationContext();
        // Saved under UpdateInfo.FOLDER and APK_NAME, the same names getTargetFile uses to find
        // the file later.
        new BaseConnect(info.url).enqueue(new BaseConnect.DownloadCallback(context, UpdateInfo.FOLDER, UpdateInfo.APK_NAME) {
            @Override
            public void onProgress(int id, long all, long progress, int percentage) {
            }

            @Override
            public void onComplete(int id, File path) {
                // Only a file that passes the md5 check gets a record; the record holds the info,
                // and the APK stays on disk.
                if (FileUtils.verifyMd5(path, info.md5)) {
                    new UpdateInfoCache(context).save(info);
                } else {
                    // md5 不一致：删除文件，不记录
                    Log.e(TAG, "update md5 mismatch");
                    path.delete();
                }
            }

            @Override
            public void onError(int id, int errCode, String msg) {
                Log.e(TAG, "update download failed: " + msg);
            }
        });
    }
}

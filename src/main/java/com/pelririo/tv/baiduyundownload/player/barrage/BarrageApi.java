/*
 * Fetches and posts on-screen comments for a video identified by its md5 over HTTP, and hands the
 * results back on the Activity's UI thread. loadBarrages parses the response's data array into
 * BarrageItem objects and groups them by playback second. sendBarrage reads the current account
 * from SettingsStore and submits one comment together with its second. Both methods deliver
 * results the same way: each network callback is reposted with runOnUiThread and dropped without
 * calling the callback if the Activity is finishing.
 */
package com.pelririo.tv.baiduyundownload.player.barrage;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.pelririo.tv.baiduyundownload.commen.BaseConnect;
import com.pelririo.tv.baiduyundownload.commen.Callback;
import com.pelririo.tv.baiduyundownload.home.model.UserInfo;
import com.pelririo.tv.baiduyundownload.home.account.SettingsStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarrageApi {


    /**
     * Percent-encodes a query value as UTF-8, so "a b" becomes "a+b". A null value becomes an
     * empty string, and if encoding throws, the raw value is returned unchanged.
     */
    private static String encodeParam(String param){
        if (param == null) return "";
        try {
           return URLEncoder.encode(param,"utf-8");
        } catch (UnsupportedEncodingException ignored) {}
        return param;
    }

    /**
     * Requests the comment list for md5 and delivers a map from second to the comments shown at
     * that second. An empty data array yields an empty map rather than a failure.
     */
    public static void loadBarrages(final Activity activity, String md5, final Callback<HashMap<Integer,List<BarrageItem>>> callback){
        BaseConnect connect=new BaseConnect("http://203.0.113.10/api/barrage/list.php?md5="+md5);
        connect.enqueue(new BaseConnect.JsonCallback() {
                            @Override
                            public void onError(int statusCode, int errorCode, final String errorMsg) {
                                // Delivery is reposted with runOnUiThread so the callback runs on
                                // the UI thread. If the Activity is finishing, neither onSuccess
                                // nor onFailure is called.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity.isFinishing()) return;
                                        callback.onFailure(errorMsg);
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
                                            // getJSONArray throws JSONException when data is
                                            // missing or is not an array, which reaches the outer
                                            // catch and reports a parse failure.
                                            JSONArray array=object.getJSONArray("data");
                                            HashMap<Integer,List<BarrageItem>> barrageList=new HashMap<>();
                                            if (array==null||array.length()==0){
                                                callback.onSuccess(barrageList);
                                                return;
                                            }
                                            //按秒数分组
                                            for (int i=0;i<array.length();i++) {
                                                // Each element is parsed on its own, so one that is
                                                // not an object or lacks content or second is
                                                // skipped and the rest still load.
                                                try {
                                                    JSONObject o = array.getJSONObject(i);
                                                    BarrageItem barrageItem = new BarrageItem(o);
                                                    // The first item for a second creates that second's
                                                    // list and later ones append to it. For example,
                                                    // seconds 3, 3, 7 give {3:[a,b], 7:[c]}, keeping
                                                    // response order within each list.
                                                    if (barrageList.get(barrageItem.getSecond())==null){
                                                        List<BarrageItem> barrageItems=new ArrayList<>();
                                                        barrageItems.add(barrageItem);
                                                        barrageList.put(barrageItem.getSecond(),barrageItems);
                                                    }else {
                                                        barrageList.get(barrageItem.getSecond()).add(barrageItem);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            callback.onSuccess(barrageList);
                                        } catch (JSONException e) {
                                            callback.onFailure("网络解析异常");
                                        }

                                    }
                                });
                            }
                        });
    }

    /**
     * Posts one comment at the given playback second under the current account's username, with uk
     * fixed at 0. With no stored account, onFailure is called at once on the calling thread and no
     * request is made.
     */
    public static void sendBarrage(final Activity activity, String md5, String barrage, int second,final Callback<Void> callback){
        SettingsStore settingsStore=new SettingsStore(activity);
        UserInfo userInfo = settingsStore.getCurrentAccount();
        if (userInfo==null) callback.onFailure("未登录");
        else new BaseConnect("http://203.0.113.10/api/barrage/add.php?md5="+md5+"&username="+encodeParam(userInfo.getUsername())+"&uk=0&content="+encodeParam(barrage)+"&second="+second)
                .enqueue(new BaseConnect.JsonCallback() {
                    @Override
                    public void onError(int statusCode, int errorCode, final String errorMsg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onFailure(errorMsg);
                            }
                        });
                    }
                    @Override
                    public void onJson(int statusCode, @NonNull final JSONObject object) {
                        // Any JSON response counts as success: the body is not inspected, and
                        // onSuccess receives null since the result type is Void.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                callback.onSuccess(null);
                            }
                        });
                    }
                });
    }
}

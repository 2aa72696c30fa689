/*
 * Holds one comment's text and playback second, read from JSON; the constructor throws
 * JSONException if content or second is missing or mistyped.
 */
package com.pelririo.tv.baiduyundownload.player.barrage;

import org.json.JSONException;
import org.json.JSONObject;

public class BarrageItem {

    private String content;
    private int second;

    public BarrageItem(JSONObject object) throws JSONException {
        this.content = object.getString("content");
        this.second = object.getInt("second");
    }

    public String getContent() {
        return content;
    }

    public int getSecond() {
        return second;
    }
}

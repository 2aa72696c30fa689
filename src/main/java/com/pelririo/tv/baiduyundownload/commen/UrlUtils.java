/*
 * Form-encodes a value for use in a URL as UTF-8.
 */
package com.pelririo.tv.baiduyundownload.commen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {

    /**
     * UTF-8 编码，null 返回 ""
     */
    public static String encodeUtf8(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding turns a space into "+", so "a b" becomes "a+b", not "a%20b".
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback does not return in practice.
            return value;
        }
    }
}

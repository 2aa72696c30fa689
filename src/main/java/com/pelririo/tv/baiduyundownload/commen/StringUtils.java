/*
 * String helpers for file names, paths, tag-delimited text, regex matching and md5, plus a
 * reversible encoding of dotted IPv4 addresses as base-32 codes. ipToCode and codeToIp share BASE
 * and BASE32_ALPHABET, so changing either breaks the decoding of codes already issued.
 * createUniqueFile builds on removeExtension and getExtension, getFileName on substringAfterLast,
 * and addFileNameFilter on removeIllegalChars.
 */
package com.pelririo.tv.baiduyundownload.commen;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.File;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static final long BASE = 32;
    /**
     * A digit's value is its index, so 2 is zero and Z is 31.
     */
    private static final String[] BASE32_ALPHABET = new String[]{"2", "3", "4", "5", "6", "7", "8", "9",
            "A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * 创建不冲突的文件
     */
    @NonNull
    public static File createUniqueFile(@NonNull String targetDir, @NonNull String fileName, boolean withExt) {
        // Tries fileName first, then adds a counter from 1 until the name is free; only a name is
        // chosen and nothing is created. For a.txt, withExt false gives a(1).txt and withExt true
        // gives a.txt(1).
        int index = 1;
        File file = new File(targetDir + "/" + fileName);
        String orgFileName = withExt ? fileName : removeExtension(fileName);
        String ext = withExt ? "" : getExtension(fileName);
        while (file.exists()) {
            file = new File(targetDir + "/" + orgFileName + "(" + index + ")" + ext);
            index++;
        }
        return file;
    }

    /**
     * MD5
     */
    public static String md5(String value) {
        // Each byte becomes two hex digits, with a leading 0 added below 16, so the result is 32
        // characters. Encoding uses the platform default charset, and any failure gives an empty
        // string.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes());
            StringBuilder builder = new StringBuilder(40);
            for (byte b : bytes) {
                if ((b & 0xFF) >> 4 == 0) {
                    builder.append("0").append(Integer.toHexString(b & 0xFF));
                } else {
                    builder.append(Integer.toHexString(b & 0xFF));
                }
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 左边补0至指定长度
     */
    public static String padLeft(String value, int size) {
        // A value already at least size long is returned unchanged; padLeft("101", 8) gives
        // 00000101.
        StringBuilder str = new StringBuilder();
        for (int k = 0; k < (size - value.length()); k++) {
            str.append("0");
        }
        str.append(value);
        return str.toString();
    }

    /**
     * 匹配
     */
    @NonNull
    public static String matchGroup(String str, String pattern) {
        // Returns group 1 of the first match. No match, an unmatched group, a pattern without
        // group 1, or an invalid pattern all give an empty string.
        String id;
        try {
            Matcher matcher = Pattern.compile(pattern).matcher(str);
            if (matcher.find()) {
                id = matcher.group(1);
                if (id == null) {
                    id = "";
                }
            } else {
                id = "";
            }
        } catch (Exception ex) {
            id = "";
        }
        return id;
    }

    /**
     * Returns the text after the first startTag, up to the next endTag or to the end if there is
     * none. Both ("a[b]c","[","]") and ("a[b","[","]") give b.
     */
    @NonNull
    public static String substringBetween(String value, String startTag, String endTag) {
        if (value == null) {
            return "";
        }
        int startInd = value.indexOf(startTag);
        if (startInd == -1) {
            return "";
        }
        startInd += startTag.length();
        int endInd = value.indexOf(endTag, startInd);
        if (endInd == -1) {
            return value.substring(startInd, value.length());
        }
        String target = "";
        try {
            target = value.substring(startInd, endInd);
        } catch (Exception e) {
        }
        return target;
    }

    public static void addFileNameFilter(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            // Keeps the selection at the same distance from the end. For ab/c with the cursor
            // after the slash, the text becomes abc and the cursor lands at 2. setText fires this
            // listener again, but the cleaned text no longer changes, so the repetition stops.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = editText.getText().toString();
                String newValue = removeIllegalChars(value);
                if (!value.equals(newValue)) {
                    int backLength = value.length() - editText.getSelectionStart();
                    int backLength2 = value.length() - editText.getSelectionEnd();
                    editText.setText(newValue);
                    editText.setSelection(newValue.length() - backLength, newValue.length() - backLength2);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public static String ipToCode(String ip) {
        String binary = "";
        String number = "";
        String[] segments = ip.split("\\.");
        if (segments.length != 4) {
            return "";
        }
        // 点分十进制转化为二进制
        for (String segment : segments) {
            binary += padLeft(Integer.toBinaryString(Integer.parseInt(segment)), 8);
        }
        // 转化10进制
        long value = Long.parseLong(binary, 2);
        // 转化32进制
        while (value != 0) {
            number = BASE32_ALPHABET[(int) (value % BASE)] + number;
            value = value / BASE;
        }
        return number;
    }

    /**
     * Returns an empty string when startTag is absent.
     */
    public static String substringAfter(String value, String startTag) {
        int index = value.indexOf(startTag);
        if (index == -1) {
            return "";
        }
        int startInd = index + startTag.length();
        String substring = "";
        try {
            substring = value.substring(startInd, value.length());
        } catch (Exception e) {
        }
        return substring;
    }

    /**
     * Each character's table index is weighted by a power of 32 counted from the right, so code 33
     * gives 33 and then 0.0.0.33. A character outside the table, including a lowercase letter,
     * gives an empty string, and an empty code gives 0.0.0.0.
     */
    public static String codeToIp(String code) {
        long result = 0;
        String part = "";
        for (int k = code.length() - 1; k >= 0; k--) {
            part = code.charAt(k) + "";
            int index = -1;
            for (int i = 0; i < BASE32_ALPHABET.length; i++) {
                if (BASE32_ALPHABET[i].equals(part)) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                return "";
            }
            long pos = 1;
            for (int i = 0; i < (code.length() - k - 1); i++) {
                pos *= BASE;
            }
            result += pos * index;
        }
        String binary = padLeft(Long.toBinaryString(result), 32);
        int part1 = Integer.parseInt(binary.substring(0, 8), 2);
        int part2 = Integer.parseInt(binary.substring(8, 16), 2);
        int part3 = Integer.parseInt(binary.substring(16, 24), 2);
        int part4 = Integer.parseInt(binary.substring(24, 32), 2);
        return part1 + "." + part2 + "." + part3 + "." + part4;
    }

    /**
     * 匹配个数
     */
    public static int countMatches(String value, String regex) {
        // Counts non-overlapping matches from left to right.
        int count = 0;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(value);
        while (m.find()) {
            count++;
        }
        return count;
    }

    /**
     * 文件名，去掉扩展名
     */
    @NonNull
    public static String removeExtension(String filename) {
        // Cuts at the last dot, so archive.tar.gz gives archive.tar and .profile gives an empty
        // string.
        if (filename == null) {
            return "";
        }
        int index = filename.lastIndexOf(".");
        if (index != -1) {
            return filename.substring(0, index);
        }
        return filename;
    }

    /**
     * 最后一个匹配之后的字符串
     */
    @NonNull
    public static String substringAfterLast(String value, String startTag) {
        // value is returned unchanged when startTag is absent. Through getFileName, /a/b.txt gives
        // b.txt and /a/ gives an empty string.
        if (value == null) {
            return "";
        }
        if (!value.contains(startTag)) {
            return value;
        }
        int start = value.lastIndexOf(startTag) + startTag.length();
        if (start <= value.length()) {
            return value.substring(start, value.length());
        }
        return value;
    }

    /**
     * 获取文件扩展名
     */
    @NonNull
    public static String getExtension(String filename) {

        // The dot is kept: archive.tar.gz gives .gz.
        if (filename == null || filename.equals("")) {
            return "";
        }
        int index = filename.lastIndexOf(".");
        if (index == -1) {
            return "";
        }
        return filename.substring(index, filename.length());
    }

    /**
     * One trailing slash is ignored, so /a/b/ gives /a and /a gives /. A name without a slash
     * gives null.
     */
    @Nullable
    public static String getParentPath(String filePath) {
        if (filePath == null || filePath.equals("") || filePath.equals("/")) {
            return null;
        }
        if (filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        int index = filePath.lastIndexOf("/");
        if (index == -1) {
            return null;
        }
        return index == 0 ? "/" : filePath.substring(0, index);
    }

    @NonNull
    public static String getFileName(String filePath) {
        return substringAfterLast(filePath, "/");
    }

    /**
     * Removes slashes, colons, *, ?, <, >, |, double quotes, newlines and tabs.
     */
    private static String removeIllegalChars(String value) {
        try{
            Pattern pattern = Pattern.compile("[/\\:*?<>|\"\n\t]");
            Matcher matcher = pattern.matcher(value);
            value = matcher.replaceAll("");
        }catch(Exception e){ }
        return value;
    }

}

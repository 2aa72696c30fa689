/*
 * Builds an intent that opens a downloaded APK in the system installer through a content URI from
 * a FileProvider.
 */
package com.pelririo.tv.baiduyundownload.commen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 安装包安装
 */
public class ApkInstaller {

    public static final String AUTHORITY = "com.pelririo.tv.baiduyundownload.fileprovider";

    /**
     * ACTION_VIEW for the APK through the manifest's FileProvider (external-files-path "download/").
     */
    public static Intent createInstallIntent(Context context, File apk) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths or the authority does not match the manifest.
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK allows starting it from
        // a non-activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}

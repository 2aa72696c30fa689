/*
 * Static helpers for the app's file work: choosing a storage or download folder, turning a Uri
 * into a path, and listing, creating, copying, sizing and deleting files, plus md5 checks.
 * findDownloadDir calls isWritable to probe each candidate folder. verifyMd5 compares against the
 * lowercase hex from getFileMd5. Many methods swallow exceptions and return null, an empty value
 * or false; copyFile is the only one declaring IOException to its caller.
 */
package com.pelririo.tv.baiduyundownload.commen;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FileUtils {

    /**
     * 获取SD卡存储路径
     */
    public static File getStorageDir(Context context, String folder) {
        // Uses the app-specific external folder when external storage is mounted or not removable,
        // otherwise the internal files folder. The result is null unless that folder exists or can
        // be created, and is a directory.
        File targetDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            try{
                targetDir = context.getExternalFilesDir(folder);
            }catch (NullPointerException e){
                return null;
            }
        } else {
            targetDir = context.getFilesDir();
        }
        if(targetDir != null && (targetDir.exists() || targetDir.mkdirs()) && targetDir.isDirectory()) {
            return targetDir;
        } else {
            return null;
        }
    }

    /**
     * Null is returned for a null Uri, for a scheme other than content or file, when there is no
     * cursor or row, or when the query throws.
     */
    @Nullable
    public static String getPathFromUri(Context context, @Nullable Uri uri) {
        String path = null;
        if (null == uri) {
            return path;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = new String[] {MediaStore.Files.FileColumns.DATA};
            Cursor cursor = null;
            try {
                // Only the DATA column is requested and only the first row is read; the finally
                // block closes the cursor on every outcome.
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (null == cursor) {
                    return path;
                }
                int index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                if (cursor.moveToFirst()) {
                    path = cursor.getString(index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * 查找网盘默认下载路径
     */
    public static String findDownloadDir(Context context, File file) {
        // Walks from file up through each parent, looking at every level for a child folder named
        // Android and trying Android/data/<package name>/下载 beneath it. The first such folder that
        // exists and passes isWritable is returned. Starting at /storage/emulated/0/Movies, the
        // Movies level finds nothing and the next level yields
        // /storage/emulated/0/Android/data/<package>/下载. Null input or no match gives null.
        if(file == null){
            return null;
        }
        do {
            // An exception while scanning one level is swallowed, and the walk moves on to the
            // parent.
            try{
                File[] files = file.listFiles();
                if(files != null){
                    for (File temp : files) {
                        if (temp.isDirectory() && temp.getName().equals("Android")) {
                            File downloadDir = new File(temp.getAbsolutePath() + "/data/" + context.getPackageName() + "/下载");
                            if(!downloadDir.exists()){
                                downloadDir.mkdirs();
                            }
                            if(downloadDir.exists() && isWritable(downloadDir)){
                                return downloadDir.getAbsolutePath();
                            }
                        }
                    }
                }
            } catch (Exception e) {}
        } while ((file = file.getParentFile()) != null);
        return null;
    }

    /**
     * 列出当前路径下可见的文件（不包含隐藏文件）
     */
    public static List<File> listVisibleFiles(File selectRoot, boolean dirOnly) {
        // With dirOnly true only directories are kept; hidden entries are always dropped. An
        // unlistable folder yields an empty list, not null.
        List<File> files = new ArrayList<>();
        File[] fs = selectRoot.listFiles();
        if (fs != null) {
            for (File f : fs) {
                if (f.isDirectory() || !dirOnly) {
                    if (!f.isHidden()) {
                        files.add(f);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Deletes only an existing regular file; directories are left alone, and a failed delete is
     * not reported.
     */
    public static void deleteFile(String path) {
        File f = new File(path);
        if (f.exists() && f.isFile()) {
            f.delete();
        }
    }

    /**
     * path must start with a separator because its first character is dropped. For example,
     * basePath /sd with path /a/b/c creates /sd/a, then /sd/a/b, then /sd/a/b/c.
     */
    public static void makeDirs(String basePath, String path) {
        File f;
        String str = path.substring(1);
        // 遍历子文件夹，依次创建
        while (str.lastIndexOf("/") > 0) {
            basePath += "/" + str.substring(0, str.indexOf("/"));
            f = new File(basePath);
            if (!f.exists()) {
                f.mkdirs();
            }
            str = str.substring(str.indexOf("/") + 1);
        }
        // 创建当前文件夹
        basePath += "/" + str;
        f = new File(basePath);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage that is mounted read-only reports false.
     */
    public static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean hasStoragePermission(Context context){
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Creates and then deletes a file named after the current time. The result is false for null,
     * when that name already exists, when creation fails, or on any exception.
     */
    public static boolean isWritable(File file){
        if(file == null){
            return false;
        }
        File tempFile = new File(file.getPath() + "/test_" + System.currentTimeMillis());
        if(!tempFile.exists()){
            try{
                tempFile.createNewFile();
                if(tempFile.exists()){
                    tempFile.delete();
                    return true;
                }
            }catch(Exception e){}
        }
        return false;
    }

    /**
     * 检验MD5值
     */
    public static boolean verifyMd5(File file, String md5) {
        // md5 must be lowercase hex to match, and a null md5 gives false.
        return FileUtils.getFileMd5(file).equals(md5);
    }

    /**
     * 获取目录总大小
     */
    public static long getDirSize(File dir) {
        // Adds up file lengths, recursing into subfolders. If a folder cannot be listed, the loop
        // throws; the exception is printed and the total gathered so far is returned.
        long size = 0;
        try {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getDirSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 递归删除文件夹
     *
     * @param fileOrDirectory 当参数fileOrDirectory是目录，且deleteSelf 为false时，保留该目录返回。
     */
    public static void deleteRecursively(File fileOrDirectory, boolean deleteSelf) {
        // Children go first so that a directory is empty when its own turn comes. A directory is
        // removed only if its listing is empty afterwards, so anything left undeleted keeps it in
        // place.
        try {
            // 先删除里边所有的文件
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i], true);
                }
            }
            // 删除自己
            if (deleteSelf) {
                // 是文件直接删除，目录则先判断下面是否还有文件或者文件夹
                if (!fileOrDirectory.isDirectory()) {
                    fileOrDirectory.delete();
                } else if (fileOrDirectory.listFiles().length == 0) {
                    fileOrDirectory.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制文件
     */
    public static void copyFile(String src, String des) throws IOException {
        /* 先读取原文件，然后把它写入到des路径里面 */
        File file1 = new File(src);
        // A missing source returns quietly without creating des. An existing des is overwritten,
        // copied in 5120-byte chunks.
        if (!file1.exists()) {
            return;
        }
        File file2 = new File(des);
        FileInputStream fi = new FileInputStream(file1);
        BufferedInputStream in = new BufferedInputStream(fi);
        FileOutputStream fo = new FileOutputStream(file2);
        BufferedOutputStream out = new BufferedOutputStream(fo);
        byte[] buffer = new byte[5120];
        // 将数据读出到buff数组，将字节数保存在i中
        int i = 0;
        try {
            // 将buff中的内容写到新文件中
            while ((i = in.read(buffer)) != -1) {
                out.write(buffer, 0, i);
            }
            out.flush();
        } finally {
            // A read or write error closes the streams too.
            in.close();
            out.close();
            fo.close();
            fi.close();
        }
    }

    /**
     * file must not be null. A file that is not a regular file, or a read failure, gives an empty
     * string.
     */
    @NonNull
    public static String getFileMd5(File file) {
        String value;
        if(file.isFile()){
            MessageDigest digest = null;
            FileInputStream in = null;
            byte buffer[] = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (in != null) in.close();
                } catch (IOException ignore) {
                }
                return "";
            }
            // Signum 1 makes the digest read as a positive number, so the hex string never has a
            // minus sign; it is zero-padded to the 32 digits of a standard md5.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            value = String.format("%032x", bigInt);
        }else{
            value = "";
        }
        return value;
    }

    /**
     * Orders files by last-modified time, older first. An object that is not a File fails the cast
     * in compare.
     */
    private static class LastModifiedComparator implements Comparator {
        // -1 , 0 , 1
        public int compareLastModified(File file1, File file2) {
            return file1.lastModified() > file2.lastModified() ? 1 : (file1.lastModified() == file2.lastModified() ? 0 : -1);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareLastModified((File) o1, (File) o2);
        }
    }

}

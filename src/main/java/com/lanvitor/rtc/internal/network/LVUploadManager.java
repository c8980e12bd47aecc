/*
 * Collects the app's log files into a zip and uploads it. startUploadLog finds the log directory,
 * lists files whose names start with linkv_, writes them into a timestamped zip in a tmp
 * subdirectory, and passes that zip to LVFileUploader.upload. The shared instance is created when
 * the class loads and reached through getInstance.
 */
package com.lanvitor.rtc.internal.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.internal.utils.LVTimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LVUploadManager {

    private static final String TAG = LVUploadManager.class.getSimpleName();
    private static final String DIR_LOG_TEMP = "tmp";

    private static LVUploadManager instance;

    static {
        instance = new LVUploadManager();
    }

    private volatile boolean isUploading;

    private LVUploadManager() {
        isUploading = false;
    }

    public static LVUploadManager getInstance() {
        return instance;
    }

    /**
     * 上传日志.
     *
     * @param context,context
     * @param params,参数
     * @return Pair<Integer, String>
     * first：0表示成功，非0表示错误码
     * second：上传的日志文件地址
     */
    public Pair<Integer, String> startUploadLog(Context context, Map<String, String> params) {
        Logging.d(TAG, "startUploadLog: method called.");

        // Returns -1 when the log directory is missing, -2 when no matching file exists and -3
        // when tmp cannot be created; other codes come from LVFileUploader.
        File logDir = LVFileUtils.getLogFileDir(context);
        if (logDir == null || !logDir.exists()) {
            Logging.e(TAG, "startUploadLog: log dir does not exist.");
            return new Pair<>(-1, null);
        }

        File[] logFiles = getLogFiles(logDir.getPath(), (dir, name) -> name.startsWith("linkv_"));
        if (logFiles == null || logFiles.length == 0) {
            Logging.e(TAG, "startUploadLog: log file does not exist.");
            return new Pair<>(-2, null);
        }

        // -11 stands when zipping or uploading throws before a result is given.
        Pair<Integer, String> result = new Pair<>(-11, null);
        try {
            // The zip name also starts with linkv_, but the file lives in the tmp subdirectory, so
            // later listings of the log directory itself do not pick it up.
            String targetZip = "linkv_" + LVTimeUtils.getDayTime() + "_" + LVTimeUtils.getTime() + ".zip";
            File targetZipDir = new File(addSlash(logDir.getPath()) + DIR_LOG_TEMP);
            if (!targetZipDir.exists()) {
                boolean ret = targetZipDir.mkdirs();
                if (!ret) {
                    Logging.e(TAG, "startUploadLog: create dir failed, dir: " + targetZipDir.getAbsolutePath());
                    return new Pair<>(-3, null);
                }
            }

            File zipFile = new File(addSlash(targetZipDir.getAbsolutePath()) + targetZip);
            if (!zipFile.exists()) {
                zipFile.createNewFile();
            }
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            // Each log file is copied into its own entry, named by the file name alone, through a
            // 1 MB buffer.
            byte[] buffer = new byte[1024 * 1024];
            for (File file : logFiles) {
                ZipEntry zipEntry = new ZipEntry(file.getName());
                FileInputStream inputStream = new FileInputStream(file);
                zos.putNextEntry(zipEntry);
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                inputStream.close();
                zos.closeEntry();
            }
            zos.finish();
            zos.close();
            Logging.d(TAG, "startUploadLog: create zip file success, path: " + zipFile.getAbsolutePath());
            // A JSONException thrown from upload lands in the catch below, leaving result at -11.
            result = LVFileUploader.upload(LVJNIBridge.getLogUploadUrl(), "", zipFile, params);
            Logging.d(TAG, "startUploadLog: upload zip file result: " + result);

            // Only a successful upload clears tmp. Every file in it is deleted, including zips
            // left by earlier failed uploads, and then the directory, which File.delete removes
            // only once it is empty.
            if (0 == result.first) {
                File[] zipFiles = targetZipDir.listFiles();
                for (File file : zipFiles) {
                    file.delete();
                }

                targetZipDir.delete();
            }
        } catch (Exception e) {
            Logging.e(TAG, "startUploadLog: ", e);
        }

        return result;
    }

    /**
     * 根据日志文件前缀获取到指定目录下的日志文件.
     *
     * @param dumpFilePath 保存日志文件的目录
     * @param filter       文件过滤器
     * @return 符合过滤器指定的前缀的文件列表
     */
    public static File[] getLogFiles(String dumpFilePath, FilenameFilter filter) {

        // Returns null, never an empty array, when the directory is missing or no name passes the
        // filter.
        File dir = new File(dumpFilePath);
        if (!dir.exists()) {
            return null;
        }
        String[] fnames = dir.list(filter);
        if (fnames == null || fnames.length == 0) {
            return null;
        }

        // Sorts names in descending order, so linkv_b comes before linkv_a.
        Arrays.sort(fnames, (str1, str2) -> str2.compareTo(str1));

        File[] fs = new File[fnames.length];
        for (int index = 0; index < fnames.length; index++) {
            fs[index] = new File(addSlash(dumpFilePath) + fnames[index]);
        }
        return fs;
    }

    /**
     * 给文件目录加上目录分隔符
     *
     * @param path 文件目录
     * @return 给 filePath 加上分隔符号之后的结果
     */
    public static String addSlash(String path) {
        // A null or empty path becomes the bare separator; "logs" becomes "logs/" on Android, and
        // "logs/" is returned unchanged.
        if (TextUtils.isEmpty(path)) {
            return File.separator;
        }
        if (path.charAt(path.length() - 1) != File.separatorChar) {
            return path + File.separatorChar;
        }
        return path;
    }
}

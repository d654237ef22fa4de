/*
 * Native module, registered as UnZipAndroid1, that drives archive browsing and extraction from
 * JavaScript and lists folders for choosing a destination. Callers set state step by step (archive
 * path, extraction directory, optional password), and later calls read those fields:
 * getZipContent, unZipPartFile and unZipAllFile each ask UnZipFactory for a handler by the stored
 * archive path and pass the stored values on. Folder browsing uses virtual paths that carry a
 * volume label (内部存储 internal, 外部存储 external, under a 手机存储 root). getDirs maps those paths to real
 * volume paths found through StorageManager by reflection, and remembers the selection for
 * getSelectDirPath.
 */
package com.soldeTec;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.dradenor.rndownloadermp.R;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UnZipManager extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "UnZipAndroid1";
    /**
     * Default cache folder, relative to the external storage root, deleted by clearTemp(null).
     */
    private static final String TEMP_DIR = "phonepan/temp/unzip";
    private static final String TAG = "UnZipManager";

    private ReactApplicationContext reactContext;

    /**
     * Must be set before getZipContent, unZipPartFile or unZipAllFile, because the factory calls
     * endsWith on it.
     */
    private String zipFilePath = null;
    /**
     * Absolute extraction directory built by setUnZipDirPath; createDir strips volume labels from
     * it.
     */
    private String unZipDirPath = null;
    /**
     * Passed to the handler as-is; null until setPassword is called.
     */
    private String password = null;
    /**
     * Last virtual path given to getDirs. getSelectDirPath reads it and sometimes rewrites it, so
     * getDirs must have run first.
     */
    private String selectDirPath = null;
    /**
     * Volume label of the current selection, recomputed on every getDirs call.
     */
    private String nowPhoneCard = "内部存储";

    public UnZipManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void getLocalRootStoreDir(Callback callback) {
        callback.invoke(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * 创建文件夹
     *
     * @param relativePath
     * @param callback
     * @param errorCallback
     */
    @ReactMethod
    public void createDir(String relativePath,
                          Callback callback, Callback errorCallback) {
        // Labels are removed from the stored extraction directory here, while the folder created
        // below is built from relativePath alone.
        try {
            if (unZipDirPath != null) {
                unZipDirPath = unZipDirPath.replace("手机存储", "");
                unZipDirPath = unZipDirPath.replace("内部存储", "");
                unZipDirPath = unZipDirPath.replace("外部存储", "");
            }
            // relativePath is appended with no separator, so it should begin with "/"; for example
            // "/Download/new" becomes <root>/Download/new.
            File file = new File(Environment.getExternalStorageDirectory() + relativePath);
            // An existing directory is reported through errorCallback rather than treated as
            // success.
            if (file.exists() && file.isDirectory()) {
                errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_folder_existing));
            } else {
                // mkdir creates only the last segment, so it returns false when the parent folder
                // is missing.
                boolean mkdir = file.mkdir();
                if (mkdir) {
                    callback.invoke();
                } else {
                    errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_folder_create_final));
                }
            }
        } catch (Exception e) {
            // Any thrown exception gets the same creation-failed message as a false mkdir.
            errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_folder_create_final));
        }

    }

    /**
     * 清空缓存
     */
    @ReactMethod
    public void clearTemp(String path) {
        if (path == null) {
            Utils.delFolder(Environment.getExternalStorageDirectory().getPath() + "/" + TEMP_DIR);
        } else {
            Utils.delFolder(Environment.getExternalStorageDirectory().getPath() + "/" + path);
        }
    }

    /**
     * 第一步设置压缩文件路径
     *
     * @param zipFilePath 压缩文件路径
     */
    @ReactMethod
    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    /**
     * 获取压缩文件路径
     *
     * @param callback 第一个参数就是压缩文件路径
     */
    @ReactMethod
    public void getZipFilePath(Callback callback) {
        callback.invoke(zipFilePath);
    }

    /**
     * 第二步设置解压目录
     *
     * @param unZipDirPath 解压目录
     */
    @ReactMethod
    public void setUnZipDirPath(String unZipDirPath) {
        // Normalises to an absolute path under the external storage root: "Download" and
        // "/Download" both become <root>/Download, and null or empty becomes the root itself.
        if (unZipDirPath == null || unZipDirPath.equals("")) {
            this.unZipDirPath = "" + Environment.getExternalStorageDirectory();
        } else if (unZipDirPath.substring(0, 1).equals("/")) {
            this.unZipDirPath = Environment.getExternalStorageDirectory() + unZipDirPath;
        } else {
            this.unZipDirPath = Environment.getExternalStorageDirectory() + "/" + unZipDirPath;
        }

    }

    /**
     * 获取解压目录
     *
     * @param callback 第一个参数就是解压目录
     */
    @ReactMethod
    public void getUnZipDirPath(Callback callback) {
        callback.invoke(unZipDirPath);
    }


    /**
     * 获取一般压缩文件内容
     *
     * @param callback      第一个参数可能为null，第二个参数可能包含一个压缩文件对象的json字符串
     * @param errorCallback 第一张参数可能为失败原因
     */
    @ReactMethod
    public void getZipContent(Callback callback, Callback errorCallback) {
        // The handler is chosen from zipFilePath on every call, so a later setZipFilePath can
        // switch the archive type.
        BaseUnZipModule unZipBean = UnZipFactory.getUnZipBean(zipFilePath, reactContext);
        if (unZipBean != null) {
            unZipBean.getZipContent(callback, errorCallback,zipFilePath);
        } else {
            errorCallback.invoke("cantunzip");
        }
    }

    /**
     * getVolumePaths is looked up by reflection and its first entry is taken as the primary
     * volume. Any failure, including an empty array, yields null.
     */
    public String getPrimaryStoragePath() {
        try {
            StorageManager storageManager = (StorageManager) this.reactContext.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePaths.invoke(storageManager);
            return paths[0];
        } catch (Exception e) {
            return null;
        }
    }

    public String getSecondaryStoragePath() {
        try {
            StorageManager storageManager = (StorageManager) this.reactContext.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePaths.invoke(storageManager);
            // A second volume path, when present, is treated as the removable card; otherwise
            // null.
            if (paths.length > 1) {
                return paths[1];
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls StorageManager.getVolumeState by reflection for one volume path. getDirs compares the
     * result with Environment.MEDIA_MOUNTED, and any failure is logged and returns null.
     */
    public String getStorageState(String sdCardPath) {
        try {
            StorageManager storageManager = (StorageManager) this.reactContext.getSystemService(Context.STORAGE_SERVICE);
            String state = (String) StorageManager.class.getMethod("getVolumeState", String.class).invoke(storageManager, sdCardPath);
            Log.d(TAG, "getStorageState: " + state);
            return state;
        } catch (Exception e) {
            Log.e(TAG, "getStorageState: ", e);
            return null;
        }
    }

    /**
     * Lists the child folders of a virtual path as a JSON array of FileInfo for the folder picker,
     * and stores the path as the current selection.
     */
    @ReactMethod
    public void getDirs(String dirPath, Callback callback) {
        List<FileInfo> nowList = new ArrayList<FileInfo>();
        // null falls back to a fixed default folder, while an empty string lists the volumes
        // themselves below.
        if (dirPath == null) {
            this.selectDirPath = "/howxia/download";
        } else {
            this.selectDirPath = dirPath;
        }
        // For the empty path this resets the label to internal storage.
        this.nowPhoneCard = nowPhoneCardBelong(selectDirPath);
        // The root view always offers internal storage, and adds external storage only when the
        // second volume reports mounted.
        if ("".equals(dirPath)) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFileName("内部存储");
            fileInfo.setIsDir(true);
            fileInfo.setPath("/内部存储");
            nowList.add(fileInfo);
            String sdCardPath = getSecondaryStoragePath();
            String sdCardState = getStorageState(sdCardPath);
            if (sdCardState != null && sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                FileInfo sdCardInfo = new FileInfo();
                sdCardInfo.setFileName("外部存储");
                sdCardInfo.setIsDir(true);
                sdCardInfo.setPath("/外部存储");
                nowList.add(sdCardInfo);
            }
            callback.invoke(JSONArray.toJSONString(nowList));
            return;
        }

        // Example: selection "/外部存储/Movies" with the second volume at /storage/sd gives
        // /storage/sd//外部存储/Movies. Removing the label leaves /storage/sd///Movies, which File
        // normalises to /storage/sd/Movies.
        String path = getNowPhoneCardPath(nowPhoneCard) + File.separator + selectDirPath.trim();
        path = path.trim();

        // Each replacement collapses only the first whitespace character next to a slash.
        path = path.replaceFirst("/\\s/", "/");
        path = path.replaceFirst("\\s/", "/");
        path = path.replaceFirst("/\\s", "/");

        path = path.replace("手机存储", "");
        path = path.replace(nowPhoneCard, "");

        File file = new File(path);

        // A path that is not a directory, or that cannot be listed, yields an empty array.
        if (file.isDirectory()) {
            File[] fs = file.listFiles();
            for (int i = 0; fs != null && i < fs.length; i++) {
                // Only visible folders are offered; files never appear in the result.
                if (fs[i].isDirectory() && !fs[i].isHidden()) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFileName(fs[i].getName());
                    fileInfo.setIsDir(true);
                    fileInfo.setPath(selectDirPath + "/" + fs[i].getName());
                    // A label is prepended when the selection lacks one, so every returned path
                    // names its volume for the next getDirs call. For the default
                    // "/howxia/download", a child x becomes "内部存储/howxia/download/x", with no
                    // leading slash.
                    if (!selectDirPath.contains(nowPhoneCard)) {
                        fileInfo.setPath(nowPhoneCard + selectDirPath + "/" + fs[i].getName());
                    }
                    nowList.add(fileInfo);
                }
            }
        }
        //排序
        Collections.sort(nowList, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo o1, FileInfo o2) {
                // Plain String.compareTo orders by UTF-16 code unit and is case-sensitive, so "Z"
                // sorts before "a".
                return o1.getFileName().compareTo(o2.getFileName());
            }
        });
        callback.invoke(JSONArray.toJSONString(nowList));
    }

    /**
     * Any label other than external maps to the primary volume.
     */
    private String getNowPhoneCardPath(String nowPhoneCard) {
        String realPath;
        if (nowPhoneCard.equals("外部存储")) {
            realPath = getSecondaryStoragePath();
        } else {
            realPath = getPrimaryStoragePath();
        }
        return realPath;
    }

    /**
     * Sets the field as well as returning the label, and the label may appear anywhere in the
     * path.
     */
    private String nowPhoneCardBelong(String dirPath) {
        if (dirPath.contains("外部存储")) {
            this.nowPhoneCard = "外部存储";
            return "外部存储";
        }
        nowPhoneCard = "内部存储";
        return "内部存储";
    }

    /**
     * Converts the stored selection to a display path under "/手机存储". A bare volume root, with or
     * without that prefix, collapses to "/手机存储" and also rewrites selectDirPath. A prefixed path
     * passes through unchanged, and anything else gets the prefix added without changing the
     * field.
     */
    @ReactMethod
    public void getSelectDirPath(Callback callback) {
        if (selectDirPath.equals("/手机存储/内部存储") || selectDirPath.equals("/手机存储/外部存储")) {
            selectDirPath = "/手机存储";
            callback.invoke(selectDirPath);
        } else if (selectDirPath.contains("/手机存储")) {
            callback.invoke(selectDirPath);
        } else if (selectDirPath.equals("/内部存储") || selectDirPath.equals("/外部存储")) {
            selectDirPath = "/手机存储";
            callback.invoke(selectDirPath);
        } else {
            callback.invoke("/手机存储" + selectDirPath);
        }
    }


    /**
     * 设置密码
     *
     * @param password 密码
     */
    @ReactMethod
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 获取密码
     *
     * @param callback 第一个参数就是压缩包密码
     */
    @ReactMethod
    public void getPassword(Callback callback) {
        callback.invoke(password);
    }

    /**
     * 判断是否加密
     *
     * @param callback 第一个参数为是否加密，可能是true，也可能是false；第二个参数可能是错误信息
     */
    @ReactMethod
    public void isEncrypted(String filePath, Callback callback) {
        // Unlike the other archive calls, this takes the path as an argument and leaves
        // zipFilePath untouched.
        BaseUnZipModule unZipBean = UnZipFactory.getUnZipBean(filePath, reactContext);
        if (unZipBean != null) {
            unZipBean.isEncrypted(filePath, callback);
        } else {
            // The same callback receives "cantunzip" instead of a boolean, so JavaScript must tell
            // the two apart.
            callback.invoke("cantunzip");
        }
    }

    /**
     * 压缩文件内容中的文件部分解压
     * @param readableArray
     * @param callback
     * @param errorCallback
     */
    @ReactMethod
    public void unZipPartFile(ReadableArray readableArray,
                              Callback callback,Callback errorCallback) {
        // Uses the stored password and extraction directory; readableArray names the entries to
        // extract and is passed through unchanged.
        BaseUnZipModule unZipBean = UnZipFactory.getUnZipBean(zipFilePath,reactContext);
        if (unZipBean != null) {
            unZipBean.unZipPartFile(password,unZipDirPath,zipFilePath, readableArray, callback, errorCallback);
        } else {
            errorCallback.invoke("cantunzip");
        }
    }

    /**
     * 压缩文件全部解压
     */
    @ReactMethod
    public void unZipAllFile(Callback callback, Callback errorCallback) {
        BaseUnZipModule unZipBean = UnZipFactory.getUnZipBean(zipFilePath, reactContext);
        if (unZipBean != null) {
            unZipBean.unZipAllFile(callback, errorCallback, zipFilePath, unZipDirPath, password);
        } else {
            errorCallback.invoke("cantunzip");
        }
    }


    /**
     * 判断rar文件中是否有视频
     *
     * @param callback 第一个参数是true的时候代表有视频
     */
    @ReactMethod
    public void isVideo(String rarFilePath, Callback callback) {
        // Always opens the file as RAR with the unrar Archive, whatever its extension.
        File rarFile = new File(rarFilePath);
        // try-with-resources closes the archive on every exit, including the early true.
        try (Archive archive = new Archive(rarFile, null, false)) {
            List<FileHeader> fileHeaders = archive.getFileHeaders();
            for (FileHeader fileHeader : fileHeaders) {
                if (isSupportedVideoFormat(fileHeader)){
                    callback.invoke(true);
                    return;
                }
            }
            callback.invoke(false);
        } catch (RarException | IOException e) {
            // A read failure reports false, so an unreadable archive looks the same as one with no
            // video.
            callback.invoke(false);
        }
    }


    /**
     * 是否是支持的视频格式
     *
     * @param fileHeader
     * @return
     */
    private boolean isSupportedVideoFormat(FileHeader fileHeader) {
        String[] formatArr = {"mp4", "rmvb", "avi", "mkv", "flv", "mpeg", "mpg", "3gp", "mov", "wmv", "ts"};
        // Unicode headers use the wide name. Matching below is an exact equals against the
        // lowercase list, with no case folding here.
        String extension = Utils.getExtensionName(fileHeader.isUnicode() ? fileHeader.getFileNameW() : fileHeader.getFileNameString());
        for (String format : formatArr) {
            if (extension.equals(format)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

}

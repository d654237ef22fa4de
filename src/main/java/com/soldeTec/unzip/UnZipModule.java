/*
 * React Native bridge module that uses zip4j to list a zip's entries, report whether it is
 * encrypted and extract some or all of it. Results and failures go back through the caller's
 * callbacks, mostly with message strings from the app's resources. Entry names are read as GBK.
 * Before any entry is written, its path is checked to resolve inside the extraction directory. One
 * shared instance is built by getInstance, and it keeps the React context used for resources and
 * Toasts.
 */
package com.soldeTec.unzip;

import android.os.Environment;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.dradenor.rndownloadermp.R;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.soldeTec.BaseUnZipModule;
import com.soldeTec.FileInfo;
import com.soldeTec.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class UnZipModule extends BaseUnZipModule {

    /**
     * Archive path that isEncrypted falls back to when its own path argument is empty.
     */
    private String zipFilePath = null;
    private String password = null;
    /**
     * Appended to external storage, then the archive's name, when unZipAllFile gets an empty
     * destination.
     */
    private static final String DEFAULT_UNZIP_DIR = "/phonepan/download/";
    /**
     * Codes sent to the error callback as its second argument by getZipContent.
     */
    private static final int ERROR_PATH = 2;
    private static final int ERROR_DAMAGE = 3;

    private static UnZipModule unZipModule;
    private ReactApplicationContext reactContext;

    private UnZipModule() {
    }

    @Override
    public void getZipContent(Callback successCallback, Callback errorCallback, String path) {
        List<FileInfo> list = new ArrayList<>();
        if (path != null && !path.equals("")) {
            try {
                ZipFile zipFile = new ZipFile(path);
                // Entry names are decoded as GBK, so names stored in that charset come out
                // readable.
                zipFile.setFileNameCharset("GBK");

                if (!zipFile.isValidZipFile()) {
                    errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_file_damage), ERROR_DAMAGE);
                    return;
                }
                @SuppressWarnings("unchecked")
                List<FileHeader> fileHeadersList = zipFile.getFileHeaders();
                for (FileHeader info : fileHeadersList) {
                    FileInfo zipFileInfo = new FileInfo();
                    zipFileInfo.setSelected(false);
                    zipFileInfo.setIsDir(info.isDirectory());
                    // Entries whose resulting file name is empty are left out of the list.
                    zipFileInfo.setPath(Utils.setZipFileInfoPath(zipFileInfo, info));
                    if ("".equals(zipFileInfo.getFileName()))
                        continue;
                    list.add(zipFileInfo);
                }
            } catch (ZipException ex) {
                errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_file_damage), ERROR_DAMAGE);
                return;
            }
            // The entries go back to JavaScript as a single JSON array string built by fastjson.
            successCallback.invoke(JSONArray.toJSONString(list));
        } else {
            errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_path_error), ERROR_PATH);
        }
    }

    @Override
    public void isEncrypted(String path, Callback callback) {
        ZipFile zipFile;
        try {
            if (path != null && !path.equals("")) {
                zipFile = new ZipFile(path);
            } else {
                zipFile = new ZipFile(zipFilePath);
            }
            callback.invoke(zipFile.isEncrypted());
        } catch (Exception ex) {
            // An archive that can't be read, or no archive at all, is not encrypted; the second
            // argument tells why.
            callback.invoke(false, reactContext.getResources().getString(R.string.unzip_zip_file_damage));
        }
    }

    @Override
    public void unZipPartFile(String zipPassword, String destPath, String zipPath, final ReadableArray fileNames, Callback successCallback, Callback errorCallback) {
        if (zipPath != null && !zipPath.equals("")) {
            if (fileNames == null || fileNames.size() < 1) {
                errorCallback.invoke("不支持的解压格式");
                return;
            }
        } else {
            errorCallback.invoke("不支持的解压格式");
            return;
        }
        ZipFile zipFile;
        // Storage labels are cut out of the display path to get a filesystem path, e.g.
        // "内部存储/Download/x" becomes "/Download/x".
        String extractPath = destPath.replace("手机存储", "").replace("内部存储", "").replace("外部存储", "");
        try {
            zipFile = new ZipFile(zipPath);
            zipFile.setFileNameCharset("GBK");
            if (zipFile.isEncrypted()) {
                if (zipPassword != null && !zipPassword.equals("")) {
                    zipFile.setPassword(zipPassword);
                } else {
                    // Encrypted with no password: a Toast is shown and the error callback is told.
                    Toast.makeText(reactContext, R.string.unzip_zip_file_encrypted, Toast.LENGTH_SHORT).show();
                    errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_file_encrypted));
                    return;
                }
            }
            // Entry names are collected once here so each folder request can scan them without
            // asking zip4j again.
            Utils.createDir(new File(extractPath));
            List<String> fileHeaderList = new ArrayList<>();
            @SuppressWarnings("unchecked")
            List<FileHeader> list = zipFile.getFileHeaders();
            for (FileHeader fileHeader : list) {
                fileHeaderList.add(fileHeader.getFileName());
            }

            for (int i = 0; i < fileNames.size(); i++) {
                // A name with an extension is taken as one file; any other name is taken as a
                // folder or a file without extension.
                String extension = Utils.getExtensionName(fileNames.getString(i));
                if (extension != null && !extension.equals("")) {
                    // The entry must resolve inside extractPath; otherwise nothing more is
                    // extracted and the error callback is told.
                    if (!isWithinDir(extractPath, fileNames.getString(i))) {
                        errorCallback.invoke("解压失败，文件可能已损坏");
                        return;
                    }
                    zipFile.extractFile(fileNames.getString(i), extractPath); // 文件 url 解压
                } else {
                    // A file with no extension, or a folder with everything below it.
                    String dirName = fileNames.getString(i).endsWith("/") ? fileNames.getString(i) : fileNames.getString(i) + "/";
                    for (String fileName : fileHeaderList) {
                        // 文件夹 url 解压
                        if (fileName.equals(fileNames.getString(i)) || !fileName.equals(dirName) && fileName.startsWith(dirName)) {
                            if (!isWithinDir(extractPath, fileName)) {
                                errorCallback.invoke("解压失败，文件可能已损坏");
                                return;
                            }
                            zipFile.extractFile(fileName, extractPath);
                        }
                    }
                }
            }
        } catch (ZipException ex) {
            // A wrong password is told apart from other zip4j failures only by the text of the
            // exception message.
            if (ex.getMessage().contains("Wrong Password?")) {
                errorCallback.invoke("解压失败，密码错误");
            } else {
                errorCallback.invoke("解压失败，文件可能已损坏");
            }
            return;
        }

        successCallback.invoke("解压成功:" + destPath);
    }

    @Override
    public void unZipAllFile(Callback successCallback, Callback errorCallback, String src, String dest, String pwd) {
        ZipFile zipFile;
        if (src == null || src.equals("")) {
            errorCallback.invoke("解压文件不存在");
            return;
        }
        String extractPath = dest.replace("手机存储", "").replace("内部存储", "").replace("外部存储", "");
        try {
            zipFile = new ZipFile(src);
            zipFile.setFileNameCharset("GBK");
            if (zipFile.isEncrypted()) {
                if (pwd != null && !pwd.equals("")) {
                    zipFile.setPassword(pwd);
                } else {
                    Toast.makeText(reactContext, R.string.unzip_zip_file_encrypted, Toast.LENGTH_SHORT).show();
                }
            }
            // With an empty destination, files go to external storage under the default folder
            // plus the archive's name.
            if (extractPath == null || extractPath.equals("")) {
                extractPath = Environment.getExternalStorageDirectory() + DEFAULT_UNZIP_DIR + Utils.getFileName(src);
            }
            @SuppressWarnings("unchecked")
            List<FileHeader> allHeaders = zipFile.getFileHeaders();
            // Every entry is checked before anything is extracted, so one entry that escapes
            // extractPath stops the call before any file is written.
            for (FileHeader fileHeader : allHeaders) {
                if (!isWithinDir(extractPath, fileHeader.getFileName())) {
                    errorCallback.invoke("解压失败，解压文件已损坏");
                    return;
                }
            }
            Utils.createDir(new File(extractPath));
            zipFile.extractAll(extractPath);
        } catch (ZipException ex) {
            if (ex.getMessage().contains("Wrong Password?")) {
                errorCallback.invoke("解压失败，密码错误");
            } else {
                errorCallback.invoke("解压失败，解压文件已损坏");
            }
            return;
        }
        successCallback.invoke("解压成功：" + dest);
    }

    /**
     * Resolves both paths to canonical form, so ".." parts and symbolic links are followed; with
     * dir "/sdcard/out", the entry "../x" becomes "/sdcard/x" and is rejected. A separator is
     * added to the base so "/sdcard/outer" is not counted as inside "/sdcard/out". If resolution
     * throws IOException, the entry counts as outside.
     */
    private static boolean isWithinDir(String dir, String entryName) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, entryName).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return target.equals(base) || target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The first call builds the instance and stores its context; later calls return that same
     * instance and ignore their argument.
     */
    public static BaseUnZipModule getInstance(ReactApplicationContext reactContext) {
        if (null != unZipModule) {
            return unZipModule;
        }
        unZipModule = new UnZipModule();
        unZipModule.reactContext = reactContext;
        return unZipModule;
    }
}

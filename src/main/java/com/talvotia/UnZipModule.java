/*
 * Exposes zip handling to React Native JavaScript through state that one call sets and a later
 * call uses. The caller stores the archive path, target folder and password through the setters.
 * It then lists entries with getZipContent or extracts some or all of them with the unzip methods.
 * Entry names are decoded as GBK, lists return as fastjson JSON arrays, and errors pass a message
 * and, for some cases, a numeric code. Paths from JavaScript are mostly relative to the external
 * storage root, where a few helpers create, list or delete folders.
 */
package com.talvotia;

import android.os.Environment;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.dradenor.rndownloadermp.R;
import com.soldeTec.FileInfo;
import com.soldeTec.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;

public class UnZipModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "UnZipAndroid";
    private ReactApplicationContext reactContext = null;

    private String zipFilePath = null;
    private String unZipDirPath = null;
    private String password = null;
    private String selectDirPath = null;

    /**
     * Passed as the second error callback argument so the caller can tell a missing password (1),
     * a missing archive path (2) and a damaged archive (3) apart.
     */
    private static final int ERROR_NEED_PASS = 1;
    private static final int ERROR_PATH = 2;
    private static final int ERROR_DAMAGE = 3;

    //存放解压的文件
    private static final String TEMP_DIR = "phonepan/temp/unzip";


    public UnZipModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * 获得手机根目录地址
     * @param successCallback
     */
    @ReactMethod
    public void getLocalRootStoreDir(Callback successCallback){
        File sdcardDir = Environment.getExternalStorageDirectory();
        successCallback.invoke(sdcardDir.getPath());
    }

    /**
     * 创建文件夹
     * @param dirPath
     * @param successCallback
     * @param errorCallback
     */
    @ReactMethod
    public void createDir(String dirPath, Callback successCallback, Callback errorCallback){
        try {
            // dirPath is appended to the storage root with no separator, so it is expected to
            // start with /. mkdir creates only the last level, so a missing parent, or a plain
            // file already at that path, goes to the failure callback.
            File file=new File(Environment.getExternalStorageDirectory() + dirPath);
            if (file.exists() && file.isDirectory()){
                errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_folder_existing));
            }else if (file.mkdir()){
                successCallback.invoke();
            }else {
                errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_folder_create_final));
            }
        }catch (Exception e){
            errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_folder_create_final));
        }
    }

    /**
     * 清除缓存
     * @param tempCacheDir
     */
    @ReactMethod
    public void clearTemp(String tempCacheDir){
        // null clears the default temp folder under the storage root; any other value is taken as
        // a path relative to that root.
        if (tempCacheDir == null) {
            Utils.delFolder(Environment.getExternalStorageDirectory().getPath() + "/" + TEMP_DIR);
        }
        else {
            Utils.delFolder(Environment.getExternalStorageDirectory().getPath() + "/" + tempCacheDir);
        }
    }

    /**
     * 设置压缩文件路径
     * @param zipFilePath
     */
    @ReactMethod
    public void setZipFilePath(String zipFilePath){
        this.zipFilePath = zipFilePath;
    }

    /**
     * 获得压缩文件路径
     * @param successCallback
     */
    @ReactMethod
    public void getZipFilePath(Callback successCallback){
        successCallback.invoke(zipFilePath);
    }

    /**
     * 设置解压文件夹路径
     * @param unZipDirPath
     */
    @ReactMethod
    public void setUnZipDirPath(String unZipDirPath){
        // The result is always rooted at external storage, with a slash added when missing: out
        // and /out both give <root>/out. null or empty gives the root itself.
        if (unZipDirPath == null || unZipDirPath.equals("")){
            this.unZipDirPath = Environment.getExternalStorageDirectory() + "";
        }else {
            if (unZipDirPath.substring(0, 1).equals("/"))
                this.unZipDirPath = Environment.getExternalStorageDirectory() + unZipDirPath;
            else
                this.unZipDirPath = Environment.getExternalStorageDirectory() + "/" + unZipDirPath;
        }
    }

    /**
     * 得到解压文件夹路径
     * @param successCallback
     */
    @ReactMethod
    public void getUnZipDirPath(Callback successCallback){
        successCallback.invoke(unZipDirPath);
    }

    /**
     * 得到压缩文件列表
     * @param successCallback
     * @param errorCallback
     */
    @ReactMethod
    public void getZipContent(Callback successCallback, Callback errorCallback){
        List<FileInfo> fileDatas = new ArrayList<>();

        if (zipFilePath == null || zipFilePath.equals("")){
            errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_path_error), ERROR_PATH);
            return;
        }
        try {
            // The archive is reopened from the stored path on every call, so a new setZipFilePath
            // takes effect at once.
            ZipFile zipFile = new ZipFile(zipFilePath);
            zipFile.setFileNameCharset("GBK");
            // This check runs before the headers are read; a failure here, or any ZipException
            // below, reports code 3.
            if (!zipFile.isValidZipFile()){
                errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_file_damage), ERROR_DAMAGE);
                return;
            }
            List<FileHeader> fileHeaderList = zipFile.getFileHeaders();

            for (int i=0; i<fileHeaderList.size(); i++){
                FileHeader fileHeader = fileHeaderList.get(i);
                FileInfo data = new FileInfo();
                data.setSelected(false);
                data.setIsDir(fileHeader.isDirectory());
                // Folder entries end in /, which split drops, so a/b/ gives name b and path a/. A
                // top-level folder gets no path.
                if (fileHeader.isDirectory()){
                    String[] folders =  fileHeader.getFileName().split("/");
                    data.setFileName(folders[folders.length - 1]);
                    if (folders.length > 1){
                        String dirPath = "";
                        if (folders.length - 2 >= 0) {
                            for (int j = 0; j <= folders.length - 2; j++)
                                dirPath = dirPath + folders[j] + "/";
                            data.setPath(dirPath);
                        }
                    }
                }else {
                    // The name goes through Utils.getFileNameNoEx and is split on /. The last
                    // segment becomes the name, and earlier segments are joined back into the
                    // parent path with a trailing /.
                    String[] fileNames = Utils.getFileNameNoEx(fileHeader.getFileName()).split("/");
                    data.setFileName(fileNames[fileNames.length - 1]);
                    data.setExtension(Utils.getExtensionName(fileHeader.getFileName()));
                    // dosToJavaTme gives milliseconds, so dividing by 1000 hands seconds, as a
                    // string, to Utils.formatTimeToString.
                    data.setUpdateTime(Utils.formatTimeToString(String.valueOf(Zip4jUtil.dosToJavaTme(fileHeader.getLastModFileTime()) / 1000), "yyyy/MM/dd"));
                    data.setSize(fileHeader.getUncompressedSize());
                    if (fileNames.length > 1){
                        String dirPath = "";
                        if (fileNames.length - 2 >= 0) {
                            for (int j = 0; j <= fileNames.length - 2; j++)
                                dirPath = dirPath + fileNames[j] + "/";
                            data.setPath(dirPath);
                        }
                    }
                }
                fileDatas.add(data);
            }

        }catch (ZipException e){
            errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_file_damage), ERROR_DAMAGE);
            return;
        }
        // Entries keep archive order and all start unselected.
        successCallback.invoke(JSONArray.toJSONString(fileDatas));
    }


    /**
     * 选择压缩文件夹
     * @param dirPath
     * @param successCallback
     */
    @ReactMethod
    public void getDirs(String dirPath, Callback successCallback){
        List<FileInfo> fileDatas = new ArrayList<>();
        // null falls back to /howxia/download; the chosen value is kept for getSelectDirPath.
        if (dirPath == null){
            this.selectDirPath = "/howxia/download";
        }else this.selectDirPath = dirPath;
        String path = (Environment.getExternalStorageDirectory() + File.separator + selectDirPath.trim()).trim();
        // Each replaceFirst removes one whitespace character next to a slash, once per pattern, so
        // a stored value of dl/ sub becomes <root>/dl/sub.
        path = path.replaceFirst("/\\s/", "/");
        path = path.replaceFirst("\\s/","/");
        path = path.replaceFirst("/\\s","/");
        File file = new File(path);
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            // Only visible folders are listed. listFiles gives null for an unreadable folder,
            // which yields an empty list.
            for (int i = 0; listFiles != null && i < listFiles.length; i++) {
                if (listFiles[i].isDirectory() && !listFiles[i].isHidden()) {
                    FileInfo fileData = new FileInfo();
                    fileData.setFileName(listFiles[i].getName());
                    fileData.setIsDir(true);
                    // The path stays relative to the storage root and uses the raw selected value,
                    // not the cleaned one.
                    fileData.setPath(selectDirPath + "/" + listFiles[i].getName());
                    fileDatas.add(fileData);
                }
            }
        }
        Collections.sort(fileDatas, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo o1, FileInfo o2) {
                // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                // ones.
                return o1.getFileName().compareTo(o2.getFileName());
            }
        });
        successCallback.invoke(JSONArray.toJSONString(fileDatas));
    }

    /**
     * 得到压缩文件夹地址
     * @param successCallback
     */
    @ReactMethod
    public void getSelectDirPath(Callback successCallback){
        successCallback.invoke(selectDirPath);
    }

    /**
     * 设置密码
     * @param password
     */
    @ReactMethod
    public void setPassword(String password){
        this.password = password;
    }

    /**
     * 获得密码
     * @param successCallback
     */
    @ReactMethod
    public void getPassword(Callback successCallback){
        successCallback.invoke(password);
    }

    /**
     * 判断文件是否被加密
     * @param filePath
     * @param successCallback
     */
    @ReactMethod
    public void isEncrypted(String filePath, Callback successCallback){
        boolean encrypted;
        try {
            ZipFile zipFile;
            // An empty argument checks the stored archive instead.
            if (filePath == null || filePath.equals(""))
                zipFile = new ZipFile(this.zipFilePath);
            else
                zipFile = new ZipFile(filePath);
            encrypted = zipFile.isEncrypted();
        }catch (Exception e){
            // On failure the callback gets false plus a damage message, but on success only the
            // boolean, so the argument count tells the two apart.
            successCallback.invoke(false, reactContext.getResources().getString(R.string.unzip_zip_file_damage));
            return;
        }
        successCallback.invoke(encrypted);
    }

    /**
     * 解压指定文件
     * @param filesToExtract
     * @param successCallback
     * @param errorCallback
     */
    @ReactMethod
    public void unZipPartFile(ReadableArray filesToExtract, Callback successCallback, Callback errorCallback){
        if (zipFilePath == null || zipFilePath.equals("")){
            errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_not_provide_zip_path));
            return;
        }else if (filesToExtract == null || filesToExtract.size() < 1){
            errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_not_provide_unzip_files));
            return;
        }else {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(zipFilePath);
                zipFile.setFileNameCharset("GBK");
                // An encrypted archive needs a stored password; without one a toast is shown and
                // code 1 is returned before anything is written.
                if (zipFile.isEncrypted()){
                    if (password == null || password.equals("")){
                        Toast.makeText(reactContext, reactContext.getResources().getString(R.string.unzip_zip_file_encrypted), Toast.LENGTH_SHORT).show();
                        errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_file_encrypted), ERROR_NEED_PASS);
                        return;
                    }else {
                        zipFile.setPassword(password);
                    }
                }
                Utils.createDir(new File(unZipDirPath));
                // Entry names are collected once so each requested folder can be matched against
                // them by prefix.
                List<String> rawZipFileList = new ArrayList<>();
                List<FileHeader> fileHeaders = zipFile.getFileHeaders();
                for (FileHeader fileHeader : fileHeaders){
                    rawZipFileList.add(fileHeader.getFileName());
                }
                for (int i=0; i<filesToExtract.size(); i++){
                    String extension = Utils.getExtensionName(filesToExtract.getString(i));
                    if (extension == null || extension.equals("")){
                        // A file with no extension, or a folder with everything below it.
                        String dirPath = filesToExtract.getString(i).endsWith("/") ? filesToExtract.getString(i) : filesToExtract.getString(i) + "/";
                        for (String filePath : rawZipFileList){
                            // This matches the exact entry or anything below dirPath except the
                            // folder entry itself. Asking for docs extracts docs, docs/a.txt and
                            // docs/sub/b, but not docs/.
                            if (filePath.equals(filesToExtract.getString(i)) || !filePath.equals(dirPath) && filePath.startsWith(dirPath)) {
                                zipFile.extractFile(filePath, unZipDirPath);
                            }
                        }
                    }else {
                        // Names with an extension go straight to zip4j as entry names, so they
                        // must match an entry exactly.
                        zipFile.extractFile(filesToExtract.getString(i), unZipDirPath);
                    }
                }
            }catch (ZipException e) {
                // The message text of zip4j's exception separates a wrong password from any other
                // failure. Entries extracted before the error stay on disk.
                if (e.getMessage().contains("Wrong Password?")) {
                    errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_password_error));
                } else {
                    errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_file_damage));
                }
                return;
            }
            successCallback.invoke(String.format(reactContext.getResources().getString(R.string.unzip_success), unZipDirPath));
        }
    }

    /**
     * 全部解压文件
     * @param successCallback
     * @param errorCallback
     */
    @ReactMethod
    public void unZipAllFile(Callback successCallback, Callback errorCallback){
        if (zipFilePath == null || zipFilePath.equals("")){
            errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_not_provide_zip_path));
            return;
        }else {
            // The default folder is this archive's own, and is not kept for the next one.
            String unZipDirPath = this.unZipDirPath;
            try {
                ZipFile zipFile = new ZipFile(zipFilePath);
                zipFile.setFileNameCharset("GBK");
                if (zipFile.isEncrypted()){
                    if (password == null || password.equals("")){
                        Toast.makeText(reactContext, reactContext.getResources().getString(R.string.unzip_zip_file_encrypted), Toast.LENGTH_SHORT).show();
                        errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_file_encrypted), ERROR_NEED_PASS);
                        return;
                    }else {
                        zipFile.setPassword(password);
                    }
                }
                // The default folder is named after the archive, through Utils.getFileName, under
                // phonepan/download.
                if (unZipDirPath == null || unZipDirPath.equals(""))
                    unZipDirPath = Environment.getExternalStorageDirectory() + "/" + "phonepan/download/" + Utils.getFileName(zipFilePath);
                Utils.createDir(new File(unZipDirPath));
                // Every entry is written, keeping the archive's folder structure below the target.
                zipFile.extractAll(unZipDirPath);
            }catch (ZipException e){

                if (e.getMessage().contains("Wrong Password?")){
                    errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_password_error));
                }else {
                    errorCallback.invoke(reactContext.getResources().getString(R.string.unzip_zip_file_damage));
                }
                return;
            }
            successCallback.invoke(String.format(reactContext.getResources().getString(R.string.unzip_success), unZipDirPath));
        }
    }
}

package com.soldeTec;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;

/**
 * 解压工具抽象类
 */

public abstract class BaseUnZipModule {

    /**
     * 获取压缩文件中的内容
     * @param callback
     * @param errorCallback
     */
    public abstract void getZipContent(Callback callback, Callback errorCallback,String zipFilePath);

    /**
     * 判断文件是否加密
     *
     * @param zipFilePath
     * @param callback
     */
    public abstract void isEncrypted(String zipFilePath, Callback callback);

    /**
     * 获取压缩文件中部分文件
     * @param password
     * @param unZipDirPath
     * @param zipFilePath
     * @param paths
     * @param callback
     * @param errorCallback
     */
    public abstract void unZipPartFile(String password, String unZipDirPath,
                                       String zipFilePath, ReadableArray paths,
                                       Callback callback, Callback errorCallback);

    /**
     * 解压全部文件
     * @param callback
     * @param errorCallback
     * @param zipFilePath
     * @param unZipDirPath
     * @param password
     */
    public abstract void unZipAllFile(Callback callback, Callback errorCallback,
                                      String zipFilePath, String unZipDirPath,
                                      String password);
}

/*
 * Chooses the archive handler for a path by how the path ends: "rar" gives the UnRarModel
 * singleton, "zip" gives the UnZipModule instance, and "7z" gives Un7ZipModel only on API level 26
 * and above. Anything else yields null, which callers report as "cantunzip".
 */
package com.soldeTec;

import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.soldeTec.un7zip.Un7ZipModel;
import com.soldeTec.unrar.UnRarModel;
import com.soldeTec.unzip.UnZipModule;

/**
 * 解压工具类的工厂类
 */

public class UnZipFactory {
    public static BaseUnZipModule getUnZipBean(String zipFilePath, ReactApplicationContext reactApplicationContext) {
        // This is a plain, case-sensitive suffix test with no dot, so "A.RAR" gets null.
        if (zipFilePath.endsWith("rar")) {
            return UnRarModel.getInstance();
        } else if (zipFilePath.endsWith("zip")) {
            return UnZipModule.getInstance(reactApplicationContext);
        } else {
            if (Build.VERSION.SDK_INT>=26) {
                if (zipFilePath.endsWith("7z")){
                    return Un7ZipModel.getInstance();
                }
            }
        }
        return null;
    }
}

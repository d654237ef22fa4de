/*
 * Extracts RAR archives for React Native callers, lists their entries and checks whether they are
 * encrypted. Every method opens its own Archive from a file path and reports the outcome through
 * the given Callback objects, passing a message string or a JSON string. Partial, full and batched
 * extraction all turn entry names into forward-slash paths under a target directory and pass each
 * one through checkInsideDir before creating anything. Callers obtain the single shared instance
 * through getInstance.
 */
package com.soldeTec.unrar;

import com.alibaba.fastjson.JSONArray;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;
import com.soldeTec.BaseUnZipModule;
import com.soldeTec.FileInfo;
import com.soldeTec.Utils;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class UnRarModel extends BaseUnZipModule {

    /**
     * Holds the shared instance, created on the first call to getInstance.
     */
    private static UnRarModel unRarModel;

    /**
     * Private so that instances only come from getInstance.
     */
    private UnRarModel() {
    }

    //解压部分文件
    @Override
    public void unZipPartFile(final String password, final String unrarToLocation, final String rarFile, ReadableArray partFileNames, final Callback complete, final Callback error) {
        // An empty archive path or an empty selection is rejected before any archive is opened.
        if (rarFile == null || rarFile.equals("")) {
            error.invoke("不支持的解压格式");
            return;
        }
        if (partFileNames == null || partFileNames.size() < 1) {
            error.invoke("不支持的解压格式");
            return;
        }
        FileOutputStream fos = null;
        Archive archive = null;

        try {
            List<FileHeader> selectedHeaders = new ArrayList<>();
            File rarFileTmp = new File(rarFile);
            //使用密码打开压缩包
            archive = new Archive(rarFileTmp, password, false);
            //获取压缩包中文件list
            List<FileHeader> fileHeaders = archive.getFileHeaders();
            // Each requested name is compared with every header, and a header matches on an exact
            // name or on the name plus a trailing backslash. For example, "docs/a" becomes
            // "docs\a" and "docs\a\", so "docs\a" and "docs\a\b.txt" match but "docs\ab.txt" does
            // not. A header matched by two requested names is added, and extracted, twice.
            for (int i = 0; i < partFileNames.size(); i++) {
                for (int s = 0; s < fileHeaders.size(); s++) {
                    //replace 替换路径分隔符，使分隔符统一
                    String removeHead = partFileNames.getString(i).replace("/", "\\");
                    String dirHead = removeHead.endsWith("\\") ? removeHead : removeHead + "\\";
                    // When the header has no wide name, the plain name is compared instead.
                    if ("".equals(fileHeaders.get(s).getFileNameW())) {
                        if (fileHeaders.get(s).getFileNameString().equals(removeHead) || fileHeaders.get(s).getFileNameString().startsWith(dirHead)) {
                            selectedHeaders.add(fileHeaders.get(s));
                        }
                    } else {
                        if (fileHeaders.get(s).getFileNameW().equals(removeHead) || fileHeaders.get(s).getFileNameW().startsWith(dirHead)) {
                            selectedHeaders.add(fileHeaders.get(s));
                        }
                    }
                }
            }
            //去掉路径中的存储名称
            final String location = unrarToLocation.replace("手机存储", "").replace("内部存储","").replace("外部存储","");
            // The extraction root is the target path with the three storage labels removed, and
            // entries are written under it.
            for (FileHeader fh : selectedHeaders) {
                String name = "";
                if (fh.isUnicode()) {//判断文件名是否为unicode编码
                    name = fh.getFileNameW().trim();
                } else {
                    name = fh.getFileNameString().trim();//非unicode编码方式获取文件名方法
                }
                // Archive names use backslashes, so they are turned into forward slashes to make
                // nested entries land in subdirectories.
                name = name.replaceAll("\\\\", "/");
                File destFile = new File(location + "/" + name);
                // An entry that resolves outside the root, such as "../x", throws here, and the
                // catch reports a failure. Files already written are left in place.
                checkInsideDir(new File(location + "/"), destFile);
                if (fh.isDirectory()) {
                    destFile.mkdirs();
                } else {
                    File dirs = destFile.getParentFile();
                    if (dirs != null && !dirs.exists()) {
                        dirs.mkdirs();
                    }
                    fos = new FileOutputStream(destFile);
                    archive.extractFile(fh, fos);
                    fos.close();
                    // Clearing the reference means the finally block only closes a stream that was
                    // left open by a failure during extraction.
                    fos = null;
                }
            }
            archive.close();
        } catch (Exception e) {
            // A wrong password is recognised only by this text in the library's exception message.
            // Any other failure gets the generic message.
            if (e.getMessage() != null && e.getMessage().contains("Wrong Password?")) {
                error.invoke("解压失败，密码错误");
            } else {
                error.invoke("解压失败，密码错误或压缩文件可能已损坏");
            }
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (archive != null) {
                try {
                    archive.close();
                } catch (Exception e) {
                }
            }
        }
        // This is reached only on success, because the catch block returns.
        complete.invoke("解压成功:" + unrarToLocation);
    }

    //解压总包
    @Override
    public void unZipAllFile(final Callback complete, final Callback error, final String filePath, String destFilePath, final String password) {

        if (filePath == null || filePath.equals("")) {
            error.invoke("该解压格式不支持");
            return;
        }

        // Without a destination, the files go into the directory that contains the archive.
        destFilePath = (destFilePath == null || "".equals(destFilePath)) ? new File(filePath).getParentFile().getPath() : destFilePath;

        // A trailing separator is added because entry names are later appended without one, so
        // "/sdcard/out" becomes "/sdcard/out/".
        char lastChar = destFilePath.charAt(destFilePath.length() - 1);
        if (lastChar != '/' && lastChar != '\\') {
            destFilePath += File.separator;
        }
        FileOutputStream fos = null;
        Archive archive = null;
        try {
            String unrarToLocation = destFilePath;
            File rarFile = new File(filePath);
            archive = new Archive(rarFile, password, false);
            //获取压缩包中文件list
            List<FileHeader> fileHeaders = archive.getFileHeaders();
            Iterator<FileHeader> it = fileHeaders.iterator();
            int archiveSize = fileHeaders.size();
            unrarToLocation = unrarToLocation.replace("手机存储", "").replace("内部存储", "").replace("外部存储", "");
            // Archives with 100 or more headers are extracted in batches, from the end of the list
            // toward the start. Each batch reopens the file in unRar. With 250 headers the calls
            // are unRar(150,250), unRar(50,150) and then unRar(0,50). With exactly 100 headers the
            // only call is unRar(0,100). The archive opened above stays open until the finally
            // block.
            if (fileHeaders.size() >= 100) {
                //文件较多时每次重新打开压缩包，分批倒序解压100个
                int endNum = archiveSize;
                while (endNum >= 0) {
                    int startNum = endNum - 100;
                    if (startNum <= 0) {
                        unRar(0, endNum, unrarToLocation, rarFile, password);
                        break;
                    }
                    unRar(startNum, endNum, unrarToLocation, rarFile, password);
                    endNum = startNum;
                }
            } else {
                while (it.hasNext()) {
                    FileHeader fh = it.next();

                    String name = "";
                    if (fh.isUnicode()) {
                        name = fh.getFileNameW().trim();
                    } else {
                        name = fh.getFileNameString().trim();
                    }
                    name = name.replaceAll("\\\\", "/");
                    // No separator is inserted here because destFilePath was given a trailing one
                    // above.
                    File destFile = new File(unrarToLocation + name);
                    checkInsideDir(new File(unrarToLocation), destFile);
                    if (fh.isDirectory()) {
                        destFile.mkdirs();
                    } else {

                        File dirs = destFile.getParentFile();
                        if (dirs != null && !dirs.exists()) {
                            dirs.mkdirs();
                        }
                        fos = new FileOutputStream(destFile);
                        archive.extractFile(fh, fos);
                        fos.close();

                    }

                }
                archive.close();
            }

            // The message shows destFilePath, which still contains any storage label, while the
            // files were written under unrarToLocation.
            complete.invoke("解压成功到:" + destFilePath);
        } catch (Exception e) {
            // Every failure, including a path-escape rejection from checkInsideDir, gets the same
            // message.
            error.invoke("解压失败，密码错误或压缩文件可能已损坏");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }

            if (archive != null) {
                try {
                    archive.close();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Extracts the headers from startNum (inclusive) to endNum (exclusive) using its own Archive
     * instance. Errors are thrown back to the caller, which reports them and stops.
     */
    private void unRar(int startNum, int endNum, String unrarToLocation, File rarFile, String password) throws RarException, IOException {
        FileOutputStream fos = null;
        try (Archive archive = new Archive(rarFile, password, false)) {
            // The sublist is a view over this instance's header list, so the range has to lie
            // within its size. Otherwise subList throws, and the exception reaches the caller's
            // catch.
            List<FileHeader> fileHeaders = archive.getFileHeaders().subList(startNum, endNum);
            Iterator<FileHeader> it = fileHeaders.iterator();
            while (it.hasNext()) {
                FileHeader fh = it.next();
                String name = "";
                if (fh.isUnicode()) {
                    name = fh.getFileNameW().trim();
                } else {
                    name = fh.getFileNameString().trim();
                }
                name = name.replaceAll("\\\\", "/");
                File destFile = new File(unrarToLocation + name);
                // Each batch checks containment on its own, so no entry in any batch is written
                // outside the root.
                checkInsideDir(new File(unrarToLocation), destFile);
                if (fh.isDirectory()) {
                    destFile.mkdirs();
                } else {

                    File dirs = destFile.getParentFile();
                    if (dirs != null && !dirs.exists()) {
                        dirs.mkdirs();
                    }
                    fos = new FileOutputStream(destFile);
                    archive.extractFile(fh, fos);
                    fos.close();
                }
            }
        } finally {
            // This closes the stream left open when extraction threw partway through a file.
            // Closing a FileOutputStream that is already closed has no effect.
            if (fos != null) {
                fos.close();
            }
        }
    }

    //获取压缩包中的文件名
    @Override
    public void getZipContent(final Callback complete, final Callback error, String filePath) {
        List<FileInfo> fileList = new ArrayList<>();
        if (filePath != null && !filePath.equals("")) {
            File rarFile = new File(filePath);
            // 创建 Archive 对象
            try (Archive archive = new Archive(rarFile, "", false)) {

                // 获取压缩文件中的文件列表
                List<FileHeader> fileHeaders = archive.getFileHeaders();
                // An archive with no headers is reported with the fixed code "cantunzip" instead
                // of an empty list.
                if (fileHeaders.size() == 0) {
                    error.invoke("cantunzip");
                    return;
                }
                // 倒序遍历文件列表，生成文件信息
                ListIterator<FileHeader> it = fileHeaders.listIterator(fileHeaders.size());
                while (it.hasPrevious()) {

                    FileHeader fileHeader = it.previous();
                    FileInfo info = new FileInfo();
                    info.setSelected(false);
                    info.setIsDir(fileHeader.isDirectory());
                    // The helper fills in the FileInfo from the header, and its return value
                    // becomes the entry path.
                    String path = Utils.setRarFileInfoPath(info, fileHeader);
                    info.setPath(path);
                    // Entries left with an empty file name by Utils.setRarFileInfoPath are omitted
                    // from the result.
                    if ("".equals(info.getFileName())) {
                        continue;
                    } else {
                        fileList.add(info);
                    }
                }
            } catch (IOException e) {
                // Only IOException and RarException are caught here, and both get the same
                // message.
                error.invoke("解压失败，密码错误或压缩文件可能已损坏");
                return;
            } catch (RarException e) {
                error.invoke("解压失败，密码错误或压缩文件可能已损坏");
                return;
            }
            // The collected entries are sent as a JSON array string.
            complete.invoke(JSONArray.toJSONString(fileList));
        } else {
            error.invoke("路径错误");
        }
    }

    @Override
    public void isEncrypted(final String filePath, Callback complete) {
        File rarFile = new File(filePath);
        // 创建 Archive 对象
        try (Archive archive = new Archive(rarFile, null, false)) {
            if (archive.getFileHeaders().size()>0){
                if (archive.getFileHeaders().get(0).hasSalt()){
                    complete.invoke(true);
                }else {
                    complete.invoke(false);
                }
            } else {
                complete.invoke(false);
            }
        } catch (Exception e) {
            complete.invoke(false);
        }
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links. The prefix ends in a
     * separator so that "/out2/x" is not accepted for a base of "/out". A destination equal to the
     * base itself is allowed.
     */
    public static void checkInsideDir(File baseDir, File destFile) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String destPath = destFile.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!destPath.equals(basePath) && !destPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + destFile.getPath());
        }
    }

    /**
     * The instance is created lazily on the first call, and every later call returns that same
     * object.
     */
    public static UnRarModel getInstance(){
        if (unRarModel == null){
            unRarModel = new UnRarModel();
        }
        return unRarModel;
    }
}

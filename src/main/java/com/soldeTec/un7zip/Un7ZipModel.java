/*
 * Exposes 7z archive operations to a React Native bridge on top of Commons Compress SevenZFile. It
 * can check whether reading needs a password, list the entries as a JSON array of FileInfo, and
 * extract the whole archive or selected entries. Results go back through the success and error
 * callbacks passed in. Output files are placed through resolveEntryFile, whose exception for a
 * name that lands outside the target folder reaches the error callback like any other failure.
 * getInstance hands out one shared instance, and all the class's state is static.
 */
package com.soldeTec.un7zip;

import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;
import com.soldeTec.BaseUnZipModule;
import com.soldeTec.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class Un7ZipModel extends BaseUnZipModule {

  private static final String TAG = "Un7ZipModel";
  /**
   * GET_NAME and GET_EXTENSION index the name/extension pair built in getNameOrExtension.
   */
  private static final int GET_NAME = 0;

  private static final int GET_EXTENSION = 1;
  /**
   * Code sent with the error message when getZipContent gets no path.
   */
  private static final int ERROR_PATH = 2;
  private static final int ERROR_DAMAGE = 3;
  private static Un7ZipModel un7ZipModel;

  @Override
  public void isEncrypted(String filePath, Callback callback) {
    // A missing file is reported as not encrypted.
    File file = new File(filePath);
    if (!file.exists()) {
      callback.invoke(false);
      return;
    }
    // Reading the first non-directory entry is the test: a read that succeeds means no password is
    // needed, and an IOException is reported as encrypted. With nothing to read, it is not encrypted.
    try (SevenZFile sevenZFile = new SevenZFile(file)) {
      SevenZArchiveEntry entry;
      while ((entry = sevenZFile.getNextEntry()) != null) {
        if (entry.isDirectory()) {
          continue;
        } else {
          // Each entry gets a single read of up to 1024 bytes. An empty entry reads -1, so the
          // loop moves on to the next one.
          byte[] content = new byte[1024];
          if (sevenZFile.read(content) > 0) {
            //检测到有文件没加密
            callback.invoke(false);
            // Returning at once ensures only one answer is sent.
            return;
          }
        }
      }
      callback.invoke(false);
    } catch (IOException e) {
      Log.e(TAG, "isEncrypted: ", e);
      callback.invoke(true);
    }
  }

  @Override
  public void getZipContent(Callback successCallback, Callback errorCallback, String filePath) {

    List<FileInfo> files = new ArrayList<FileInfo>();
    if (filePath == null || filePath.equals("")) {
      //error
      errorCallback.invoke("File not found", ERROR_PATH);
      return;
    }
    try (SevenZFile sevenZFile = new SevenZFile(new File(filePath))) {
      SevenZArchiveEntry entry;
      while ((entry = sevenZFile.getNextEntry()) != null) {
        FileInfo fileInfo = new FileInfo();

        fileInfo.setIsDir(entry.isDirectory());
        fileInfo.setSelected(false);

        // Names split at the last File.separatorChar. A folder "a/b" gets the name "b" and the
        // path "a/", keeping the separator, and a top-level folder keeps a null path.
        if (entry.isDirectory()) {
          String name = entry.getName();
          int index = name.lastIndexOf(File.separatorChar);
          if (index != -1) {
            fileInfo.setFileName(name.substring(index + 1, name.length()));
            fileInfo.setPath(name.substring(0, index + 1));
          } else {
            fileInfo.setFileName(name);
          }
        } else {
          // "a/f.txt" gives the path "a/", the name "f" and the extension "txt". A file without a
          // dot gets a null extension.
          String fpath = null;
          String name = entry.getName();
          int index = name.lastIndexOf(File.separatorChar);
          if (index != -1) {
            fpath = name.substring(0, index + 1);
          }
          fileInfo.setFileName(getNameOrExtension(name, GET_NAME));
          fileInfo.setExtension(getNameOrExtension(name, GET_EXTENSION));
          // Entries with no stored modification date get an empty date string.
          fileInfo.setUpdateTime(entry.getHasLastModifiedDate()
              ? new SimpleDateFormat("yyyy/MM/dd").format(entry.getLastModifiedDate()) : "");
          fileInfo.setPath(fpath);
          fileInfo.setSize(entry.getSize());

        }
        files.add(fileInfo);
      }
    } catch (Exception e) {
      //fail archive
      errorCallback.invoke("archive fail");
      return;
    }
    // Reached only when every entry was read. Any failure drops the partial list and sends
    // "archive fail" with no code.
    successCallback.invoke(JSONArray.toJSONString(files));

  }

  @Override
  public void unZipAllFile(Callback successCallback, Callback errorCallback, String zipPath,
      String targetPath, String zipPassword) {
    // Three fixed labels are removed wherever they appear, and the rest is the output folder. The
    // success message still shows the unchanged targetPath.
    String outPutPath = targetPath.replace("手机存储", "")
        .replace("内部存储", "").replace("外部存储", "");

    OutputStream out = null;
    SevenZFile sevenZFile = null;
    File file = new File(zipPath);
    try {
      // Without a password the char array stays null, and SevenZFile then opens the archive
      // without one.
      char[] pwd = null;
      if (zipPassword != null) {
        pwd = zipPassword.toCharArray();
      }
      // On API level 26 and above, opening and closing a read channel makes a missing or
      // unreadable file throw here, before SevenZFile is built.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Files.newByteChannel(file.toPath(),
            EnumSet.of(StandardOpenOption.READ)).close();
      }

      sevenZFile = new SevenZFile(file, pwd);

      SevenZArchiveEntry entry;
      while ((entry = sevenZFile.getNextEntry()) != null) {
        if (entry.isDirectory()) {
          resolveEntryFile(outPutPath, entry.getName()).mkdirs();
        } else {
          File f = resolveEntryFile(outPutPath, entry.getName());
          // Folder entries may come after their files, or be missing.
          f.getParentFile().mkdirs();
          f.createNewFile();
          out = new FileOutputStream(f);
          byte[] content = new byte[1024];
          int bytesRead = 0;
          // read returns the current entry's bytes until -1 marks its end, and getNextEntry then
          // moves on.
          while ((bytesRead = sevenZFile.read(content)) != -1) {
            out.write(content, 0, bytesRead);
          }
          out.close();
          // Clearing out keeps the finally block from closing this stream a second time.
          out = null;
        }
      }

    } catch (Exception e) {
      // The message is the same whatever the cause, and files written before the failure stay on
      // disk.
      Log.e("UnZip", "sevenZipTest: ", e);
      errorCallback.invoke("解压失败，密码错误或文件损坏");
      return;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ex) {
          Log.e(TAG, "unZipAllFile: ", ex);
        }
      }
      // Runs on both the success and the error path, and a failure to close is only logged.
      closeQuietly(sevenZFile);
    }
    successCallback.invoke("解压成功：" + targetPath);

  }

  @Override
  public void unZipPartFile(String zipPassword, String targetPath, String zipPath,
      ReadableArray selectedNames, Callback successCallback, Callback errorCallback) {
    // An empty archive path and an empty selection get the same error message.
    if (zipPath == null || zipPath.equals("")) {
      //error
      errorCallback.invoke("不支持的解压格式");
      return;
    }
    if (selectedNames == null || selectedNames.size() < 1) {
      errorCallback.invoke("不支持的解压格式");
      return;
    }
    String destPath = targetPath.replace("手机存储", "")
        .replace("内部存储", "").replace("外部存储", "");

    File filezip = new File(zipPath);
    OutputStream out = null;
    SevenZFile sevenZFile = null;
    try {
      char[] pwd = null;
      if (zipPassword != null) {
        pwd = zipPassword.toCharArray();
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Files.newByteChannel(filezip.toPath(),
            EnumSet.of(StandardOpenOption.READ)).close();
      }

      sevenZFile = new SevenZFile(filezip, pwd);
      SevenZArchiveEntry entry;
      while ((entry = sevenZFile.getNextEntry()) != null) {
        for (int i = 0; i < selectedNames.size(); i++) {
          String name = selectedNames.getString(i);
          // ".undefined" is removed wherever it occurs and one trailing "/" is dropped, so "docs/"
          // matches the folder entry "docs".
          name = name.replace(".undefined", "");
          if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
          }
          if (name.equals(entry.getName())) {
            if (entry.isDirectory()) {
              // Re-read the archive to extract everything under the selected directory
              try (SevenZFile folderArchive = new SevenZFile(filezip, pwd)) {
                // A second SevenZFile leaves the outer loop's position untouched. Adding "/" to
                // both names keeps "docs2/x" from matching "docs", because "docs2/x/" does not
                // start with "docs/".
                SevenZArchiveEntry folderEntry;
                while ((folderEntry = folderArchive.getNextEntry()) != null) {
                  // The directory itself and every entry below it are extracted, keeping their
                  // relative paths.
                  if ((folderEntry.getName() + "/").startsWith(entry.getName() + "/")) {
                    if (folderEntry.isDirectory()) {
                      resolveEntryFile(destPath, folderEntry.getName()).mkdirs();
                    } else {
                      File f = resolveEntryFile(destPath, folderEntry.getName());
                      f.getParentFile().mkdirs();
                      f.createNewFile();
                      out = new FileOutputStream(f);
                      byte[] content = new byte[1024];
                      int bytesRead = 0;
                      while ((bytesRead = folderArchive.read(content)) != -1) {
                        out.write(content, 0, bytesRead);
                      }
                      out.close();
                      out = null;
                    }
                  }
                }
              }
            } else {
              // A selected file is written under its last segment only, so "a/b/f.txt" becomes
              // destPath/f.txt. No folders are created, so createNewFile throws if destPath is
              // missing, and FileOutputStream truncates an existing file.
              String outputName = entry.getName();
              File f = resolveEntryFile(destPath,
                  outputName.substring(outputName.lastIndexOf('/') + 1, outputName.length()));
              f.createNewFile();
              out = new FileOutputStream(f);

              byte[] content = new byte[1024];
              int bytesRead = 0;
              while ((bytesRead = sevenZFile.read(content)) != -1) {
                out.write(content, 0, bytesRead);
              }
              out.close();
              out = null;
            }
          }
        }
      }
    } catch (Exception e) {
      Log.e("UnZip", "sevenZipTest: ", e);
      errorCallback.invoke("解压失败，密码错误或文件损坏");
      return;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ex) {
          Log.e(TAG, "unZipAllFile: ", ex);
        }
      }
      closeQuietly(sevenZFile);
    }
    successCallback.invoke("解压成功：" + targetPath);
  }


  /**
   * Private, so instances come only from getInstance.
   */
  private Un7ZipModel() {
  }

  /**
   * Creates the shared instance on the first call and returns the same one afterwards.
   */
  public static Un7ZipModel getInstance() {
    if (un7ZipModel == null) {
      un7ZipModel = new Un7ZipModel();
    }
    return un7ZipModel;
  }

  /**
   * Swallows close failures after logging them, so cleanup in a finally block throws nothing.
   */
  private static void closeQuietly(SevenZFile sevenZFile) {
    if (sevenZFile != null) {
      try {
        sevenZFile.close();
      } catch (IOException ex) {
        Log.e(TAG, "close: ", ex);
      }
    }
  }

  /**
   * Both paths are made canonical, which resolves "..", and the target must equal the base or
   * start with the base plus a separator. With base "/out", "a/b" passes, while "../out2/a"
   * resolves to "/out2/a" and throws. The separator suffix is what rejects that case, since
   * "/out2/a" does start with "/out". The File returned is the plain, non-canonical join.
   */
  private static File resolveEntryFile(String baseDir, String entryName) throws IOException {
    String basePath = new File(baseDir + File.separator).getCanonicalPath();
    File target = new File(baseDir + File.separator + entryName);
    String targetPath = target.getCanonicalPath();
    // The separator is added only when missing, because a canonical root such as "/" already ends
    // with one.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
      throw new IOException("Entry is outside of the target dir: " + entryName);
    }
    return target;
  }

  /**
   * what selects 0 for the name or 1 for the extension. For "d/f.tar.gz" the name is "f.tar" and
   * the extension is "gz". With no dot in the last segment the extension is null. With no separator
   * the index is -1, so the name starts at 0.
   */
  private static String getNameOrExtension(String string, int what) {
    String[] ss = new String[2];
    String name = null;
    String extension = null;
    int index = string.lastIndexOf(File.separatorChar);
    int dot = string.lastIndexOf('.');
    // Comparing with the separator index ignores dots in folder names, so "v1.0/README" gives the
    // name "README".
    if (dot > index) {
      name = string.substring(index + 1, dot);
      extension = string.substring(dot + 1, string.length());
    } else {
      name = string.substring(index + 1, string.length());
    }
    ss[0] = name;
    ss[1] = extension;
    return ss[what];
  }
}

/*
 * Unpacks a zip archive, optionally stored encrypted, into a folder, and packs a file or folder
 * into a zip; the work runs on an executor the caller supplies. The public unzipFile decrypts the
 * key, the middle overload decrypts the resource into temp.zip when a key is present, and the last
 * overload extracts the entries. An optional UnzipListener hears unzipStart, then unzipPing once
 * the archive is found, then either unzipFinish or unzipError. Each entry path is checked to
 * resolve inside the target folder before it is written. zipFile walks the source tree recursively
 * and names entries relative to the source's parent folder.
 */
package com.cydevik.efly.utils;

import io.reactivex.annotations.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static final String ZIP_TAG = "ZipUtils";

    public static void unzipFile(String resourceFilePath, String resourceFileName,
                                 String targetFilePath, String keyStr, @Nullable UnzipListener listener, ExecutorService singleThreadExecutor) {
        // An empty keyStr means a plain archive. A non-empty one must decrypt to a key; otherwise
        // unzipError is sent at once on the calling thread, and unzipStart never fires.
        if (CEmptyUtils.isNotEmpty(keyStr)) {
            String key = EncryptUtil.decryptResourceKey(keyStr);
            if (null == key) {
                if (listener != null) {
                    listener.unzipError("资源解压失败");
                }
                CLogger.e(ZIP_TAG, "资源解压失败, 错误信息=====> 解压密钥错误，密钥为空");
            } else {
                unzipFile(resourceFilePath, resourceFileName, targetFilePath,
                        true, key, listener, singleThreadExecutor);
            }
        } else {
            unzipFile(resourceFilePath, resourceFileName, targetFilePath,
                    false, "", listener, singleThreadExecutor);
        }
    }

    private static void unzipFile(String resourceFilePath, String resourceFileName, String targetFilePath,
                                 Boolean encrypt, String key, @Nullable UnzipListener listener, ExecutorService singleThreadExecutor) {

        // All work, including every listener callback, runs on the given executor. Exceptions
        // thrown here outside the inner unzip, such as decryption failures, send unzipError.
        singleThreadExecutor.submit(() -> {
            FileOutputStream tempZipOut = null;

            try {
                if (listener != null) {
                    listener.unzipStart();
                }
                if (encrypt) {
                    /**
                     * 首先解码资源，然后重新写入一个未解码的zip文件，最后解压
                     */
                    File resourceFile = new File(resourceFilePath, resourceFileName);

                    // The decrypted archive is written beside the resource as temp.zip, replacing
                    // any earlier file of that name, and that file is what gets extracted.
                    File tempZip = new File(resourceFilePath, "temp.zip");
                    tempZipOut = new FileOutputStream(tempZip);

                    if (resourceFile.exists()) {
                        StringBuilder sb = new StringBuilder();
                        // readLine drops line breaks, so the ciphertext passed on is the file's
                        // text joined into one line.
                        try (BufferedReader reader = new BufferedReader(new FileReader(resourceFile))) {
                            String line = "";
                            while (null != (line = reader.readLine())) {
                                sb.append(line);
                            }
                        }
                        String code = sb.toString();

                        if (code != null) {
                            tempZipOut.write(EncryptUtil.decryptToByteArray(code, key));
                            tempZipOut.flush();
                            tempZipOut.close();
                        }

                        // The inner method's delete after success targets temp.zip, so the
                        // encrypted resource itself is kept.
                        unzipFile(resourceFilePath, "temp.zip", targetFilePath, listener);
                    } else {
                        // When the resource is missing, the empty temp.zip stream is closed and
                        // unzipError sent; the second close in finally does nothing on a closed
                        // FileOutputStream.
                        tempZipOut.close();
                        if (listener != null) {
                            listener.unzipError("资源解压失败");
                        }
                    }
                } else {
                    unzipFile(resourceFilePath, resourceFileName, targetFilePath, listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.unzipError("资源解压失败");
                }
            } finally {
                try {
                    if (null != tempZipOut) {
                        tempZipOut.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void unzipFile(String resourceFilePath, String resourceFileName, String targetFilePath, UnzipListener listener) {
        OutputStream outputStream = null;
        ZipInputStream inputStream = null;

        File targetFile = new File(targetFilePath);
        File archive = new File(resourceFilePath, resourceFileName);
        //如果目标路径不存在, 创建路径
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }

        // A missing archive sends unzipError, so a listener that already saw unzipStart hears
        // the outcome.
        if (!archive.exists()) {
            if (listener != null) {
                listener.unzipError("资源解压失败");
            }
            return;
        }
        if (listener != null) {
            listener.unzipPing();
        }
        try {
            inputStream = new ZipInputStream(new FileInputStream(archive));
            ZipEntry zipEntry = null;
            while ((zipEntry = inputStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                if (zipEntry.isDirectory()) {

                    //获取部件的文件夹名
                    fileName = fileName.substring(0, fileName.length() - 1);
                    checkInsideTarget(targetFile, new File(targetFilePath + File.separator + fileName)).mkdirs();
                } else {
                    CLogger.e(ZIP_TAG, targetFilePath + File.separator + fileName);
                    // checkInsideTarget throws IOException for a name such as "../x" that resolves
                    // outside targetFile. The catch then stops the whole extraction and sends
                    // unzipError.
                    File file = checkInsideTarget(targetFile, new File(targetFilePath + File.separator + fileName));

                    //创建文件
                    if (!file.exists()) {
                        CLogger.e(ZIP_TAG, "Create the file:" + targetFilePath + File.separator + fileName);
                        // Parent folders are made here because an archive may list a file before
                        // its directory entry, or with none at all.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    //将压缩文件内容写入到这个文件中
                    outputStream = new FileOutputStream(file);

                    int len = 0;
                    byte[] buffer = new byte[1024];
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so this loop copies exactly one file.
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                        outputStream.flush();
                    }
                    outputStream.close();
                }
            }
            inputStream.close();
            // unzipFinish and the delete happen only when a listener is set and the target
            // folder holds what was unpacked. An empty target sends unzipError instead.
            if (listener != null && targetFile.list().length > 0) {
                // The path is joined without a separator, so it names the archive only when
                // resourceFilePath ends with one; the File(resourceFilePath, resourceFileName)
                // used above does not need it.
                CFileUtils.deleteFile(resourceFilePath + resourceFileName);
                listener.unzipFinish();
            } else if (listener != null) {
                listener.unzipError("资源解压失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.unzipError("资源解压失败");
            }
            CLogger.e(ZIP_TAG, "文件解压失败，错误信息====>" + e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static File checkInsideTarget(File targetDir, File entryFile) throws IOException {
        String basePath = targetDir.getCanonicalPath();
        String entryPath = entryFile.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // Canonical paths resolve ".." and symbolic links before the comparison. The separator is
        // appended so a sibling such as /data/res2 does not pass as inside /data/res, while the
        // target folder itself is allowed.
        if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryFile.getPath());
        }
        return entryFile;
    }

    /**
     * Callbacks run on the executor's thread, except the early key error from the public
     * unzipFile, which runs on the caller's thread.
     */
    public interface UnzipListener {
        void unzipStart();

        void unzipPing();

        void unzipError(String err);

        void unzipFinish();
    }


    /**
     * 压缩文件和文件夹
     *
     */
    public static void zipFile(String srcFileString, String zipFileString, ExecutorService singleThreadExecutor) {
        singleThreadExecutor.submit(() -> {
            ZipOutputStream outZip = null;
            try {
                // The zip file is created or truncated before reading starts. An IOException is
                // only printed, and nothing reports completion to the caller.
                outZip = new ZipOutputStream(new FileOutputStream(zipFileString));
                File file = new File(srcFileString);
                //压缩
                zipFiles(file.getParent() + File.separator, file.getName(), outZip);
                //完成和关闭
                outZip.finish();
                // The second close in finally does nothing on an already closed ZipOutputStream.
                outZip.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (null != outZip) {
                        outZip.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 压缩文件
     *
     */
    private static void zipFiles(String folderString, String fileString, ZipOutputStream zipOutputStream) {
        if (zipOutputStream == null)
            return;
        FileInputStream in = null;
        try {

            // folderString stays fixed through the recursion while fileString grows, so each entry
            // name is the path relative to that folder.
            File file = new File(folderString + fileString);
            if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(fileString);
                in = new FileInputStream(file);
                zipOutputStream.putNextEntry(zipEntry);
                int len;
                byte[] buffer = new byte[4096];

                while ((len = in.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, len);
                }
                zipOutputStream.closeEntry();
            } else { //目录(文件夹)
                String fileList[] = file.list();  //目录下第一级子文件和子文件夹名字集合
                // An empty folder still gets an entry whose name ends in a separator, so it
                // reappears on extraction; folders with children get no entry of their own.
                if (fileList.length <= 0) {  //没有子文件时写入空目录项
                    ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
                    zipOutputStream.putNextEntry(zipEntry);
                    zipOutputStream.closeEntry();
                }
                for (String childName : fileList) {//如果有子文件和子文件夹，递归
                    // An IOException inside one child is caught within that call, so the walk goes
                    // on with the remaining children while that entry may be missing or partial.
                    zipFiles(folderString, fileString + File.separator + childName, zipOutputStream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

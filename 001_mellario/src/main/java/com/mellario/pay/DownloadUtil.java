/*
 * Verifies downloaded files and writes an input stream to disk. downloadFile writes to a ".temp"
 * name through writeStream, which reports progress to an optional Handler, and then renames the
 * temp file to the final name; a write failure throws before the rename. verifyFile checks
 * existence, then length (optional), then MD5. Errors are PayException codes 3 to 7.
 */
package com.mellario.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DownloadUtil {
    private static Logger logger = Logger.create("[DownloadUtil]");

    public static void verifyFile(String filePath, long fileSize, String md5)
            throws PayException {
        if (null == filePath || null == md5) {
            throw new PayException(5,
                    "检查文件异常：文件不存在，请稍后再试！");
        }

        File downloadFile = new File(filePath);
        if (!downloadFile.exists()) {
            throw new PayException(5,
                    "检查文件异常：文件不存在，请稍后再试！");
        }

        // A fileSize of 0 turns off the length check, leaving only the MD5 comparison.
        if (0 != fileSize) {
            if (downloadFile.length() != fileSize) {
                throw new PayException(6,
                        "检查文件异常：文件长度不符，请稍后再试！");
            }
        }

        if (null != md5) {
            String md5OfFile = PayUtil.md5OfFile(filePath);
            // md5OfFile yields uppercase hex, so the expected value must be uppercase too for
            // equals to succeed.
            if (!md5OfFile.equals(md5)) {
                throw new PayException(7,
                        "检查文件异常：md5不符，请稍后再试！");
            }
        }
    }

    public static void writeStream(Context context, String fileDir,
            Boolean useInternalStorage, String fileName, InputStream input,
            long totalSize, Handler progressHandler) throws PayException {

        PayException throwable = null;

        int BUFFER_SIZE = 2048;
        byte[] buff = new byte[BUFFER_SIZE];
        long writedSize = 0;

        FileOutputStream output = null;
        try {
            ensureDir(fileDir);

            String fileUrl = fileDir + fileName;

            File file = new File(fileUrl);

            // Deleting and recreating the file truncates leftovers from an earlier attempt before
            // writing begins.
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();

            // openFileOutput takes a bare name and writes into the app's private files directory;
            // fileDir is used for the exists/create steps here and for the later rename.
            if (useInternalStorage) {
                output = context.openFileOutput(fileName,
                        Context.MODE_PRIVATE);
            } else {
                output = new FileOutputStream(file);
            }

            int len = 0;
            int progress = 0;
            while ((len = (input.read(buff))) != -1) {
                output.write(buff, 0, len);

                writedSize += len;
                progress += len;

                // Progress is throttled: a message goes out only once 10 KB have accumulated since
                // the last one or the total reaches totalSize; with 2 KB reads that is every fifth
                // chunk (5 × 2048 = 10240).
                if ((progress < 10 * 1024) && (writedSize < totalSize)) {
                    continue;
                }

                if (progressHandler != null) {
                    progress = 0;

                    // send progress message
                    Message msg = new Message();
                    msg.what = 1;
                    // Percentage written; e.g. 262144 of 1048576 bytes gives 262144 * 100 /
                    // 1048576 = 25.
                    msg.arg1 = (int) (writedSize * 100 / totalSize);

                    progressHandler.sendMessage(msg);
                }
            }

            output.flush();
        } catch (Exception e) {
            throwable = new PayException(4,
                    "下载文件失败：写文件异常，请稍后再试！:" + e.getMessage());
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
                throwable = new PayException(4,
                        "下载文件失败：写文件异常，请稍后再试！:" + e.getMessage());
            }
        }

        // The exception is kept and thrown only after finally has closed the stream; a close
        // failure replaces any earlier write error.
        if (throwable != null) {
            throw throwable;
        }

    }

    public static void downloadFile(Context context, String fileDir,
            Boolean useInternalStorage, String fileName, InputStream instream,
            long totalSize, Handler progressHandler) throws PayException {
        if (instream == null) {
            throw new PayException(3,
                    "下载文件失败：获取不到源数据，请稍后再试！");
        } else {
            // The temp file sits in the same directory as the target, so the rename stays within
            // one filesystem.
            String tempName = fileName + ".temp";
            writeStream(context, fileDir, useInternalStorage, tempName,
                    instream, totalSize, progressHandler);
            String outfileName = fileDir + fileName;
            String tempFileName = fileDir + tempName;
            renameFile(outfileName, tempFileName);
        }

    }

    /**
     * Target comes first and source second; returns false without touching anything when the
     * source is missing, and downloadFile ignores the result.
     */
    private static boolean renameFile(String toFileName, String fromFileName) {
        File toFile = new File(toFileName);
        File fromFile = new File(fromFileName);
        if (!fromFile.exists()) {
            return false;
        }

        if (toFile.exists()) {
            toFile.delete();
        }

        return fromFile.renameTo(toFile);
    }

    /**
     * 判断创建目录
     */
    public static File ensureDir(String dirPath) {
        File filepath = new File(dirPath);
        if (!filepath.exists()) {
            filepath.mkdirs();
        }
        return filepath;
    }
}

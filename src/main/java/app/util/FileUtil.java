/*
 * Static helpers over file paths: creating a file together with its parent directories, trimming a
 * file down to its last bytes, deleting, measuring size, and reading a UTF-8 text file into one
 * string with an HTML line break after each line. Each method takes a path string and builds its
 * own File, so calls share no state beyond the logging tag. resizeFile writes the kept tail into a
 * sibling file whose name ends in "-bak", deletes the original and renames the copy into its
 * place.
 */
package app.util;

import android.text.TextUtils;

import com.zjintelligent.commonlib.utils.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * @description: 文件相关方法
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    /**
     * Parent directories are made first because createNewFile fails when they are missing. Returns
     * false only when creation throws; a file that already exists gives true.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        if(!file.exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            if(!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 截断文件， destSize 截断后的大小
     * @param path
     * @param destSize
     */
    public static boolean resizeFile(String path, int destSize) {
        Logger.i(TAG, " resizeFile, path:"+path+", destSize:"+destSize);
        File file = new File(path);
        if(!file.exists() || file.length()<=destSize) {
            Logger.i(TAG, " resizeFile, file not exist, or file.length:"+file.length());
            return true;
        }

        long skipSize = file.length() - destSize;
        File bakFile = new File(path + "-bak");
        // deleteOnExit removes the backup at JVM exit if it is still there, for example after a
        // failed rename.
        bakFile.deleteOnExit();

        boolean result = false;
        try {
            bakFile.createNewFile();
            InputStream fis = new FileInputStream(file);
            OutputStream fos = new FileOutputStream(bakFile);

            fis.skip(skipSize);
            int iCount = 512*1024;
            byte[] buf = new byte[iCount];
            int s;
            while ((s = fis.read(buf)) > 0) {
                fos.write(buf, 0, s);
            }
            fos.close();
            fis.close();

            // The original is deleted before the rename, and the rename is tried only if that
            // delete succeeded.
            boolean bDel = file.delete();
            File fdst = new File(path);
            boolean bFileRename = false;
            if(bDel) {
                bFileRename = bakFile.renameTo(fdst);
            }
            result = (bDel && bFileRename);
            Logger.i(TAG, " resizeFile, destFile.length:"+fdst.length());
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return result;
    }

    /**
     * A null or empty path is ignored, and so is a path that does not exist.
     */
    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 返回文件长度
     * @param path 文件路径
     * @return long 文件长度,文件不存在时返回0
     */
    public static long getFileSize(String path) {
        // Stays 0 for a null or empty path, a missing path or a directory.
        long fileSize = 0;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                fileSize = file.length();
            }
        }
        return fileSize;
    }

    /**
     * Line terminators are dropped and "<br>" follows every line, so the text "a\nb" becomes
     * "a<br>b<br>". When an IOException occurs, the text read so far is returned, which is an
     * empty string if opening failed.
     */
    public static String readFileAsHtml(String fileName) {
        /* 读取数据 */
        String res = "";
        StringBuilder builder = new StringBuilder(res);
        // try-with-resources closes the file, and with it the reader on top, on every path.
        try (FileInputStream fis = new FileInputStream(new File(fileName))) {
            //Android获取一个用于打开文本文件的句柄
            InputStreamReader isr = new InputStreamReader(fis,"utf-8");
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine())!= null) {
                builder.append(line);
                builder.append("<br>");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
}

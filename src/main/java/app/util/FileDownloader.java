/*
 * Copies an HTTP URL's response body into an OutputStream in 1 KB chunks and reports start,
 * progress, finish or failure to an optional listener. downloadAsync runs the same copy on a new
 * thread, writing into a file whose old copy it deletes first.
 */
package app.util;

import com.zjintelligent.commonlib.utils.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    public interface DownloadListener {
        /**
         * total is the Content-Length reported by the connection, which is -1 when the server
         * sends none.
         */
        void onStart(int total);

        void onProgress(int total, int prog);

        void onFinish(int total);

        void onFailure();
    }

    /**
     * os is closed only when closeStream is true and the whole copy completes.
     */
    public static void downloadToStream(String urlStr, OutputStream os, boolean closeStream, DownloadListener listener) {
        InputStream inputStream = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            inputStream = httpConn.getInputStream();
            byte[] bytes = new byte[1024];
            int bytesRead = -1;
            int len = 0;
            int fileSize = httpConn.getContentLength();
            if (listener != null)
                listener.onStart(fileSize);
            while ((bytesRead = inputStream.read(bytes)) != -1) {
                os.write(bytes, 0, bytesRead);
                // len is the running byte count. For a 2500-byte body with full reads, progress
                // reports 1024, 2048, then 2500.
                len += bytesRead;
                if (listener != null)
                    listener.onProgress(fileSize, len);
            }
            inputStream.close();
            if (closeStream) os.close();
            if (listener != null)
                listener.onFinish(fileSize);
        } catch (Exception e) {
            // Any error ends in onFailure instead of onFinish, including an error status that
            // makes getInputStream throw.
            Logger.error("DownLoadUtils", e);
            if (listener != null)
                listener.onFailure();
        }
    }


    /**
     * Returns at once. The listener is called on the new worker thread, not the caller's thread.
     */
    public static void downloadAsync(final String url, String saveFileName, DownloadListener listener) {
        Logger.info("DownLoadUtils", " download, url:" + url + ",saveFileName:" + saveFileName);
        final File temp = new File(saveFileName);
        if (!temp.getParentFile().exists()) temp.getParentFile().mkdirs();
        // Removes any old file so the download starts from an empty file.
        temp.delete();
        final File tempFile = new File(saveFileName);
        new Thread() {
            @Override
            public void run() {
                try {
                    FileOutputStream os = new FileOutputStream(tempFile);
                    downloadToStream(url, os, true, listener);
                } catch (Exception e) {
                    // Only the FileOutputStream creation can fail here, because downloadToStream
                    // catches its own errors. In that case the listener gets no onFailure.
                    Logger.error("DownLoadUtils", e);
                }
            }
        }.start();
    }

}

/*
 * Checks a remote server for a newer app package, downloads it and asks the system to install it.
 * checkRemoteVer posts device and channel parameters and turns the JSON reply into a result for
 * updateCallback. That callback starts the updating screen when a package URL is given and shows a
 * toast otherwise. downloadFile writes to a temporary name in the app's external cache directory,
 * reports percent progress to the registered DownloadListener and renames the file when it
 * completes. installApk later finds the package by name in that same directory and hands it to the
 * package installer.
 */
package app.navi.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.storage.http.HttpClient;
import app.util.FileDownloader;
import app.util.SystemUtils;
import app.notice.ContextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zjintelligent.commonlib.utils.log.Logger;
import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox.view.ZboxUpdatingActivity;
import com.cyvivik.zbox2.R;

import java.io.File;
import java.io.FileFilter;

import okhttp3.Call;

public class UpdateManager {
    private final String logTag = UpdateManager.class.getSimpleName();

    private DownloadListener listener;
    private static UpdateManager instance;
    int downloadProgress = 0;

    private UpdateManager() {
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Removes partial downloads and earlier packages before a new download starts.
     */
    private void cleanOldFiles() {
        clearLastFiles("-tmp");
        clearLastFiles("apk");
    }

    /**
     * Uses the first cache file whose name contains apk; with none it returns without starting
     * anything, and otherwise the installer's outcome arrives in act's onActivityResult under
     * reqCode.
     */
    public void installApk(Activity act,int reqCode) {
        String apkPath = this.findDownloadedFile("apk");
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
        act.startActivityForResult(intent, reqCode);
    }

    public void checkRemoteVer(Activity activity, boolean isBeta, boolean needLoader, Dialog loadingDialog) {
        Logger.info(logTag, " checkRemoteVer, start.");
        // Showing the dialog is posted to the UI thread; both callbacks below dismiss it again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });

        HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String resStr) {
                Logger.info(logTag, " onSuccess," + resStr);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // An empty body counts as a reachable server with no update.
                if (TextUtils.isEmpty(resStr)) {
                    if (UpdateManager.this.updateCallback != null) {

                        UpdateManager.this.updateCallback.onResult(true, false, "", "");
                    }
                    return;
                }
                try {
                    JSONObject jo = JSON.parseObject(resStr);
                    UpdateResponse res = new UpdateResponse();
                    // code is read as an Integer and unboxed into an int, so a reply without code
                    // throws, falls into the catch below and is reported as no update.
                    res.code = jo.getInteger("code");
                    res.msg = jo.getString("msg");
                    res.updateDesc = jo.getString("updateDesc");
                    res.apkUrl = jo.getString("apkUrl");
                    Logger.info(logTag, " updateRes:" + res);
                    // A non-empty apkUrl alone means an update is offered; code and msg are only
                    // logged. Old packages are deleted before the result is reported.
                    if (!TextUtils.isEmpty(res.apkUrl)) {
                        UpdateManager.this.clearLastFiles("apk");
                        if (UpdateManager.this.updateCallback != null) {
                            UpdateManager.this.updateCallback.onResult(true, true, res.apkUrl, res.updateDesc);
                        }

                    } else {
                        if (UpdateManager.this.updateCallback != null) {

                            UpdateManager.this.updateCallback.onResult(true, false, "", "");
                        }
                    }
                } catch (Exception e) {
                    Logger.error(logTag, e);
                    if (UpdateManager.this.updateCallback != null) {

                        UpdateManager.this.updateCallback.onResult(true, false, "", "");
                    }
                }


            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (UpdateManager.this.updateCallback != null) {

                    UpdateManager.this.updateCallback.onResult(false, false, "", "");
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        };
        // The request carries the loader flag only when needLoader is set, the device info that
        // ContextUtils adds, and the beta channel only when isBeta is set.
        JSONObject jo = new JSONObject();
        if (needLoader) {
            jo.put("z_need_loader", "1");
            Log.i("zj", "load Recover Ver");
        }

        ContextUtils.putDeviceInfo(jo, activity);
        if (isBeta) {
            jo.put("z_c", "zjbeta");
        }
        Log.i("zj", "param:" + jo);
        String reqName = "updateReq";
        HttpClient.request(reqName, "https://update.example:9190/checkUpdate/zbox2", null, jo, callback);
        Logger.info(logTag, " checkRemoteVer, end.");
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Deletes each file in the download directory whose name ends with type. listFiles gives null
     * when the directory cannot be listed, and then nothing is deleted.
     */
    public void clearLastFiles(final String type) {
        FileFilter apkFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                Log.i("zj", "pathname:" + pathname);
                if (pathname.getName().endsWith(type)) {
                    return true;
                }

                return false;
            }
        };
        File[] files = new File(getDownloadDir()).listFiles(apkFilter);
        Log.i("zj", "clearLastFiles: t:" + type + ", getFileDir(): " + getDownloadDir() + ", files:" + files);
        if (files == null || files.length == 0) {
            return;
        }
        for (File f : files) {
            Log.i("zj", " clearLastFiles, type:" + type + ", del file:" + f.getPath());
            f.delete();
        }

    }

    /**
     * @param url 下载地址
     */
    public void downloadFile(String url) {
        Log.i(logTag, " downLoadFile, url:" + url);

        // Cleaning first removes any leftover temporary file or package before this download
        // writes.
        cleanOldFiles();

        String path = getFilePath(url);
        // Example: for a URL ending in /app.apk, path is the cache dir plus /app.apk and tempPath
        // is that path plus -tmp.
        String tempPath = path+"-tmp";


        FileDownloader.DownloadListener fdl = new FileDownloader.DownloadListener() {
            @Override
            public void onStart(int total) {
                // Progress restarts at zero for each download, so the first percent is forwarded.
                UpdateManager.this.downloadProgress = 0;
                if (UpdateManager.this.listener != null) {
                    UpdateManager.this.listener.onDownloadStart();
                }
            }

            @Override
            public void onProgress(int total, int process) {
                // Percent done uses float math, so 500 of 2000 bytes gives 25. Only a rise is
                // forwarded, so the listener sees each whole percent at most once per download,
                // always with 100 as the total.
                int pro = (int) (process * 100f / total);
                if (pro > UpdateManager.this.downloadProgress) {
                    Log.i(logTag, " onProcess, t:" + total + ", pro:" + process);
                    UpdateManager.this.downloadProgress = pro;
                    if (UpdateManager.this.listener != null) {
                        UpdateManager.this.listener.onProgress(100, UpdateManager.this.downloadProgress);
                    }

                }
            }

            @Override
            public void onFinish(int total) {
                // The temporary file takes its final name only once the download has finished.
                File tmp = new File(tempPath);
                File f = new File(path);
                f.deleteOnExit();
                tmp.renameTo(f);
                Log.i(logTag, " onSuc, filePath:" + f.getPath());
                if (UpdateManager.this.listener != null) {
                    UpdateManager.this.listener.onDownloadSuccess();
                }

            }

            @Override
            public void onFailure() {
                if (UpdateManager.this.listener != null) {
                    UpdateManager.this.listener.onDownloadFailed();
                }
            }
        };
        FileDownloader.downloadAsync(url, tempPath, fdl);
    }

    public String getFileName(String url) {
        // Keeps the leading slash, so getFilePath can append the result to the directory directly;
        // a URL with no slash makes substring(-1) throw.
        return url.substring(url.lastIndexOf("/"));
    }


    public String getFilePath(String url) {
        return getDownloadDir() + getFileName(url);
    }

    public String getDownloadDir() {
        return AppApplication.getInstance().getExternalCacheDir().getPath();
    }

    /**
     * Unlike clearLastFiles, this matches names that contain type anywhere. It returns the first
     * listed match, or an empty string when there is none or the directory cannot be listed.
     */
    public String findDownloadedFile(final String type) {

        FileFilter apkFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                if (fileName.contains(type)) {
                    return true;
                }

                return false;
            }
        };
        File[] files = new File(getDownloadDir()).listFiles(apkFilter);

        String fp = "";

        if (files != null && files.length > 0) {
            fp = files[0].getPath();
        }
        Logger.info(logTag, " getDownLoadFilePath, type:" + type + ", filePath:" + fp);
        return fp;
    }


    /**
     * Receives download events; onProgress gets 100 and the current percent.
     */
    public interface DownloadListener {
        void onDownloadStart();

        void onProgress(int t, int p);

        void onDownloadFailed();

        void onDownloadSuccess();
    }


    /**
     * Default handling of check results: an offered update opens the updating screen with its URL
     * and description, a reachable server with no update shows the no-update toast, and a failed
     * request shows the network error toast.
     */
    UpdateCallback updateCallback = new UpdateCallback() {
        @Override
        public void onResult(boolean curServerSuccess, boolean curShouldUpdate, String url, String desc) {
            if (curServerSuccess && curShouldUpdate) {
                Logger.info(logTag, " onGetServerRes, targetUrl:" + url + ", desc" + desc);
                ZboxUpdatingActivity.start(AppApplication.getInstance(), "downloadApk", desc, url, "");
            } else if (curServerSuccess && !curShouldUpdate) {
                String msg = AppApplication.getInstance().getResources().getString(R.string.no_need_to_update);
                SystemUtils.showToastCenter(AppState.getInstance().getToast(), msg);
            }
            if (!curServerSuccess) {
                String msg = AppApplication.getInstance().getResources().getString(R.string.update_network_404);
                SystemUtils.showToastCenter(AppState.getInstance().getToast(), msg);
            }


        }
    };


    public interface UpdateCallback {
        void onResult(boolean curServerSuccess, boolean curShouldUpdate, String url, String desc);

    }

    /**
     * Fields read from the update reply; only apkUrl, updateDesc and the log line use them here.
     */
    static class UpdateResponse {
        public int code;
        public String msg;
        public String updateDesc;
        public String apkUrl;
        public String apkVer;

        @Override
        public String toString() {
            return "UpdateRes{" +
                    "code=" + code +
                    ", msg='" + msg + '\'' +
                    ", updateDesc='" + updateDesc + '\'' +
                    ", apkUrl='" + apkUrl + '\'' +
                    ", apkVer='" + apkVer + '\'' +
                    '}';
        }
    }
}

/*
 * Holds one shared setup object that, on its first init call only, stores the context and builds
 * the cloud storage SDK's service configuration with a fixed app id, region and debug output;
 * later init calls return at once. It also hands out the shared log file path after passing it
 * through FileUtil.resizeFile.
 */
package app.navi.ui;

import android.content.Context;
import android.os.Handler;

import app.storage.StoragePaths;
import app.util.FileUtil;

public class CloudSetup {
    public static final String logFile = StoragePaths.logFile;

    public interface SetupListener {
        void onFailed(String msg);

        void onSuccess();

        void onProgress(int code);
    }

    interface Marker {

    }
    private static CloudSetup instance = new CloudSetup();
    private Context context;
    private CloudSetup(){
        new Marker() {};
    }

    private void initCloud() {
        com.tencent.cos.xml.CosXmlServiceConfig.Builder cosXmlServiceConfig = new com.tencent.cos.xml.CosXmlServiceConfig.Builder();

        // app id and region of the cloud service
        cosXmlServiceConfig.setAppidAndRegion("YOUR_APP_ID","ap-guangzhou");

        cosXmlServiceConfig.setDebuggable(true);
        cosXmlServiceConfig.builder();
    }

    public String getLogFile() {
        // The limit passed here is 4 * 1024 * 1024 = 4194304 bytes.
        FileUtil.resizeFile(logFile,4*1024*1024);
        return logFile;

    }
    public static  CloudSetup getInstance() {
        return instance;
    }
    public void init(Context ctx, Handler h) {
        if (context != null) {
            return;
        }
        context = ctx;
        initCloud();


    }
}

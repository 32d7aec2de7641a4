package app.navi.ui;

import android.content.Context;
import android.os.Handler;

import app.storage.StoragePaths;
import app.util.FileUtil;

public class CloudSetup {
    public static final String cacheDir = StoragePaths.logFile;

    public interface SetupListener {
        void onText(String msg);

        void onReady();

        void onCode(int code);
    }

    interface Marker {

    }
    private static CloudSetup instance = new CloudSetup();
    private Context context;
    private CloudSetup(){
        new Marker() {};
    }

    private void initCloud() {
        b.a.a.a.a_2.a_3 cosXmlServiceConfig = new b.a.a.a.a_2.a_3();

        // app id and region of the cloud service
        cosXmlServiceConfig.a("YOUR_APP_ID","ap-guangzhou");

        cosXmlServiceConfig.a(true);
        cosXmlServiceConfig.a();
    }

    public String getCacheDir() {
        FileUtil.resizeFile(cacheDir,4*1024*1024);
        return cacheDir;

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

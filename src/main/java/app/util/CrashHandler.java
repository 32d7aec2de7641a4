/*
 * Installs itself as the process-wide default uncaught exception handler and keeps the handler it
 * replaced. On a crash it collects the app version and the values of Build's declared fields into
 * a shared map. It then appends those values and the throwable's cause chain to the log file named
 * by StoragePaths, waits three seconds and kills the process. init must run with a Context before
 * any crash, because collecting device info reads from it. The map lives as long as the singleton,
 * so entries stay between calls.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import app.storage.StoragePaths;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrashHandler implements UncaughtExceptionHandler {

    //系统默认的UncaughtException
    private UncaughtExceptionHandler defaultHandler;
    //CrashHandler实例
    private static CrashHandler INSTANCE = new CrashHandler();
    //程序上下文对象
    private Context context;
    //用来存储设备信息和异常信息
    private Map<String, String> infoMap = new HashMap<>();

    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    /**
     * 保证单例模式
     */
    private CrashHandler() {
    }

    /**
     * 单例模式
     *
     * @return CrashHandler
     */
    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();//获取系统默认的UncaughtExceptionHandler
        // From here on, every thread without its own handler reports crashes to this instance.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable. Only then, and only if a
        // previous handler existed, is the crash passed on; every other path ends the process.
        if (!handleException(ex) && defaultHandler != null) {
            //如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // This runs on the crashing thread, so it blocks that thread for three seconds
                // before the process ends.
                Thread.sleep(3000);//让程序继续运行3秒再退出
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            // Reached only if killProcess returns without ending the process.
            System.exit(1);
        }
    }

    /**
     * 自定义异常处理，包含收集设备信息，保存异常日志到本地文件
     *
     * @param ex Throwable
     * @return true:如果处理了该异常信息;否则返回false
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        //收集设备参数信息
        collectDeviceInfo(context);
        //保存日志到本地文件
        saveCrashLog(ex);
        return true;
    }

    /**
     * 保存异常日志信息到本地文件
     *
     * @param ex Throwable
     * @return 返回null或文件名称
     */
    private String saveCrashLog(Throwable ex) {
        // Map lines come out as key = value in HashMap iteration order, which is unspecified.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entryItem : infoMap.entrySet()) {
            String key = entryItem.getKey();
            String value = entryItem.getValue();
            sb.append(key + " = " + value + "\n");
        }
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        Throwable cause = ex;
        // printStackTrace also prints nested causes. So for an exception A caused by B, the output
        // is A's trace with B's Caused-by section, followed by B's trace on its own.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        FileWriter fw = null;
        try {
            String time = dateTimeFormat.format(System.currentTimeMillis());
            String date = dateFormat.format(new Date());
            // Entry layout: the device map lines, a start marker, the time, the stack traces, then
            // an end marker.
            sb.append("-------<exception start>------<\\n").append("Time: ").append(time).append("\r\n").append(result).append("\r\n")
                    .append("------<exception end>---------");

            // Writes only when external storage is mounted. Otherwise nothing is written, but the
            // method still returns the file name.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = StoragePaths.logFile;
                File dir = new File(path).getParentFile();
                // Creates the logs folder on first use. The result of mkdirs is not checked, so a
                // failure shows up as an exception from FileWriter, which is caught below.
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                // Append mode keeps earlier crash entries in the same file.
                fw = new FileWriter(path, true);
                fw.write(sb.toString());
            }
            // The returned name is fixed, and handleException ignores it.
            return "log.txt";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when building or writing the entry threw.
        return null;
    }

    /**
     * 收集设备信息
     *
     * @param ctx Context
     */
    private void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();//获得包管理器
            // Only the version fields of the returned info are read.
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);//得到该应用的信息
            if (pi != null) {
                // A missing versionName is stored as the text null, so every map value stays
                // non-null.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                infoMap.put("VersionName", versionName);
                infoMap.put("VersionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // field.get(null) reads static fields. Instance fields throw NullPointerException, which
        // is caught, and that field is skipped.
        Field[] fields = Build.class.getDeclaredFields();//反射机制
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // A later crash overwrites entries under the same key, so the map holds one entry
                // per field.
                infoMap.put(field.getName(), field.get(null).toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

}

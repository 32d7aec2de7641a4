/*
 * Static helpers: checking a native library file against an expected digest, matching four fixed
 * USB vendor/product pairs and polling for USB permission, sending broadcasts with optional string
 * extras, adding a 1x1 overlay window, reading small assets, packing a dotted version into an
 * integer, and filling a fastjson object with app and OS fields. The class keeps no state of its
 * own. Several methods reach the application through AppApplication.getInstance(), so that
 * instance must exist before they are called. requestUsbPermissionUntilGranted keeps working after
 * it returns, through a Runnable that reposts itself on the given handler.
 */
package app.notice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.cyvivik.zbox.application.AppApplication;
import com.cyvivik.zbox2.R;

import app.util.SystemUtils;

import dalvik.system.BaseDexClassLoader;

import com.zjintelligent.commonlib.utils.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextUtils {
    /**
     * Returns false when the loader cannot locate libName, or when libCrc differs (ignoring case)
     * from the string SystemUtils.md5OfFile gives for the located file. A null digest also fails
     * the comparison. Returns true when the loader is null, so the check is skipped rather than
     * failed. A null libCrc throws NullPointerException once the comparison is reached.
     */
    public static boolean checkNativeLibCrc(String libName, String libCrc) {
        BaseDexClassLoader classLoader = (BaseDexClassLoader) AppApplication.getInstance()
                .getApplicationContext().getClassLoader();
        if (null == classLoader) {
            Logger.warn("acme",
                    "checkLoadLib baseDexcl cast Err, libName:" + libName
                            + ", loader:" + AppApplication.getInstance().getApplicationContext().getClassLoader().getClass().getSimpleName());
            return true;
        }
        String libPath = classLoader.findLibrary(libName);
        if (TextUtils.isEmpty(libPath)) {
            Logger.warn("acme", "checkLoadLib fail. lib not found! libName:" + libName);
            return false;
        }
        String fileCrc = SystemUtils.md5OfFile(libPath);
        if (libCrc.equalsIgnoreCase(fileCrc)) {
            return true;
        } else {
            Logger.warn("acme", "checkLoadLib fail. libName:" + libName + ", crc:" + libCrc);
            return false;
        }
    }

    /**
     * Each of these four checks matches one fixed vendor ID and product ID pair. All four share
     * vendor 1317 and differ only in product ID.
     */
    public static boolean isKnownUsbDevice1(UsbDevice device) {
        return (1317 == device.getVendorId()) && (42151 == device.getProductId());
    }

    public static boolean isKnownUsbDevice2(UsbDevice device) {
        return (1317 == device.getVendorId()) && (42152 == device.getProductId());
    }

    public static boolean isKnownUsbDevice3(UsbDevice device) {
        return (1317 == device.getVendorId()) && (42407 == device.getProductId());
    }

    public static boolean isKnownUsbDevice4(UsbDevice device) {
        return (1317 == device.getVendorId()) && (42408 == device.getProductId());
    }

    public static boolean isSupportedUsbDevice(UsbDevice usbDevice) {
        return isKnownUsbDevice1(usbDevice)
                || isKnownUsbDevice2(usbDevice)
                || isKnownUsbDevice3(usbDevice)
                || isKnownUsbDevice4(usbDevice);
    }

    /**
     * Produces " action: A, " followed by " key ='value', " for every extra. With no extras, only
     * the action part is returned.
     */
    public static String describeIntent(Intent intent) {
        String desc = " action: " + intent.getAction() + ", ";
        if (intent != null && intent.getExtras() != null && intent.getExtras().keySet() != null) {
            for (String key : intent.getExtras().keySet()) {
                desc += " " + key + " ='"+ intent.getExtras().get(key) + "', ";
            }
        }
        return desc;
    }

    /**
     * Does nothing if context, handler or device is null, or if permission is already held.
     * Otherwise, after delay ms, the Runnable stops if the device name is gone from the manager's
     * device list or permission has been granted. If neither is true, it requests permission with
     * a one-shot broadcast PendingIntent for permissionAction and reposts itself after retry ms.
     * The request therefore repeats every retry ms until the device is detached or permission is
     * granted.
     */
    public static void requestUsbPermissionUntilGranted(final Context context, final Handler handler,
                                                        int delay, final int retry,
                                                        final UsbDevice device, final String permissionAction) {
        if (context == null || handler == null || device == null) {
            Logger.warn("ContextUtilsApp", " reqUsbPermissionUntilHas, params Err!");
            return;
        }

        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager.hasPermission(device)) {
            Logger.warn("ContextUtilsApp", " usbDev has-Permission! return. vid:" + Integer.toHexString(device.getVendorId()) + ", pid:" + Integer.toHexString(device.getProductId()));
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!manager.getDeviceList().containsKey(device.getDeviceName())) {
                    Logger.warn("ContextUtilsApp", " usbDev removed! return." + Integer.toHexString(device.getVendorId()) + ":" + Integer.toHexString(device.getProductId()));
                    return;
                }
                if (manager.hasPermission(device)) {
                    Logger.warn("ContextUtilsApp", " usbDev has-Permission! return." + Integer.toHexString(device.getVendorId()) + ":" + Integer.toHexString(device.getProductId()));
                    return;
                }
                Intent intent = new Intent(permissionAction);
                // Limits delivery of the permission result to receivers in this app's package.
                intent.setPackage(context.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                manager.requestPermission(device, pi);
                Logger.debug("acme", " checkUsbP, req " + Integer.toHexString(device.getVendorId()) + ":" + Integer.toHexString(device.getProductId()));
                // Reposting this same Runnable means every later pass repeats the removal and
                // permission checks before asking again.
                handler.postDelayed(this, retry);
            }
        }, delay);
    }

    public static void sendCommandBroadcast(Context context, String action, String status) {
        sendBroadcast(context, action, "", status, "", "");
    }

    public static void sendPhoneTypeBroadcast(Context context, String action, String com, String type) {
        sendBroadcast(context, action, com, "", type, "");
    }

    public static void sendModeBroadcast(Context context, String action, String mode) {
        sendBroadcast(context, action, "", "", "", mode);
    }

    /**
     * An extra is added only when its value is non-empty, so null and "" both leave the key out;
     * the public wrappers pass "" for the extras they do not set. Example:
     * sendPhoneTypeBroadcast(ctx, a, "c1", "t") sends action a with command=c1 and phoneType=t,
     * and no status or mode.
     */
    private static void sendBroadcast(Context context, String action, String command, String status, String type, String mode) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (!TextUtils.isEmpty(command)) {
            intent.putExtra("command", command);
        }
        if (!TextUtils.isEmpty(status)) {
            intent.putExtra("status", status);
        }
        if (!TextUtils.isEmpty(type)) {
            intent.putExtra("phoneType", type);
        }
        if (!TextUtils.isEmpty(mode)) {
            intent.putExtra("mode", mode);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Adds a non-focusable 1x1 view at offset (1,1) as a system alert window through the
     * application's WindowManager; nothing here removes it. Adding a TYPE_SYSTEM_ALERT window
     * needs the permission to draw over other apps, or addView fails.
     */
    public static void addBlankOverlay(Context context) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.view_blank_1_1, null, false);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        params.width = 1;
        params.height = 1;
        params.x = 1;
        params.y = 1;
        WindowManager windowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, params);
    }

    /**
     * Returns null when the asset cannot be opened or read (the IOException is logged), or when
     * available() reports more than 1 MiB (1048576 bytes). Otherwise the buffer is sized from
     * available() and filled by a single read.
     */
    public static byte[] readAssetBytes(String name) {
        byte[] bytes = null;
        try {
            InputStream is = AppApplication.getInstance().getAssets().open(name);
            int length = is.available();
            if (length > 1024 * 1024) {
                return null;
            }
            bytes = new byte[length];
            is.read(bytes);
        } catch (IOException e) {
            Log.e("acme", "getAssertFile Err," + e.getMessage());
        }
        return bytes;
    }

    /**
     * Packs the first a.b.c match found by extractVersion into a*10000 + b*100 + c. Example:
     * "V2.10.3_beta" gives 2.10.3, and 2*10000 + 10*100 + 3 = 21003. Null, empty or unmatched
     * input returns -1, because "" splits into one part. Each part has at most two digits, so the
     * result never exceeds 999999.
     */
    public static int parseVersionCode(String version) {
        if (TextUtils.isEmpty(version)) return -1;
        String[] parts = extractVersion(version).split("\\.");
        if (parts.length == 3) {
            return Integer.valueOf(parts[0]) * 10000
                    + Integer.valueOf(parts[1]) * 100
                    + Integer.valueOf(parts[2]);
        }
        return -1;
    }

    /**
     * Takes the first three dot-separated groups of one or two digits, with no anchors, so longer
     * digit runs are cut: "123.4.5" yields "23.4.5" and "1.2.345" yields "1.2.34". Returns "" when
     * nothing matches.
     */
    public static String extractVersion(String version) {
        if (TextUtils.isEmpty(version)) return "";
        Pattern p = Pattern.compile("\\d{1,2}\\.\\d{1,2}\\.\\d{1,2}");
        Matcher m = p.matcher(version);
        return m.find() ? m.group(0) : "";
    }

    /**
     * Searches the whole build fingerprint for RK3188, ignoring case. Returns false when the
     * fingerprint is null or empty.
     */
    public static boolean isRk3188Platform() {
        if (!TextUtils.isEmpty(Build.FINGERPRINT))
            return Build.FINGERPRINT.toUpperCase().contains("RK3188");
        return false;
    }

    /**
     * Writes version code and name, channel id, SDK level, manufacturer, fingerprint, language,
     * current epoch milliseconds and package name under fixed short keys, replacing any earlier
     * values under those keys. os_sdk and hu_ms are stored as strings.
     */
    public static void putDeviceInfo(JSONObject json, Context ctx) {
        String channelId = SystemUtils.getChannelId(ctx);
        json.put("z_vc", SystemUtils.getVersionCode(ctx));
        json.put("z_vn", SystemUtils.getVersionName(ctx));
        json.put("z_c", channelId);
        json.put("os_sdk", "" + Build.VERSION.SDK_INT);
        json.put("os_mf", Build.MANUFACTURER);
        json.put("os_fp", Build.FINGERPRINT);
        json.put("os_lan", SystemUtils.getLanguage2());
        json.put("hu_ms", System.currentTimeMillis() + "");
        json.put("z_packn", SystemUtils.getPackageName(ctx));
    }
}

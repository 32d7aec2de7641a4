/*
 * Static helpers for the app: device and package info from Build and PackageManager, MD5 hex
 * digests of streams and files, hex dumps of bytes, toast display, network and storage checks,
 * locale-based language codes, time formatting, and in-place edits of little-endian 16-bit PCM
 * buffers. The methods share no state. The package lookups log failures through Logger and return
 * an empty string or null instead of throwing.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.zjintelligent.commonlib.utils.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class SystemUtils {

    /**
     * Joins maker, product and OS release with underscores, for example MAKER_PRODUCT_13.
     */
    public static String getDeviceTag() {
        StringBuilder sb = new StringBuilder();
        sb.append(Build.MANUFACTURER).append("_");
        sb.append(Build.PRODUCT).append("_");
        sb.append(Build.VERSION.RELEASE);
        return sb.toString();
    }

    public static String getPackageName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Reads the name back from the package info, so on success it equals
            // context.getPackageName().
            return packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("ContextUtils", e);
            return "";
        }
    }

    public static String md5OfStream(InputStream inputStream) {
        if (inputStream == null) return "";
        try {
            // Relies on available() for both the empty check and the loop. A stream reporting 0
            // available bytes gives an empty string, and reading stops as soon as available()
            // reports 0.
            int len = inputStream.available();
            if (len <= 0) return "";
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int bufferSize = 100 * 1024;
            byte[] buffer = new byte[bufferSize];
            while (inputStream.available() > 0) {
                // Shrinks the buffer to the remaining count. For example, 250 KB available is read
                // as 100 KB, 100 KB, then a 50 KB buffer.
                if (buffer.length > inputStream.available())
                    buffer = new byte[inputStream.available()];
                int read = inputStream.read(buffer);
                // Hashes only the count actually read, so a short read adds no stale buffer bytes.
                digest.update(buffer, 0, read);
            }
            byte[] md5 = digest.digest();
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                // Masks to 0..255 and pads values below 16 with a leading zero, so each byte gives
                // two hex digits (0x0a becomes 0a) and the result has 32 characters.
                int val = md5[i] & 0xff;
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            return hexValue.toString();
        } catch (Exception e) {
            Logger.error("ContextUtils", e);
            return "";
        }
    }

    public static String md5OfFile(String filename) {
        try {
            File f = new File(filename);
            // A missing file gives an empty string, the same as an empty or unreadable one.
            if (!f.exists()) return "";
            // try-with-resources closes the stream once hashing returns.
            try (FileInputStream in = new FileInputStream(f)) {
                return md5OfStream(in);
            }
        } catch (Exception e) {
            Logger.error("acme", "getFileMd5 Err, path:" + filename, e);
            return "";
        }
    }

    /**
     * Wraps one string. value is package-private, so it can be reached only inside app.util.
     */
    static public class Tag {
        public Tag(String v) {
            value = v;
        }

        String value;
    }

    /**
     * Each byte becomes two uppercase hex digits followed by a space, so the bytes 0x0a and 0xff
     * give 0A FF with a trailing space.
     */
    static public String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            String extra = Integer.toHexString(b[i] & 0xFF);
            if (extra.length() == 1) {
                extra = "0" + extra;
            }
            sb.append(extra);

            sb.append(" ");
        }
        return sb.toString().toUpperCase();
    }

    public static String bytesToHexRange(byte[] b, int bytes, int maxLen) {

        // The count is clamped first to the array length, then to maxLen. For example, a 10-byte
        // array with bytes 20 and maxLen 4 dumps the first 4 bytes.
        if (bytes > b.length) bytes = b.length;

        bytes = bytes > maxLen ? maxLen : bytes;
        byte[] temp = Arrays.copyOfRange(b, 0, bytes);
        return bytesToHex(temp);
    }

    public static void showToast(Toast toast, String txt) {
        showToastAt(toast, txt, Toast.LENGTH_SHORT, -1);
    }

    public static void showToastCenter(Toast toast, String txt) {
        showToastAt(toast, txt, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    public static void showToastAt(Toast toast, String txt, int duration, int gravity) {
        // A null toast is ignored. Passing the same Toast each time replaces its text and
        // duration.
        if (toast != null) {
            toast.setText(txt);
            toast.setDuration(duration);
            // A gravity of -1 leaves the toast's current position untouched.
            if (gravity != -1) toast.setGravity(gravity, 0, 0);
            toast.show();
        }
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting also counts as connected.
            if (null != netInfo && netInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }


    // Scales 8-bit or 16-bit little-endian PCM samples in place, clamping to the sample range.
    public static byte[] scaleSamples(byte[] data, float scale, int bit) {

        // Any bit value other than 8 or 16 leaves data unchanged, though the loop still walks it
        // in 2-byte steps.
        int sampleSize = 2;
        if (bit == 8) sampleSize = 1;
        for (int i = 0; i < data.length; i += sampleSize) {
            short amplitude = 0;
            switch (bit) {
                case 16:
                    // An odd-length 16-bit buffer is returned unscaled. The check fires on the
                    // first sample, before anything changes.
                    if (data.length % 2 != 0) return data;
                    // Rebuilds the signed sample from low byte i and high byte i+1. For example,
                    // bytes 0x00,0x40 give 16384; scale 2.5 gives 40960, which is clamped to 32767
                    // and written back as 0xFF,0x7F.
                    amplitude = (short) ((data[i + 1] & 0xff) << 8 | data[i] & 0xff);
                    int scaled = (int) (amplitude * scale);
                    if (scaled > Short.MAX_VALUE) scaled = Short.MAX_VALUE;
                    if (scaled < Short.MIN_VALUE) scaled = Short.MIN_VALUE;
                    data[i + 1] = (byte) ((scaled >> 8) & 0xff);
                    data[i] = (byte) (scaled & 0xff);
                    break;
                case 8:
                    amplitude = data[i];
                    // Treats the byte as a signed sample. The compound assignment multiplies in
                    // float and narrows back to short, so 100 times 1.5 gives 150, which is then
                    // clamped to 127.
                    amplitude *= scale;
                    if (amplitude > Byte.MAX_VALUE) amplitude = Byte.MAX_VALUE;
                    if (amplitude < Byte.MIN_VALUE) amplitude = Byte.MIN_VALUE;
                    data[i] = (byte) (amplitude);
                    break;
                default:
                    break;
            }

        }
        return data;
    }

    // Copies the first ch bytes of every (2 * ch)-byte frame into a buffer of half the input size.
    public static byte[] extractChannel(byte[] data, int ch) {
        int sampleSize = 2;
        // Output is half the input length. If the length check fails, it comes back all zeros.
        byte[] bytesR = new byte[data.length / 2];
        // Needs an even length divisible by 2 * ch, so ch 2 needs a multiple of 4. A ch of 0
        // throws ArithmeticException from the modulo.
        if (data.length % 2 == 0 && data.length % (sampleSize * ch) == 0) {
            for (int i = 0; i < data.length; i += (sampleSize * ch)) {
                for (int ci = 0; ci < ch; ci++) {
                    // Frame start i maps to output index i/2. With ch 2, input bytes 0,1,4,5,8,9
                    // land at output positions 0 to 5.
                    bytesR[i / 2 + ci] = data[i + ci];
                }

            }
        }
        return bytesR;
    }

    public static boolean isExternalStorageMounted() {
        // Compares case-insensitively with MEDIA_MOUNTED, so a read-only mount counts as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState());
    }

    public static String getExternalStorageDir() {
        // Null when not mounted. StoragePaths builds its paths from this value once, at class
        // load.
        return isExternalStorageMounted() ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
    }

    public static boolean isChineseLocale() {
        String language = Locale.getDefault().getLanguage();
        // An empty language counts as Chinese. All three constants share the zh language code, so
        // Traditional Chinese locales also return true.
        return TextUtils.isEmpty(language) || language.equalsIgnoreCase(Locale.CHINA.getLanguage())
                || language.equalsIgnoreCase(Locale.CHINESE.getLanguage())
                || language.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.getLanguage());

    }

    public static String getChannelId(Context context) {
        String channelId = null;
        try {
            // Reads a manifest meta-data entry. The result is null if the entry is absent, is not
            // a string, or the lookup throws.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                channelId = appInfo.metaData.getString("TD_CHANNEL_ID");
            }
        } catch (Exception e) {
            Logger.error("ContextUtils", e);
        }
        return channelId;
    }

    public static String getVersionCode(Context context) {
        String s = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode as decimal text, left as an empty string on any failure.
            s = String.valueOf(packageInfo.versionCode);
        } catch (Exception e) {
            Logger.error("ContextUtils", e);
        }
        return s;
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Can be null when the manifest sets no version name.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("ContextUtils", e);
            return "";
        }
    }

    /**
     * Returns "zh", "zh-tra" or "en" for the default locale's language.
     */
    public static String getLanguage2() {
        String language = Locale.getDefault().getLanguage();

        // An empty language defaults to zh, matching isChineseLocale.
        if (TextUtils.isEmpty(language))
            language = "zh";
        else {
            String language2 = "en";
            language = language.toUpperCase();
            // Traditional Chinese shares the "zh" language code, so the country tells it apart.
            boolean traditional = Locale.TRADITIONAL_CHINESE.getCountry().equals(Locale.getDefault().getCountry());
            // Traces: zh with country TW gives zh-tra, zh with CN gives zh, and fr gives en.
            if (!traditional && (language.equalsIgnoreCase(Locale.CHINA.getLanguage()) ||
                    language.equalsIgnoreCase(Locale.CHINESE.getLanguage()) ||
                    language.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.getLanguage()))) {
                language2 = "zh";
            } else if (language.equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.getLanguage())) {
                language2 = "zh-tra";
            }
            language = language2;
        }
        return language;
    }

    public static String formatNow(String pattern) {
        // With no pattern, uses yyMMdd_k_mm_ss in the default locale. k is the hour from 1 to 24,
        // so 00:30:15 ends in _24_30_15.
        SimpleDateFormat formatter = TextUtils.isEmpty(pattern) ? new SimpleDateFormat("yyMMdd_k_mm_ss") : new SimpleDateFormat(pattern);
        return formatter.format(new Date());
    }


    public static String getSystemInfo() {
        StringBuilder sb = new StringBuilder();
        // Joins the SDK level, maker and build fingerprint with HTML line-break tags and ends with
        // a closing bracket.
        sb.append("SDK:" + Build.VERSION.SDK_INT).append("<br>")
                .append(Build.MANUFACTURER).append("<br>")
                .append(Build.FINGERPRINT).append("]");
        return sb.toString();
    }

}

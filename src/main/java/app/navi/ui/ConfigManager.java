/*
 * Static facade over one SharedPreferences file named user_domain. Each setting is a getter with a
 * fixed default and a setter that commits immediately. init must run before any accessor, because
 * the static store is assigned only in the constructor; before that, every call hits a null store.
 * The first context passed to init is used, and later init calls are ignored. AppState reads
 * several of these values and caches or maps them: initPhoneT, hasFK, the knob settings, screen
 * size and the OEM icon path.
 */
package app.navi.ui;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import app.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.zjintelligent.commonlib.utils.log.Logger;

import java.util.HashMap;

/**
 * 应用配置统一门面 (Facade)。
 *
 * <p>上层通过静态方法读写配置，无需关心底层存储细节。</p>
 *
 * <h3>域划分：</h3>
 * <ul>
 *   <li>屏幕参数 — setScreenH/W, getScreenH/W, isVerticalScreen</li>
 *   <li>App 行为 — isOpenApp, isNavigationSoundUp, isPcExpand, isAgreeDeclaration, isFirstStart, isNotice</li>
 *   <li>链接模式 — setListeningMode, isZknobRightHand, isZknobHandDirection, isDriverLeft</li>
 *   <li>VR / 软硬解 — isWhClassic, isVrLow, isOnlySoftVDecode</li>
 *   <li>手势 / 体感 — isCanUseGestureAndKnob, isAppInGestureShow, isGestureAnimationAndVolume</li>
 *   <li>麦克风 — isMicGain, isUseMic</li>
 *   <li>键盘 — getKeycodeMap, getKeyRefs, saveKeyCodeMap</li>
 *   <li>OEM 定制 — setOemIcomName/Path, isNonAoaDevice</li>
 *   <li>音量 — getVolume, setCacheVolume</li>
 * </ul>
 *
 * <p>底层存储: "user_domain" (PrefStore)</p>
 */
public class ConfigManager {
    private static ConfigManager instance;
    /**
     * Static, but assigned in the instance constructor, so it exists only after the first init
     * call.
     */
    private static PrefStore prefs;

    private ConfigManager(Context ctx) {
        prefs = new PrefStore(ctx, "user_domain");
    }

    /**
     * Double-checked creation: the lock is taken only while instance is still null.
     */
    public static void init(Context ctx) {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager(ctx);
                }
            }
        }
    }

    /** 空实现 */
    public static void refresh() {
    }

    public static void setScreenH(int height) {
        // Written by AppState.setScreenH. Reading back 0 means nothing was stored.
        prefs.putInt("screenH", height);
    }

    public static int getScreenH() {
        return prefs.getInt("screenH", 0);
    }

    public static void setScreenW(int width) {
        prefs.putInt("screenW", width);
    }

    public static int getScreenW() {
        return prefs.getInt("screenW", 0);
    }

    public static boolean isUseMic() {
        return prefs.getBoolean("useMic", false);
    }

    public static void setUseMic(boolean enabled) {
        prefs.putBoolean("useMic", enabled);
    }

    public static boolean isOnlySoftVDecode() {
        return prefs.getBoolean("onlySoftVDecode", false);
    }

    public static void setOnlySoftVDecode(boolean value) {
        prefs.putBoolean("onlySoftVDecode", value);
    }

    public static boolean isNavigationSoundUp() {
        return prefs.getBoolean("navigationSoundUp", true);
    }

    public static void setNavigationSoundUp(boolean enabled) {
        prefs.putBoolean("navigationSoundUp", enabled);
    }

    public static boolean isNonAoaDevice(UsbDevice device) {
        // The key is the vendor and product ids in lowercase hex without padding. For example,
        // vendor 4660 and product 22136 give 1234-5678.
        String key = Integer.toHexString(device.getVendorId()) + "-" + Integer.toHexString(device.getProductId());
        String val = prefs.getString(key, "");
        Log.i("App", " getIfAOANotSupport :" + key + ", rs:" + val);
        // Any non-empty stored value counts as a mark. The text written by addNonAoaDevice is
        // never compared.
        return !TextUtils.isEmpty(val);
    }

    /**
     * Only the non-empty value matters to isNonAoaDevice. This class offers no way to clear the
     * mark.
     */
    public static void addNonAoaDevice(UsbDevice device) {
        String key = Integer.toHexString(device.getVendorId()) + "-" + Integer.toHexString(device.getProductId());
        prefs.putString(key, "aoa-not-support");
        Log.i("App", " setAOANotSupport :" + key);
    }

    public static boolean isAppInGestureShow() {
        return prefs.getBoolean("appInGesture-show", true);
    }

    public static void setAppInGestureShow(boolean enabled) {
        prefs.putBoolean("appInGesture-show", enabled);
    }

    public static HashMap<Integer, Integer> getKeyRefs() {
        // Returns null, not an empty map, when nothing is stored. The raw HashMap is returned
        // through an unchecked conversion, so the Integer key and value types are not verified.
        String json = prefs.getString("key_refs", "");
        if (!StringUtil.isEmpty(json)) {
            return JSON.parseObject(json, HashMap.class);
        }
        return null;
    }

    public static void saveKeyCodeMap(HashMap<Integer, Integer> map) {
        // A null or empty map is ignored, so this cannot clear a saved mapping. Otherwise the JSON
        // replaces the key_refs text that getKeyRefs reads.
        if (map == null || map.size() == 0) {
            return;
        }
        String content = JSON.toJSONString(map);
        Logger.info("ConfigManager", "saveKeyCodeMap...content:" + content);
        prefs.putString("key_refs", content);
    }

    public static boolean isCanUseGestureAndKnob() {
        return prefs.getBoolean("canUseGestureAndKnob", true);
    }

    public static void setCanUseGestureAndKnob(boolean enabled) {
        prefs.putBoolean("canUseGestureAndKnob", enabled);
    }

    public static HashMap<Integer, Integer> getKeycodeMap() {
        // Reads keycode_map, a different key from the key_refs written by saveKeyCodeMap.
        String json = prefs.getString("keycode_map", "");
        if (!StringUtil.isEmpty(json)) {
            return JSON.parseObject(json, HashMap.class);
        }
        return null;
    }

    public static boolean isFirstStart() {
        return prefs.getBoolean("is_first_start", true);
    }

    public static void setFirstStart(boolean first) {
        prefs.putBoolean("is_first_start", first);
    }

    public static boolean isHasFK() {
        // Read by AppState.hasFkCached, which keeps a true result in memory. Storing false here
        // does not change that cache.
        return prefs.getBoolean("hasFK", false);
    }

    public static void setHasFK(boolean hasFK) {
        prefs.putBoolean("hasFK", hasFK);
    }

    public static boolean isAgreeDeclaration() {
        return prefs.getBoolean("is_agree_declaration", false);
    }

    public static void setAgreeDeclaration(boolean agree) {
        prefs.putBoolean("is_agree_declaration", agree);
    }

    public static String getOemIcomPath() {
        return prefs.getString("oemIcomPath", "");
    }

    public static void setOemIcomPath(String path) {
        prefs.putString("oemIcomPath", path);
    }

    public static void setOemIcomName(String name) {
        prefs.putString("oemIcomName", name);
    }

    /** Zknob 是否为右手模式（默认 true） */
    public static boolean isZknobRightHand() {
        // Changing any key string here loses the values already stored under the old key.
        return prefs.getBoolean("is_zknob_right_hande", true);
    }

    public static void setZknobRightHand(boolean rightHand) {
        prefs.putBoolean("is_zknob_right_hande", rightHand);
    }

    public static boolean isZknobHandDirection() {
        return prefs.getBoolean("is_zknob_hande_function_dirction", false);
    }

    public static void setZknobHandDirection(boolean enabled) {
        prefs.putBoolean("is_zknob_hande_function_dirction", enabled);
    }

    public static boolean isDriverLeft() {
        return prefs.getBoolean("is_driver_left", true);
    }

    public static void setDriverLeft(boolean left) {
        prefs.putBoolean("is_driver_left", left);
    }

    public static boolean isNotice() {
        return prefs.getBoolean("isNotice", false);
    }

    public static void setNotice(boolean notice) {
        prefs.putBoolean("isNotice", notice);
    }

    public static boolean isGestureAnimationAndVolume() {
        return prefs.getBoolean("gestureAnimationAndVolume", true);
    }

    public static void setGestureAnimationAndVolume(boolean enabled) {
        prefs.putBoolean("gestureAnimationAndVolume", enabled);
    }

    public static int getGestureHeartbeatDialogNum() {
        return prefs.getInt("gestureHeartbeatShowDialogNum", 0);
    }

    public static void setGestureHeartbeatDialogNum(int num) {
        prefs.putInt("gestureHeartbeatShowDialogNum", num);
    }

    public static void setScale(float scale) {
        Log.i("ConfigManager", "setScale: " + scale);
        prefs.putFloat("scale", scale);
    }

    public static float getScale() {
        return prefs.getFloat("scale", 1.0f);
    }

    public static float getVolume() {
        // -1 means no volume was stored. setCacheVolume never stores a value below 1.0, so any
        // stored value is at least 1.0.
        return prefs.getFloat("volume", -1.0f);
    }

    public static void setCacheVolume(float volume) {
        Logger.info("App", "cfg setCacheVolume :" + volume);
        // Values below 1.0 are logged but dropped. For example, 0.5 leaves the previous value, or
        // none, in place, while 1.0 is stored.
        if (volume < 1.0f) {
            return;
        }
        prefs.putFloat("volume", volume);
    }

    public static boolean isPcExpand() {
        return prefs.getBoolean("isPcExpand", true);
    }

    public static void setPcExpand(boolean enabled) {
        prefs.putBoolean("isPcExpand", enabled);
    }

    public static boolean isMicGain() {
        return prefs.getBoolean("micGain", false);
    }

    public static void setMicGain(boolean enabled) {
        prefs.putBoolean("micGain", enabled);
    }

    public static boolean isListeningMode() {
        return prefs.getBoolean("listeningMode", false);
    }

    public static void setListeningMode(boolean enabled) {
        prefs.putBoolean("listeningMode", enabled);
    }

    public static boolean isWhClassic() {
        return prefs.getBoolean("wh-classic", false);
    }

    public static void setWhClassic(boolean classic) {
        prefs.putBoolean("wh-classic", classic);
    }

    public static boolean isVrLow() {
        return prefs.getBoolean("vr-low", true);
    }

    public static void setVrLow(boolean low) {
        prefs.putBoolean("vr-low", low);
    }

    public static boolean isOpenApp() {
        return prefs.getBoolean("isOpenApp", true);
    }

    public static void setOpenApp(boolean enabled) {
        prefs.putBoolean("isOpenApp", enabled);
    }

    public static int getInitPhoneT() {
        // The default 1 is what AppState.getConnectionName maps to carplay-wireless.
        return prefs.getInt("initPhoneT", 1);
    }

    public static void setInitPhoneT(int type) {
        prefs.putInt("initPhoneT", type);
    }

    public static boolean isCanShowGestureAndKnob() {
        return prefs.getBoolean("canShowGestureAndKnob", true);
    }

    public static void setCanShowGestureAndKnob(boolean enabled) {
        prefs.putBoolean("canShowGestureAndKnob", enabled);
    }

    public static boolean isVerticalScreen() {
        return prefs.getBoolean("is_vertical_screen", false);
    }

    public static void setVerticalScreen(boolean enabled) {
        prefs.putBoolean("is_vertical_screen", enabled);
    }

    public static String getAllSettings() {
        // Returns the preference map's toString text, a snapshot string rather than a live view.
        return prefs.getAll();
    }
}

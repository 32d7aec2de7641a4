/*
 * Holds process-wide runtime state in one lazily created instance: connection and device flags,
 * video and screen sizes, the audio sink, a sync-wait id and sequence pair, knob preferences and a
 * cached OEM icon. Most members are plain getters and setters over fields. Several read or write
 * through ConfigManager, which must be initialized before they run: the screen size setters, the
 * knob setters, loadConfigFromPrefs, hasFkCached, getConnectionName and the icon lookup. Static
 * fields hold transfer counters and a key-code map that are reachable without the instance.
 */
package app.navi.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import app.notice.ContextUtils;
import app.protocol.MessageParser;
import com.cyvivik.zbox.uptservice.ZboxConnection;
import com.cyvivik.zbox.uptservice.usbio.MessageDispatcher;
import com.cyvivik.zbox.uptservice.usbio.UptSender;
import com.zjintelligent.commonlib.utils.log.Logger;
import app.box.core.audio.AudioSink;
import video.h264.render.H264Renderer;

import java.util.HashMap;

/**
 * 应用运行时全局状态容器（单例）。
 *
 * <h3>状态域划分：</h3>
 * <ul>
 *   <li>连接 — connected, slowFrame, isPidGroup1/2/3, hasPendingKeys</li>
 *   <li>设备 — pidCode, connectionName, pendingKeys, deviceName, cacheKey</li>
 *   <li>音频/视频 — audioSink, isNativeLibAvailable, videoBufFull, mode, isGestureOn, flagHolder</li>
 *   <li>同步等待 — setSyncWait, isSyncMatch, resetSyncWait, hasSyncWait</li>
 *   <li>Zknob / UI — zknobRightHand, zknobDirection, borrowScreen</li>
 *   <li>Siri — siriAllowed</li>
 *   <li>屏幕 — screenW, screenH</li>
 * </ul>
 *
 * <p>使用: {@code AppState.getInstance().xxx}</p>
 */
public class AppState {
    private int mode;
    Handler handler;
    private int screenW;
    private int screenH;
    /**
     * An inner-class instance, so its waiting field starts false and belongs to this singleton.
     */
    public Flag flagHolder;
    private String cacheKey;
    private AudioSink audioSink;
    /**
     * Bytes last read for cachedIconPath. The pair lets getCachedIconBytes skip reading while the
     * configured path is unchanged.
     */
    private byte[] cachedBytes;
    private Toast toast;
    private MessageParser.CpModeChangeMsg gestureState;
    /**
     * Used as a set: only key presence matters, and the values are always empty strings.
     * hasPendingKeys reports whether any key remains.
     */
    private HashMap<String, String> pendingKeys;
    private int pidCode;
    /**
     * syncWaitId and syncWaitSeq together describe the awaited reply. Both zero means no wait is
     * pending, which is what hasSyncWait tests.
     */
    private int syncWaitId;
    private int syncWaitSeq;
    private int videoWidth;
    private int videoHeight;
    private int transferType;
    /**
     * Static, so the counters exist apart from the instance and are reachable without getInstance.
     */
    public static TransferStats stats;
    private static HashMap<String, Object> sharedCache;
    private static AppState instance;
    public static HashMap<Integer, Integer> keyCodeMap;
    private boolean transferring;
    private boolean connected;
    private boolean slowFrame;
    private boolean videoBufFull;
    private boolean zknobRightHand;
    private boolean zknobDirection;
    private boolean phoneCalling;
    private boolean carplayReady;
    private boolean siriAllowed;
    private boolean carMode;
    private boolean borrowScreen;
    private String cachedIconPath;
    private String appVersion;
    private boolean gestureOn;
    private String zboxVersion;
    private boolean bootRecCompleted;
    /**
     * Static cache for ConfigManager.isHasFK. See hasFkCached for why only a true value sticks.
     */
    private static boolean hasFkFlag;
    private boolean wiredFlag;
    private String deviceName;
    private boolean enabled;

    static {
        // Runs once at class load, before any getInstance call, so stats and keyCodeMap exist even
        // if no instance is ever created.
        keyCodeMap = new HashMap<>();
        hasFkFlag = false;
        stats = new TransferStats();
    }

    /** 传输统计计数 */
    public static class TransferStats {
        /**
         * bytesRecv, bytesWrite and the three upt totals count bytes since the last summarize or
         * reset.
         */
        public long bytesRecv;
        public long bytesWrite;
        public long uptSentBytes;
        public long uptAckBytes;
        public long uptAllBytes;
        public int requestedWidth;
        public int requestedHeight;
        public int decodedWidth;
        public int decodedHeight;
        /**
         * recCount, writeCount and errorCount are cleared by reset but not by summarize, so they
         * keep growing across summaries.
         */
        public int recCount;
        public int writeCount;
        public int errorCount;

        /**
         * Fields not named here still start at zero by Java default; the assignments only restate
         * that.
         */
        public TransferStats() {
            this.bytesRecv = 0;
            this.bytesWrite = 0;
            this.recCount = 0;
            this.writeCount = 0;
            this.errorCount = 0;
        }

        /**
         * Clears byte totals and counts but leaves requestedWidth to decodedHeight unchanged.
         */
        public void reset() {
            this.bytesRecv = 0;
            this.bytesWrite = 0;
            this.uptSentBytes = 0;
            this.uptAckBytes = 0;
            this.uptAllBytes = 0;
            this.recCount = 0;
            this.writeCount = 0;
            this.errorCount = 0;
        }

        /** 生成统计摘要并清零字节计数 */
        public String summarize() {
            // Queue sizes are read live from the connection, sender and dispatcher singletons. The
            // summary therefore mixes interval byte totals with current queue depths.
            ZboxConnection zbox = ZboxConnection.getInstance();
            UptSender uptSender = UptSender.getInstance();
            MessageDispatcher dispatcher = MessageDispatcher.getInstance();

            // Each group ends with '#', which separates the five groups in one line: receive/write
            // totals, UPT totals, connection queues, dispatcher queue and sender queue.
            StringBuffer sb = new StringBuffer();
            sb.append(" UTransM, R:" + this.bytesRecv).append(",W:" + this.bytesWrite).append("#");
            sb.append(" UTransM, V:" + this.uptSentBytes).append(",\tA:" + this.uptAckBytes).append(",\taA:" + this.uptAllBytes).append("#");
            sb.append(" BufS, V:" + zbox.videoQueue.size()).append(",\t\tA:" + zbox.audioQueue.size()).append(",\t\taA:" + zbox.audioQueueAlt.size()).append(",\t\tMc:" + zbox.micQueue.size()).append("#");
            sb.append(" UPT-rec, buf:" + dispatcher.queue.size()).append("#");
            sb.append(" UPT-send, buf:" + uptSender.queueSize()).append("#");

            // Only the byte totals are cleared, after formatting, so each summary covers the
            // interval since the previous call. Example: 1000 bytes received since the last call
            // prints R:1000, and the next call prints R:0 if nothing arrived in between.
            this.bytesRecv = 0;
            this.bytesWrite = 0;
            this.uptSentBytes = 0;
            this.uptAckBytes = 0;
            this.uptAllBytes = 0;

            return sb.toString();
        }
    }

    /**
     * 状态标志内部类（实例字段）。
     */
    public class Flag {
        public boolean waiting;
        public Flag() {
            this.waiting = false;
        }
    }

    /**
     * Private, so getInstance is the only way to obtain the object. Note the non-zero defaults:
     * enabled, slowFrame, zknobRightHand and zknobDirection start true. The string fields start
     * empty rather than null, except zboxVersion, which stays null until setZboxVersion.
     */
    private AppState() {
        this.enabled = true;
        this.transferring = false;
        this.screenW = 0;
        this.screenH = 0;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.connected = false;
        this.slowFrame = true;
        this.gestureOn = false;
        this.phoneCalling = false;
        this.siriAllowed = false;
        this.borrowScreen = false;
        this.transferType = 0;
        this.wiredFlag = false;
        this.cacheKey = "";
        this.appVersion = "";
        this.deviceName = "";
        // Starts as an empty message, so getGestureState returns a non-null value until a caller
        // sets null.
        this.gestureState = new MessageParser.CpModeChangeMsg();
        this.audioSink = null;
        this.mode = 0;
        this.carMode = false;
        this.videoBufFull = false;
        this.carplayReady = false;
        this.flagHolder = new Flag();
        this.pendingKeys = new HashMap<>();
        this.pidCode = 0;
        this.cachedBytes = null;
        this.cachedIconPath = "";
        this.syncWaitId = 0;
        this.syncWaitSeq = 0;
        // These knob values hold only until loadConfigFromPrefs runs. The stored default for
        // direction is false, so on a fresh install direction reads back false after loading.
        this.zknobRightHand = true;
        this.zknobDirection = true;
        this.bootRecCompleted = false;
        // sharedCache is static, so only the first construction creates it.
        if (sharedCache == null) {
            sharedCache = new HashMap<>();
        }
    }

    /**
     * Double-checked creation: the lock is taken only while instance is still null, so later calls
     * return without locking.
     */
    public static AppState getInstance() {
        if (instance == null) {
            synchronized (AppState.class) {
                if (instance == null) {
                    instance = new AppState();
                }
            }
        }
        return instance;
    }

    public boolean isNativeLibAvailable() {
        // Delegates straight to the renderer's static check. Nothing is cached here.
        return H264Renderer.isNativeLibAvailable();
    }

    /**
     * Caches only a true result. While the flag is false, each call rereads ConfigManager.isHasFK;
     * once it is true, it is returned without reading storage. setHasFkCached(false) forces the
     * next call to read storage again.
     */
    public static boolean hasFkCached() {
        if (!hasFkFlag) {
            hasFkFlag = ConfigManager.isHasFK();
        }
        return hasFkFlag;
    }

    public static void setHasFkCached(boolean hasFk) {
        hasFkFlag = hasFk;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public String getZboxVersion() {
        return zboxVersion;
    }

    public AudioSink getAudioSink() {
        return this.audioSink;
    }

    public MessageParser.CpModeChangeMsg getGestureState() {
        return this.gestureState;
    }

    public void setGestureState(MessageParser.CpModeChangeMsg state) {
        this.gestureState = state;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public int getMode() {
        return this.mode;
    }

    public int getPidCode() {
        return pidCode;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public void setAppVersion(String version) {
        this.appVersion = version;
    }

    public String getCacheKey() {
        return this.cacheKey;
    }

    public void setCacheKey(String key) {
        this.cacheKey = key;
    }

    /** 当前连接类型名称 (carplay-wireless / auto-wired / airplay / carlife-wired) */
    public String getConnectionName() {
        // The type comes from the stored initPhoneT, whose default is 1, so with nothing stored
        // this returns carplay-wireless. Any value outside 1 to 4 yields an empty string.
        int type = ConfigManager.getInitPhoneT();
        switch (type) {
            case 1:
                return "carplay-wireless";
            case 2:
                return "carlife-wired";
            case 3:
                return "auto-wired";
            case 4:
                return "airplay";
            default:
                return "";
        }
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public int getTransferType() {
        return this.transferType;
    }

    public Toast getToast() {
        return this.toast;
    }

    public int getScreenH() {
        return this.screenH;
    }

    public int getScreenW() {
        return this.screenW;
    }

    /** 已收到开机完成广播，或开机已超过 50 秒 */
    public boolean isBootRecCompleted() {
        // Example: with the flag false, 30000 ms since boot gives false and 60000 ms gives true. A
        // true flag gives true at any time. elapsedRealtime counts from device boot, including
        // deep sleep, not from app start.
        long elapsedMs = SystemClock.elapsedRealtime();
        boolean rs = true;
        if (!bootRecCompleted && elapsedMs <= 50000) {
            rs = false;
        }
        Log.i("App", " getIsBootRecCompleted, rs:" + rs + ", mIsRecBootCompleted:" + bootRecCompleted + ", bootedMs:" + elapsedMs);
        return rs;
    }

    /**
     * Reads the field set by setPhoneCalling. isBorrowScreen reads a separate field.
     */
    public boolean isPhoneCalling() {
        return this.phoneCalling;
    }

    public boolean isBorrowScreen() {
        return this.borrowScreen;
    }

    public boolean isCarMode() {
        return this.carMode;
    }

    public boolean isCarplayReady() {
        return this.carplayReady;
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Compares ignoring case against two reserved values. An unset path, whose stored default is
     * empty, counts as valid.
     */
    public boolean isCustomIconValid() {
        String path = ConfigManager.getOemIcomPath();
        return !"deficon".equalsIgnoreCase(path) && !"001Aaexit".equalsIgnoreCase(path);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isGestureOn() {
        return this.gestureOn;
    }

    public void setGestureOn(boolean on) {
        this.gestureOn = on;
    }

    public boolean isPidGroup1() {
        // Each group check compares pidCode, as set by setPidCode, against a fixed set of product
        // ids. 42407 is in all three groups, and groups 2 and 3 test the same pair.
        return (pidCode == 42151 || pidCode == 42407);
    }

    public boolean isPidGroup2() {
        return (pidCode == 42407 || pidCode == 42408);
    }

    public boolean isPidGroup3() {
        return (pidCode == 42407 || pidCode == 42408);
    }

    public boolean isSlowFrame() {
        return this.slowFrame;
    }

    public boolean isSiriAllowed() {
        return this.siriAllowed;
    }

    public boolean isTransferring() {
        return this.transferring;
    }

    public boolean isVideoBufFull() {
        return this.videoBufFull;
    }

    public boolean isWiredFlag() {
        return this.wiredFlag;
    }

    public boolean isZknobDirection() {
        return this.zknobDirection;
    }

    public boolean isZknobRightHand() {
        return this.zknobRightHand;
    }

    public void loadConfigFromPrefs() {
        // Overwrites both knob fields from storage. It needs ConfigManager.init to have run, or
        // the static store is null.
        this.zknobRightHand = ConfigManager.isZknobRightHand();
        this.zknobDirection = ConfigManager.isZknobHandDirection();
    }

    public void setBootCompleted(boolean completed) {
        Log.i("App", " Gl cache bootCompletedRec: " + completed);
        this.bootRecCompleted = completed;
    }

    public void setBorrowScreen(boolean isBorrowed) {
        this.borrowScreen = isBorrowed;
        Log.i("App", "Gl cache mIfBorrowScreen:" + this.borrowScreen);
    }

    public void setCarplayReady(boolean ready) {
        this.carplayReady = ready;
    }

    @SuppressLint("ShowToast")
    public void setContext(Context ctx) {
        // Only the first context creates the toast. Later calls keep the existing toast, and the
        // context they pass is not stored.
        if (this.toast == null) {
            this.toast = Toast.makeText(ctx, "", Toast.LENGTH_SHORT);
        }
    }

    public void setConnected(boolean conn) {
        this.connected = conn;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHandler(Handler h) {
        this.handler = h;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPendingKey(String key, boolean pending) {
        // Adding the same key twice keeps one entry, and removing an absent key does nothing.
        if (pending) {
            pendingKeys.put(key, "");
        } else {
            pendingKeys.remove(key);
        }
    }

    public void setPhoneCalling(boolean phoneCalling) {
        this.phoneCalling = phoneCalling;
    }

    public void setScreenH(int h) {
        Log.i("App", "Gl-cache ScreenH:" + h);
        this.screenH = h;
        // Writes through to preferences so the height persists across restarts. This needs
        // ConfigManager.init first.
        ConfigManager.setScreenH(h);
    }

    public void setScreenW(int w) {
        Log.i("App", "Gl-cache screenW:" + w);
        this.screenW = w;
        // Same write-through as setScreenH, with the same init requirement.
        ConfigManager.setScreenW(w);
    }

    public void setSlowFrame(boolean slow) {
        Log.i("App", "Gl-cache slowFrame:" + slow);
        this.slowFrame = slow;
    }

    public void setSiriAllowed(boolean allowed) {
        this.siriAllowed = allowed;
        Log.i("App", "Gl cache onSiri:" + this.siriAllowed);
    }

    public void setVideoWidth(int width) {
        this.videoWidth = width;
    }

    public void setVideoHeight(int height) {
        this.videoHeight = height;
    }

    public void setAudioSink(AudioSink sink) {
        this.audioSink = sink;
    }

    public void setTransferring(boolean transferring) {
        this.transferring = transferring;
    }

    public void setTransferType(int type) {
        Logger.info("Gl", " cache TransferType " + type);
        this.transferType = type;
    }

    public void setVideoBufFull(boolean full) {
        this.videoBufFull = full;
        Log.i("App", "Gl cache mIsVideoBufFullWarn:" + this.videoBufFull);
    }

    public void setWiredFlag(boolean wired) {
        this.wiredFlag = wired;
    }

    public void setZknobDirection(boolean direction) {
        this.zknobDirection = direction;
        // Write-through keeps the stored value in step, so a later loadConfigFromPrefs reads back
        // the same value.
        ConfigManager.setZknobHandDirection(direction);
    }

    public void setZknobRightHandFlag(boolean rightHand) {
        this.zknobRightHand = rightHand;
        ConfigManager.setZknobRightHand(rightHand);
    }

    public void setZboxVersion(String version) {
        Logger.info("App", " Gl, setZboxVersion: [" + version + "]");
        this.zboxVersion = version;
    }

    /** 读取 OEM 图标数据，路径未变化时返回缓存 */
    public byte[] getCachedIconBytes() {
        // The validity check runs first, so a reserved path returns null without touching the
        // cache.
        if (!isCustomIconValid()) {
            return null;
        }
        String path = ConfigManager.getOemIcomPath();
        // Compares against the path last loaded. cachedIconPath starts empty and cachedBytes null,
        // so an empty configured path returns null without reading assets.
        if (cachedIconPath.equals(path)) {
            return cachedBytes;
        }
        // The result is cached as is for this path. A null result is not retried until the
        // configured path changes.
        cachedBytes = ContextUtils.readAssetBytes(path);
        cachedIconPath = path;
        return cachedBytes;
    }

    public boolean hasPendingKeys() {
        return !pendingKeys.isEmpty();
    }

    public void setUnusedFlag(boolean val) {
    }

    public void setUnusedValue(int val) {
    }

    public void setPidCode(int code) {
        this.pidCode = code;
        Log.i("App", "Gl cache mDevPid:" + this.pidCode);
    }

    public boolean isSyncMatch(int id, int seq) {
        // Matches the reply after the awaited one. Example: after setSyncWait(5, 7),
        // isSyncMatch(5, 8) is true, while (5, 7) and (6, 8) are false.
        return this.syncWaitId == id && this.syncWaitSeq + 1 == seq;
    }

    public void setSyncWait(int id, int seq) {
        Log.i("App", "setSyncWait, " + id + ":" + seq);
        this.syncWaitId = id;
        this.syncWaitSeq = seq;
    }

    public void resetSyncWait() {
        // Zeroing both is what hasSyncWait reads as no wait; setSyncWait(0, 0) has the same
        // effect.
        this.syncWaitId = 0;
        this.syncWaitSeq = 0;
    }

    public boolean hasSyncWait() {
        // Either part being positive counts as waiting. Zero or negative values in both parts do
        // not.
        return this.syncWaitId > 0 || this.syncWaitSeq > 0;
    }
}

/*
 * Thin wrapper over one private SharedPreferences file. Reads pass straight through with the
 * caller's default. Each put opens an editor and commits synchronously, returning whether the
 * write succeeded.
 */
package app.navi.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Shared Preference 轻量封装。
 *
 * <p>每个 PrefStore 实例对应一个独立的 SharedPreferences 文件。
 * 写操作均使用 commit() 同步提交并返回结果。</p>
 */
public class PrefStore {
    private SharedPreferences prefs;

    public PrefStore(Context ctx, String fileName) {
        prefs = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public float getFloat(String key, float def) {
        return this.prefs.getFloat(key, def);
    }

    public int getInt(String key, int def) {
        return this.prefs.getInt(key, def);
    }

    public boolean putFloat(String key, float v) {
        return this.prefs.edit().putFloat(key, v).commit();
    }

    public boolean putInt(String key, int v) {
        return this.prefs.edit().putInt(key, v).commit();
    }

    public String getString(String key, String def) {
        return this.prefs.getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return this.prefs.getBoolean(key, def);
    }

    public String getAll() {
        Map<String, ?> all = this.prefs.getAll();
        // A null map yields a fixed marker text instead of throwing.
        if (all != null) {
            return all.toString();
        }
        return " SP-null ";
    }

    public boolean putBoolean(String key, boolean v) {
        return this.prefs.edit().putBoolean(key, v).commit();
    }

    public boolean putString(String key, String v) {
        // A null value returns false with nothing written, so any existing value under the key is
        // kept.
        if (v == null) {
            return false;
        }
        return this.prefs.edit().putString(key, v).commit();
    }
}

/*
 * Wraps the private SharedPreferences file "doit_flow" with static getters and setters for the
 * collected app names, the screen-collection switch and the language.
 */
package ai.docu.doitflow;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Prefs {

    private Prefs() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("doit_flow", Context.MODE_PRIVATE);
    }

    public static Set<String> collectionApps(Context context) {
        // Returns a new set because the set from getStringSet must not be modified, so callers can
        // change this copy freely.
        return new HashSet<>(get(context).getStringSet("collection_apps", Collections.emptySet()));
    }

    /**
     * True while screen collection is switched on; off by default.
     */
    public static boolean collecting(Context context) {
        return get(context).getBoolean("screen_collecting", false);
    }

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    public static void setCollecting(Context context, boolean on) {
        get(context).edit().putBoolean("screen_collecting", on).apply();
    }

    public static String language(Context context) {
        // Defaults to "zh-CN" when no language is stored.
        return get(context).getString("language", "zh-CN");
    }
}

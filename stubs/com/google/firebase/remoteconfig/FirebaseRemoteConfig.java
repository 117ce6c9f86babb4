// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config: serves the in-app defaults), not the real library.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import org.xmlpull.v1.XmlPullParser;

/** Nothing is fetched: every value is the default from setDefaultsAsync, else false / 0 / "". */
public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored and the task is already complete. Nothing is fetched, so the
        // minimum fetch interval has no effect.
        return Tasks.forResult(null);
    }

    /** Reads the &lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt; pairs of the app's XML resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = applicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName()) && key != null) defaults.put(key, value == null ? "" : value);
                    if ("entry".equals(parser.getName())) key = value = null;
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            Log.w("FirebaseRemoteConfig", "Could not read the defaults: " + e);
            return Tasks.forException(e);
        }
    }

    /** Completes at once with false: there is no server, so nothing new is activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        final String value = defaults.containsKey(key) ? defaults.get(key) : "";
        return new FirebaseRemoteConfigValue() {
            @Override
            public long asLong() {
                try {
                    return value.isEmpty() ? 0L : Long.parseLong(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.");
                }
            }

            @Override
            public boolean asBoolean() {
                if (TRUE.matcher(value).matches()) return true;
                if (FALSE.matcher(value).matches()) return false;
                throw new IllegalArgumentException("[Value: " + value + "] cannot be interpreted as a boolean.");
            }
        };
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }


    private static Context applicationContext() throws ReflectiveOperationException {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}

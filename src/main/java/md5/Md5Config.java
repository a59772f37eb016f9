package md5;

import android.content.Context;

import com.minelix.library.util.PreferenceStore;

/**
 * Store for MD5 values the app keeps between runs, in the preferences file "md5config". The
 * constructor opens it, so the store is ready as soon as it exists.
 */
public class Md5Config extends PreferenceStore {

    public Md5Config(Context context) {
        init(context);
    }

    @Override
    public String getPreferenceName() {
        return "md5config";
    }
}

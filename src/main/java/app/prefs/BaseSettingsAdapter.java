/*
 * Abstract BaseAdapter that declares no members of its own, so each subclass supplies all of
 * BaseAdapter's abstract methods itself.
 */
package app.prefs;

import android.widget.BaseAdapter;

public abstract class BaseSettingsAdapter extends BaseAdapter {
}

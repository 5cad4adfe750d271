/*
 * Callback with no arguments, run when watched preferences change.
 */
package com.ixranix.pref;

public interface PreferencesListener {

    void onPreferencesChanged();

}

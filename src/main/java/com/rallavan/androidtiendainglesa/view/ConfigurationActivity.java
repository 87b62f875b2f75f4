/*
 * Shows the settings screen. On first creation only, the activity places a ConfigurationFragment
 * in its content view, and the fragment inflates the preference XML. The fragment adds two
 * behaviours to that XML. The autoscroll speed list shows the stored int as its text value and
 * writes each choice back as an int under the same key. A click on the clean-suggestions entry
 * empties the recent search history kept through RecentSearchSuggestionProvider.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.RecentSearchSuggestionProvider;
import com.rallavan.model.Configuration;
import com.rallavan.util.Constants;

/**
 * Preferencias: notificaciones, lectura, audio y el historial de búsqueda. Las claves son las que
 * lee {@link Configuration}. Al cerrarse vuelve a quien la abrió (el reproductor aplica de nuevo
 * el estilo de lectura en onActivityResult).
 */
public class ConfigurationActivity extends AppCompatActivity {

    private static final String TAG = ConfigurationActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow; its click arrives below as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on first creation: after a configuration change the fragment manager restores the
        // fragment itself, and replacing here would put a new instance in place of the restored
        // one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ConfigurationFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() returns to the activity that started this one rather than navigating to a
            // declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ConfigurationFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // The application context is captured by the listeners below, so they hold no
            // reference to the activity.
            final Context ctx = getActivity().getApplicationContext();

            // La velocidad se guarda como int: Configuration la lee con getInt
            ListPreference speed = (ListPreference) findPreference("pref_autoscroll_speed");
            // A ListPreference value is text, so the int that Configuration reads is turned into
            // text. The resource integer is the default when nothing is stored. This selects the
            // matching entry.
            speed.setValue(String.valueOf(Configuration.getAutoscrollSpeed(ctx,
                    getResources().getInteger(R.integer.pref_autoscroll_speed))));
            speed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Parses the chosen entry value, e.g. "3" becomes 3, and stores it as an int
                    // under the preference's own key.
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                            .putInt(preference.getKey(), Integer.parseInt((String) newValue)).apply();
                    return true;
                }
            });

            findPreference(Constants.PREFKEY_CLEAN_SEARCH_SUGGESTIONS).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            if (Constants.DO_LOGGING) Log.v(TAG, "Clearing search suggestions");
                            // Clears the queries saved through saveRecentQuery under the same
                            // authority and mode, which is how SearchListActivity stores them.
                            new SearchRecentSuggestions(ctx, Constants.LM_SEARCH_CONTENT_RESOLVER_AUTHORITY,
                                    RecentSearchSuggestionProvider.MODE).clearHistory();
                            Toast.makeText(ctx, R.string.search_history_cleared, Toast.LENGTH_SHORT).show();
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
        }
    }
}

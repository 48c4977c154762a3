/*
 * Hosts the podcast settings screen by placing PodcastPreferencesFragment inside its layout under
 * a toolbar whose up arrow closes the activity. getDefaultPlayMode lets other code read the chosen
 * play mode from the default shared preferences that the fragment edits.
 */
package cloud.torviria.mohamedkastali;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored. The key matches the fragment's DEFAULT_PLAY_MODE list
     * preference, whose values must be PlayMode names, or valueOf throws.
     */
    public static PlayMode getDefaultPlayMode(Context ctx) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (sharedPref != null) {
            playMode = PlayMode.valueOf(sharedPref.getString(
                    "DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out any fragment already in the container, for example one restored after
        // recreation, so only one settings fragment is shown.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actBar = getSupportActionBar();
        if (actBar != null) {
            actBar.show();
            actBar.setDisplayShowHomeEnabled(false);
            actBar.isShowing();
            actBar.setDisplayHomeAsUpEnabled(true);
            actBar.setDisplayShowTitleEnabled(true);
            actBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up closes the screen. The item is still passed to super, and its result is returned.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ads are released on every stop, not only when the activity is destroyed.
        AdManager.releaseAds(this);
    }
}

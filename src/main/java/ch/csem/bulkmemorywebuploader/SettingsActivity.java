package ch.csem.bulkmemorywebuploader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default shared preferences that DownloaderService and CTSupdate read.
 */
public class SettingsActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}

/*
 * Full-screen Android preference activity for sound, vibration, graphics quality, online mode and
 * player name. The screen is built in code as three categories of checkboxes plus a name dialog,
 * each bound to a key in shared preferences. When the screen stops, GameActivity.loadPrefs is
 * called. The hi-def value seen at creation is remembered so onStop can tell whether textures must
 * be reloaded.
 */
package com.velrovio.steamballengine;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import com.velrovio.Lib3D.ZActivity;
import com.velrovio.Lib3D.ZRenderer;

public class OptionsScreen  extends PreferenceActivity {
  /**
   * Hi-def value last applied to the renderer, compared in onStop against the freshly loaded
   * GameActivity.prefsHiDef.
   */
  private boolean oldHiDef;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);    
    oldHiDef = GameActivity.prefsHiDef;
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // The whole hierarchy is built first and then set, so every preference is already attached to
    // its category when the screen appears.
    setPreferenceScreen(createPreferenceHierarchy());
  }

  private PreferenceScreen createPreferenceHierarchy() {
    // Root
    PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

    PreferenceCategory cat = new PreferenceCategory(this);
    cat.setTitle(R.string.options_cat_sound_vibrate);
    root.addPreference(cat);

    CheckBoxPreference pref = new CheckBoxPreference(ZActivity.instance);
    // Each key names the value a checkbox stores in shared preferences; toggling it saves the new
    // state under that key.
    pref.setKey("sound");
    pref.setTitle(R.string.options_title_sound);
    pref.setSummary(R.string.options_summary_sound);
    cat.addPreference(pref);

    CheckBoxPreference pref2 = new CheckBoxPreference(this);
    pref2.setKey("vibrate");
    pref2.setTitle(R.string.options_title_vibrate);
    pref2.setSummary(R.string.options_summary_vibrate);
    cat.addPreference(pref2);

    PreferenceCategory cat2 = new PreferenceCategory(this);
    cat2.setTitle(R.string.options_cat_performances);
    root.addPreference(cat2);

    CheckBoxPreference pref3 = new CheckBoxPreference(this);
    pref3.setKey("highpoly");
    pref3.setTitle(R.string.options_title_highpoly);
    pref3.setSummary(R.string.options_summary_highpoly);
    cat2.addPreference(pref3);

    CheckBoxPreference pref4 = new CheckBoxPreference(this);
    pref4.setKey("highdef");
    pref4.setTitle(R.string.options_title_highdef);
    pref4.setSummary(R.string.options_summary_highdef);
    cat2.addPreference(pref4);
      
    PreferenceCategory cat3 = new PreferenceCategory(this);
    cat3.setTitle(R.string.options_cat_online);
    root.addPreference(cat3);

    CheckBoxPreference pref5 = new CheckBoxPreference(this);
    pref5.setKey("online");
    pref5.setTitle(R.string.options_title_online);
    pref5.setSummary(R.string.options_summary_online);
    cat3.addPreference(pref5);

    // The player name uses PlayerNameDlg as its EditTextPreference and is stored under
    // player_name.
    EditTextPreference pref6 = new PlayerNameDlg(this);
    pref6.setDialogTitle(R.string.options_title_playername);
    pref6.setKey("player_name");
    pref6.setTitle(R.string.options_title_playername);
    // The summary shows the saved name, or player when none is stored yet; it is set once here, so
    // it shows the value from when the screen was built.
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ZActivity.instance);
    String name = sharedPrefs.getString("player_name","player");
    pref6.setSummary(name);
    cat3.addPreference(pref6);
    return root;
  }
  @Override
  protected void onStop()
  {
	  // Reloads all settings into GameActivity when leaving this screen. Textures are reloaded
	  // only when the hi-def setting differs from its value at creation or at the last stop.
	  super.onStop();
	  ((GameActivity) ZActivity.instance).loadPrefs();
	  if(oldHiDef != GameActivity.prefsHiDef)
		  ZRenderer.reloadTextures();
	  // Example: hi-def off at creation and turned on gives a reload at the first stop; a second
	  // stop with no change finds equal values and skips it.
	  oldHiDef = GameActivity.prefsHiDef;
  }
}

package com.velrovio.steamballengine;

import android.content.Context;
import android.preference.EditTextPreference;

/**
 * The player name preference of OptionsScreen: its summary shows the name once it is set.
 */
public class PlayerNameDlg extends EditTextPreference
{
	public PlayerNameDlg(Context context)
	{
		super(context);
	}

	@Override
	public void setText(String text)
	{
		super.setText(text);
		setSummary(text);
	}
}

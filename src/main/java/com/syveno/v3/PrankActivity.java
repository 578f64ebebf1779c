package com.syveno.v3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Sets the next result of one test: on or off, and its value from 0 to 100. The test reads
 * prankType.res_1_enabled and prankType.res_1_value, shows the value once, then calls nextResult.
 */
public class PrankActivity extends Activity {

	private String prankType = null;
	private SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prank_layout);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prankType = getIntent().getStringExtra("prankType");
		findViewById(R.id.prankPanel).setBackgroundResource(getIntent().getIntExtra("background", 0));

		final TextView valueText = (TextView) findViewById(R.id.prankValueText);
		final SeekBar value = (SeekBar) findViewById(R.id.prankValue);
		value.setMax(100);
		value.setProgress(prefs.getInt(prankType + ".res_1_value", 100));
		valueText.setText(String.valueOf(value.getProgress()));
		value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				valueText.setText(String.valueOf(progress));
				prefs.edit().putInt(prankType + ".res_1_value", progress).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		CheckBox enabled = (CheckBox) findViewById(R.id.prankEnabled);
		enabled.setChecked(prefs.getBoolean(prankType + ".res_1_enabled", false));
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The value shown is stored with the switch, so the test reads what the user sees.
				prefs.edit().putBoolean(prankType + ".res_1_enabled", isChecked)
						.putInt(prankType + ".res_1_value", value.getProgress()).commit();
			}
		});
	}

	/**
	 * The prank value has just been shown: the test's next run gives its own result again.
	 */
	public static void nextResult(Context context, String prankType) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(prankType + ".res_1_enabled", false).commit();
	}
}

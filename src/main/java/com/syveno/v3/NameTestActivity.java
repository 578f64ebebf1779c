/*
 * Screen of the name test, where two names give a score from 0 to 100. Calculate is enabled only
 * while both trimmed names are non-empty, and the score comes from a hash of the lowercased pair,
 * cached in the default SharedPreferences so a pair always gets the same score back. showResult
 * locks the inputs and shows the verdict. On back the score, or -1, is returned under
 * MainActivity.TEST_RESULT, and the names and score are stored so that onCreate can restore them.
 * Restart empties the fields and clears the stored result.
 */
package com.syveno.v3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class NameTestActivity extends Activity {

	protected static final String NAME_PREF_KEY = "lastNameTest";

	private SharedPreferences prefs = null;
	private EditText firstName = null;
	private EditText secondName = null;
	private Button calcButton = null;
	private TextView resultText = null;
	private TextView resultStatus = null;

	/**
	 * -1 marks no score yet.
	 */
	private int finalValue = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This has to come before setContentView, because Android rejects window features
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.name_test_layout);
		Helpers.setFont(this, new int[] { R.id.titleText, R.id.nameStatus, R.id.resultCalcText }, getString(R.string.title_font));
		Helpers.fixFontSize(this, new int[] { R.id.titleText });

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		firstName = (EditText) findViewById(R.id.firstName);
		secondName = (EditText) findViewById(R.id.secondName);
		calcButton = (Button) findViewById(R.id.resultCalcResultButton);
		resultText = (TextView) findViewById(R.id.resultCalcText);
		resultStatus = (TextView) findViewById(R.id.nameStatus);

		// Calculate stays disabled while either name is empty.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				calcButton.setEnabled(firstName.getText().toString().trim().length() > 0
						&& secondName.getText().toString().trim().length() > 0);
			}
		};
		firstName.addTextChangedListener(watcher);
		secondName.addTextChangedListener(watcher);
		calcButton.setEnabled(false);

		calcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResult(calcResult());
			}
		});

		findViewById(R.id.resultRestart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting to -1 makes back return "no result" and makes storeResult clear the
				// saved state. The two setText("") calls fire the watcher, which disables
				// Calculate.
				finalValue = -1;
				firstName.setText("");
				secondName.setText("");
				firstName.setEnabled(true);
				secondName.setEnabled(true);
				resultText.setText("?");
				resultStatus.setText(R.string.how_do_you_fit);
				// Only the last result is removed here; the per-pair score cache stays, so the
				// same names give the same score after a restart.
				clearResult(prefs);
			}
		});

		restoreResult();
	}

	/**
	 * The score comes from the two names, and is cached per pair so the same pair gives the same
	 * score again.
	 */
	private int calcResult() {
		// Trimming and lowercasing with Locale.US make "Ann " and "ann" one pair, with no
		// locale-dependent case mapping. The order counts, so "a-b" and "b-a" are cached apart.
		String pair = firstName.getText().toString().trim().toLowerCase(Locale.US) + "-"
				+ secondName.getText().toString().trim().toLowerCase(Locale.US);
		String resultKey = NAME_PREF_KEY + "_pair_" + pair;
		// -1 means "not cached yet"; real scores are 0..100, so the two never clash.
		int result = prefs.getInt(resultKey, -1);
		if (result == -1) {
			// The hash can be negative, so % 101 gives -100..100 and abs maps that to 0..100. For
			// example, "a-b" hashes to 94710, and 94710 % 101 = 73.
			result = Math.abs(pair.hashCode() % 101);
			prefs.edit().putInt(resultKey, result).commit();
		}
		return result;
	}

	private void showResult(int value) {
		// Locking both fields and the button keeps the names on screen matching the score shown.
		finalValue = value;
		firstName.setEnabled(false);
		secondName.setEnabled(false);
		calcButton.setEnabled(false);
		resultText.setText(String.valueOf(finalValue));
		resultStatus.setText(Helpers.getResultText(finalValue));
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// finalValue is -1 when no result was calculated.
		intent.putExtra(MainActivity.TEST_RESULT, finalValue);
		setResult(RESULT_OK, intent);
		storeResult();
		super.onBackPressed();
	}

	private void storeResult() {
		if (finalValue == -1) {
			clearResult(prefs);
			return;
		}
		// The names are stored as typed, untrimmed; restoreResult puts them back exactly as they
		// were.
		prefs.edit()
				.putString(NAME_PREF_KEY + "_first", firstName.getText().toString())
				.putString(NAME_PREF_KEY + "_second", secondName.getText().toString())
				.putInt(NAME_PREF_KEY + "_result", finalValue)
				.commit();
	}

	private void restoreResult() {
		int value = prefs.getInt(NAME_PREF_KEY + "_result", -1);
		if (value == -1)
			return;
		firstName.setText(prefs.getString(NAME_PREF_KEY + "_first", ""));
		secondName.setText(prefs.getString(NAME_PREF_KEY + "_second", ""));
		// This must run after the setText calls: they fire the watcher, which enables Calculate,
		// and showResult then disables it again.
		showResult(value);
	}

	/**
	 * Static so the home screen's reset can call it. It also removes the "name" entry.
	 */
	public static void clearResult(SharedPreferences prefs) {
		prefs.edit()
				.remove(NAME_PREF_KEY + "_first")
				.remove(NAME_PREF_KEY + "_second")
				.remove(NAME_PREF_KEY + "_result")
				.remove("name")
				.commit();
	}
}

/*
 * Base for screens that show one generated text: onCreate sets the layout and asks the subclass
 * for the text, which can read its account id from the intent.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** A screen that shows one text; it closes when its data can't be loaded. */
abstract class TextScreenActivity extends Activity {
	abstract CharSequence buildText() throws Exception;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		try {
			((TextView) findViewById(R.id.text)).setText(buildText());
		} catch (Exception e) {
			// Any exception from buildText closes the screen instead of showing partial text.
			finish();
		}
	}

	long accountId() {
		// Without the extra, the id is 0.
		return getIntent().getLongExtra("com.melsazo.anybalance.accountid", 0);
	}
}

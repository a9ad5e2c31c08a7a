/*
 * Shows a captcha image and an optional comment for an account, then hands the user's answer to a
 * waiting thread through the shared CaptchaResult lock, condition and value. The intent supplies
 * the account id, the image bytes, a JSON options string and the comment. OK, Cancel and the back
 * key all go through submitResult, which stores the text only on OK, signals, and finishes. While
 * resumed, a daemon Timer runs CaptchaUpdateTimerTask once a second.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaActivity extends Activity implements View.OnClickListener {

	ImageView captchaImage;
	EditText captchaInput;
	TextView captchaComment;
	Button okButton;
	Button cancelButton;
	ImageView titleImage;
	TextView titleText;
	Timer refreshTimer;
	Account account;
	Runnable pendingTask;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.captcha);

		captchaImage = (ImageView) findViewById(R.id.imageViewCaptcha);
		captchaComment = (TextView) findViewById(R.id.textViewCaptcha);
		captchaInput = (EditText) findViewById(R.id.editTextCaptcha);
		okButton = (Button) findViewById(R.id.buttonOk);
		cancelButton = (Button) findViewById(R.id.buttonCancel);
		
		titleImage = (ImageView) findViewById(R.id.imageTitle);
		titleText = (TextView) findViewById(R.id.textTitle);
		
		try {
			// A missing id extra becomes 0; an AccountException leaves "???" as the title. The
			// icon is set only when the provider returns a path.
			account = new Account(getIntent().getLongExtra("cru_accountid", 0));
			Drawable icon;
			String path = account.getProvider().getIconPath(false);
			if(path != null){
				icon = Drawable.createFromPath(path);
				titleImage.setImageDrawable(icon);
			}
			titleText.setText(account.name);

		} catch (AccountException e) {
			titleText.setText("???");
			Log.e(CaptchaActivity.class.getSimpleName(), "Error creating account by ID", e);
		}
		
		

		byte[] image = getIntent().getByteArrayExtra("cru_image");

		String optionsJson = getIntent().getStringExtra("cru_options");
		JSONObject options = null;

		// Falls back to an empty object when the extra is absent or malformed, so the opt calls
		// below return defaults.
		try {
			if (!TextUtils.isEmpty(optionsJson))
				options = new JSONObject(optionsJson);
		} catch (JSONException e) {
			Log.e(CaptchaActivity.class.getSimpleName(), "Error parsing captcha json options", e);
		} finally {
			if (options == null)
				options = new JSONObject();
		}

		// optString gives an empty string when the key is absent; the input type is changed only
		// when the parser returns nonzero, and a parse error keeps the layout's type.
		String inputTypeNames = options.optString("inputType");
		int inputType = 0;

		try {
			if (inputTypeNames != null)
				inputType = InputTypeParser.parse(inputTypeNames);
		} catch (IllegalArgumentException e) {
			Log.e(CaptchaActivity.class.getSimpleName(), "Can not parse captcha inputType", e);
		}

		if (inputType != 0)
			captchaInput.setInputType(inputType);

		// Suggestions are off unless options.suggestions is true; the flag is ORed onto whatever
		// input type is already set.
		if (!options.optBoolean("suggestions", false)) {
			captchaInput.setInputType(captchaInput.getInputType()
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}

		if (image != null) {
			// decodeByteArray returns null for data it cannot read; the format description is only
			// logged, and the view gets the null bitmap.
			Bitmap img = BitmapFactory.decodeByteArray(image, 0, image.length);
			if (img == null) {
				String type = ImageInfo.describe(image);
				Log.v(CaptchaActivity.class.getSimpleName(), "Can not parse image: "+ image.length);
				Log.v(CaptchaActivity.class.getSimpleName(), type);
			}else{
				Log.v(CaptchaActivity.class.getSimpleName(), "image parsed: "+ image.length);
			}

			captchaImage.setImageBitmap(img);
		} else {
			captchaImage.setVisibility(View.GONE);
		}

		String comment = getIntent().getStringExtra("cru_comment");

		if (comment != null) {
			// Strip embedded instruction blocks from the displayed comment
			comment = comment.replaceAll("<!--#instruction:[\\s\\S]*?#-->", "");

			captchaComment.setText(comment);
		} else {
			captchaComment.setVisibility(View.GONE);
		}
		captchaInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		pendingTask = new CaptchaUpdateRunnable(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonOk || v.getId() == R.id.buttonCancel) {
			submitResult(v.getId() == R.id.buttonOk);
		}
	}

	private void submitResult(boolean ok) {
		// Condition.signal requires holding the lock. On cancel the value is left unchanged, and
		// finish runs in finally so the screen closes even if signalling throws.
		CaptchaResult.lock.lock();
		try {
			if (ok) {
				CaptchaResult.value = captchaInput.getText().toString();
			}
			CaptchaResult.ready.signal();
		} finally {
			CaptchaResult.lock.unlock();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshTimer = new Timer(true);
		// new Date() makes the first run immediate, then every 1000 ms; the daemon timer does not
		// keep the process alive.
		refreshTimer.schedule(new CaptchaUpdateTimerTask(this), new Date(), 1000);
	}

	@Override
	protected void onPause() {
		// cancel stops further runs and purge drops the cancelled task; a new timer is created on
		// each resume.
		refreshTimer.cancel();
		refreshTimer.purge();
		refreshTimer = null;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back counts as cancel, so the waiting thread is woken without an answer.
		submitResult(false);
		super.onBackPressed();
	}

}

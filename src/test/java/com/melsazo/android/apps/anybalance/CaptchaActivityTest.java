/*
 * Checks the captcha screen's handshake with a thread waiting on CaptchaResult, and
 * InputTypeParser. A waiter thread plays the updater's side; the screen opens with a small PNG, a
 * comment carrying an embedded instruction block and an input type option, and the tests check
 * what it shows and what it hands back on OK, on back, and when nobody waits.
 */
package com.melsazo.android.apps.anybalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptchaActivityTest {
	private CaptchaActivity open() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		long accountId = TestData.account("Phone", TestData.provider("op", TestData.COUNTERS, ""), "{}");
		// The comment ends in an instruction block that the screen must not display.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptchaActivity.class)
				.putExtra("cru_accountid", accountId).putExtra("cru_image", png.toByteArray())
				.putExtra("cru_comment", "Type the digits<!--#instruction:{\"a\":1}#-->")
				.putExtra("cru_options", "{\"inputType\":\"number\"}");
		return Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
	}

	/** Waits for the code on another thread, as AccountUpdater does; true when signalled. */
	private static Thread waiter(AtomicBoolean signalled) throws InterruptedException {
		// The latch lets the caller go on only after waiting is set and value cleared under the
		// lock; await then releases the lock until the screen signals ready, and a 5 s timeout
		// leaves signalled false.
		CountDownLatch waiting = new CountDownLatch(1);
		Thread t = new Thread(() -> {
			CaptchaResult.lock.lock();
			try {
				CaptchaResult.waiting = true;
				CaptchaResult.value = null;
				waiting.countDown();
				signalled.set(CaptchaResult.ready.await(5, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
			} finally {
				CaptchaResult.lock.unlock();
			}
		});
		t.start();
		waiting.await();
		return t;
	}

	@Test
	public void okHandsTheCodeToTheWaiter() throws Exception {
		AtomicBoolean signalled = new AtomicBoolean();
		Thread t = waiter(signalled);
		CaptchaActivity activity = open();
		assertNotNull(((ImageView) activity.findViewById(R.id.imageViewCaptcha)).getDrawable());
		assertEquals("Type the digits", ((TextView) activity.findViewById(R.id.textViewCaptcha)).getText().toString());
		assertEquals("Phone", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
		EditText input = activity.findViewById(R.id.editTextCaptcha);
		// number maps to the number class, with suggestions also turned off.
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, input.getInputType());
		input.setText("4711");
		activity.findViewById(R.id.buttonOk).performClick();
		t.join();
		assertTrue(signalled.get() && activity.isFinishing());
		// The typed code stays in the shared value after the waiter wakes.
		assertEquals("4711", CaptchaResult.value);
	}

	@Test
	public void backSignalsWithoutCode() throws Exception {
		AtomicBoolean signalled = new AtomicBoolean();
		Thread t = waiter(signalled);
		CaptchaActivity activity = open();
		((EditText) activity.findViewById(R.id.editTextCaptcha)).setText("12");
		// Back signals the waiter but leaves value null even though 12 was typed.
		activity.onBackPressed();
		t.join();
		assertTrue(signalled.get());
		assertNull(CaptchaResult.value);
	}

	@Test
	public void closesItselfWhenNobodyWaits() throws Exception {
		// With no waiter the screen finishes on its own once the main looper runs; the loop idles
		// it up to 100 times.
		CaptchaResult.waiting = false;
		CaptchaActivity activity = open();
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void inputTypeNames() {
		// An empty name list gives 0; names are joined with | and their flags ORed,
		// textCapCharacters bringing the text class with it.
		assertEquals(0, InputTypeParser.parse(""));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
				InputTypeParser.parse("textCapCharacters|textNoSuggestions"));
		try {
			// One unknown name, here emoji, makes the whole parse throw.
			InputTypeParser.parse("number|emoji");
			throw new AssertionError("unknown name accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}

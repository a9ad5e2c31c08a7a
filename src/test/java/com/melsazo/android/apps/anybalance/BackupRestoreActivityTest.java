/*
 * Runs the backup restore screen on files written into BackupUtils.getBackupDir: restoring over an
 * existing account, switching files through FileDialog, rejecting a file that is not JSON, and
 * matching accounts to installed providers by text id when providers are left unchecked.
 */
package com.melsazo.android.apps.anybalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lamerman.FileDialog;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {
	/**
	 * Creates the backup folder first, since a fresh test environment may not have it.
	 */
	private static File write(String name, String text) throws Exception {
		File file = new File(BackupUtils.getBackupDir(), name);
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file;
	}

	private static void restore(BackupRestoreActivity activity) throws Exception {
		activity.findViewById(R.id.buttonRestore).performClick();
		// Idles the main looper while the latest dialog is still the progress dialog, at most 100
		// rounds of 20 ms, so the restore has finished before the asserts.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestDialog() == activity.progressDialog; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void restoresProvidersAndAccounts() throws Exception {
		long here = TestData.account("Old", TestData.provider("op", "[]", ""), "{}");
		// The first account reuses the id of the account just created, so it overwrites it;
		// account 9 is new, and both point at backup provider 7.
		write("b.abb", "{\"providers\":[{\"_id\":7,\"textid\":\"isp\",\"name\":\"ISP\",\"counters\":\"[]\"}],"
				+ "\"accounts\":{\"" + here + "\":{\"_id\":" + here + ",\"name\":\"Phone\",\"providerid\":7,\"settings\":{\"a\":1}},"
				+ "\"9\":{\"_id\":9,\"name\":\"New\",\"providerid\":7,\"settings\":{}}}}");
		BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		ListView list = activity.getListView();
		// One row for providers plus one per account, all checked at the start.
		assertEquals(3, list.getCount());
		assertEquals("Phone (replaces the account here)", list.getItemAtPosition(1).toString());
		assertEquals(3, activity.adapter.getCheckedItems().size());

		restore(activity);
		Account phone = new Account(here);
		assertEquals("Phone", phone.name);
		// Provider 7 from the backup is installed as isp and both accounts follow it.
		assertEquals("isp", phone.getProvider().textId);
		assertEquals("isp", new Account(9).getProvider().textId);
		assertEquals(1, phone.getSettings().getInt("a"));
	}

	@Test
	public void pickedFileReplacesTheListUnlessItIsNoBackup() throws Exception {
		write("a.abb", "{\"accounts\":{\"3\":{\"_id\":3,\"name\":\"Other\",\"providerid\":1}}}");
		BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		// These files are written after the screen has started, before browsing.
		write("junk.abb", "not json");
		write("c.abb", "{\"providers\":[]}");
		activity.findViewById(R.id.buttonBrowse).performClick();
		Intent browse = shadowOf(activity).getNextStartedActivity();
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, browse).setup().get();
		// The dialog lists the parent entry first, then the files in name order.
		assertEquals("../,a.abb,c.abb,junk.abb", String.join(",", dialog.getListAdapter().getItem(0).toString(),
				dialog.getListAdapter().getItem(1).toString(), dialog.getListAdapter().getItem(2).toString(),
				dialog.getListAdapter().getItem(3).toString()));
		// Position 2 is c.abb, which holds only an empty provider list, so the list shrinks to the
		// single Providers row.
		shadowOf(dialog.getListView()).performItemClick(2);
		shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		assertEquals("Providers", activity.getListView().getItemAtPosition(0).toString());
		assertEquals(1, activity.getListView().getCount());

		// junk.abb is not JSON: an alert appears and the previous list stays.
		shadowOf(activity).receiveResult(browse, Activity.RESULT_OK,
				new Intent().putExtra("RESULT_PATH", new File(BackupUtils.getBackupDir(), "junk.abb").getPath()));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, activity.getListView().getCount());
	}

	@Test
	public void accountsWithoutRestoredProvidersFindThemByTextIdOrAreLeftOut() throws Exception {
		BackupSession.reset();
		// alpha is installed and omega is not; other is named by no backup entry.
		TestData.provider("alpha", "[]", "");
		TestData.provider("other", "[]", "");
		write("p.abb", "{\"providers\":[{\"_id\":2,\"textid\":\"alpha\",\"name\":\"Alpha\"},{\"_id\":7,\"textid\":\"omega\",\"name\":\"Omega\"}],"
				+ "\"accounts\":{\"5\":{\"_id\":5,\"name\":\"Phone\",\"providerid\":2},\"6\":{\"_id\":6,\"name\":\"Gas\",\"providerid\":7}}}");
		BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		// Unchecking row 0 leaves providers out, so accounts must find installed providers by text
		// id: 5 finds alpha, 6 finds no omega and is skipped.
		activity.getListView().setItemChecked(0, false);
		restore(activity);
		assertEquals("alpha", new Account(5).getProvider().textId);
		try {
			new Account(6);
			throw new AssertionError("account of a missing provider written");
		} catch (AccountLoadException expected) {
		}
		// The missing provider's name goes into the message.
		assertEquals(activity.getString(R.string.providers_not_installed, "Omega"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

/*
 * Drives the folder-picking activity under Robolectric, on a mounted external storage that holds
 * the folders b, a, .hidden and c/sub. Helpers open the chooser dialog, read its item labels,
 * click an item by label and press a dialog button. Other helpers then read the checkbox rows that
 * the activity adds to its dynamic layout, and the string array it hands back as its result. The
 * tests cover browsing and returning a pick to the main screen, clearing and selecting all in
 * multiple mode, the read-only storage error, recreation and the menu.
 */
package com.appspot.sohguanh.IntervalCameraAd;

import static com.appspot.sohguanh.IntervalCameraAd.MainScreen.dialogText;
import static com.appspot.sohguanh.IntervalCameraAd.MainScreen.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntervalCameraFolderTest {

	/**
	 * Root of the shadowed external storage; each expected path is built from it with new
	 * File(m_root, name).getPath().
	 */
	private File m_root;

	@Before
	public void mountStorage() {
		// The state must be mounted, because storage that cannot be written makes Get Folder show
		// error4 instead of the chooser, as the read-only test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m_root = Environment.getExternalStorageDirectory();
		// The chooser must leave out ".hidden". The folder "c/sub" gives c a child that can be
		// entered. The names are created out of order, so the expected a, b, c listing has to come
		// from sorting.
		for (String folder : new String[] { "b", "a", ".hidden", "c/sub" }) {
			new File(m_root, folder).mkdirs();
		}
	}

	/**
	 * The items of the most recent alert dialog, which the tests read as the chooser's current
	 * listing.
	 */
	private static List<CharSequence> entries() {
		return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	private static void choose(String entry) {
		// Finds the position by label, so callers need not know where go_up or a folder sits in
		// the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entries().indexOf(entry));
	}

	/**
	 * Idles the main looper after the click, so work posted by the button's handler runs before
	 * the test looks at the dialog or the layout again.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One complete pick: open the chooser, click the entry and confirm it with the positive
	 * button.
	 */
	private static void pick(IntervalCameraFolder activity, String entry) {
		activity.findViewById(R.id.btnGetFolder).performClick();
		choose(entry);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private static LinearLayout folders(IntervalCameraFolder activity) {
		return (LinearLayout) activity.findViewById(R.id.dynamicLayout);
	}

	private static CheckBox folder(IntervalCameraFolder activity, int index) {
		return (CheckBox) folders(activity).getChildAt(index);
	}

	/**
	 * Checks that the activity is finishing before it reads the "fileFolder" array, so a result
	 * set while the picker stays open cannot pass.
	 */
	private static String[] returned(IntervalCameraFolder activity) {
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultIntent().getStringArrayExtra("fileFolder");
	}

	/** IntervalCamera's Folder button starts the picker in mode 1; Back returns the pick to it. */
	@Test
	public void browsesSortedFoldersAndReturnsTheOnePickedToTheMainScreen() {
		// The picker is built from the intent the main screen really started, so the test uses the
		// extras that IntervalCamera sends.
		IntervalCamera main = Robolectric.buildActivity(IntervalCamera.class).setup().get();
		main.findViewById(R.id.btnFolder).performClick();
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		IntervalCameraFolder activity = Robolectric.buildActivity(IntervalCameraFolder.class, started).setup().get();

		activity.findViewById(R.id.btnGetFolder).performClick();
		// At the top level the listing is sorted, leaves out the dot folder and has no go_up
		// entry.
		assertEquals(Arrays.asList("a", "b", "c"), entries());
		choose("c");
		// In this chooser the negative button opens the chosen folder rather than cancelling, so
		// inside c the listing becomes go_up followed by sub.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(string(R.string.go_up), "sub"), entries());
		choose(string(R.string.go_up));
		// Choosing go_up and pressing negative again returns to the top-level listing.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("a", "b", "c"), entries());
		choose("a");
		press(DialogInterface.BUTTON_POSITIVE);
		// Positive confirms a, which becomes the first row with its full path.
		assertEquals(new File(m_root, "a").getPath(), folder(activity, 0).getText().toString());

		// In this mode a second pick replaces the first, leaving one row that shows b.
		pick(activity, "b");
		assertEquals(1, folders(activity).getChildCount());
		String b = new File(m_root, "b").getPath();
		assertEquals(b, folder(activity, 0).getText().toString());

		// Back finishes the picker with its result, and receiveResult passes that result code and
		// intent on to main.
		activity.onBackPressed();
		shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertArrayEquals(new String[] { b }, returned(activity));
		// The main screen's folder field now holds b's path, compared after trimming.
		assertEquals(b, ((TextView) main.findViewById(R.id.txtFolder)).getText().toString().trim());
	}

	@Test
	public void multipleModeAddsClearsCheckedAndSelectsAll() {
		// Built without a fileMode extra, so each pick adds another row.
		IntervalCameraFolder activity = Robolectric.buildActivity(IntervalCameraFolder.class).setup().get();
		pick(activity, "a");
		pick(activity, "b");
		pick(activity, "c");
		assertEquals(3, folders(activity).getChildCount());
		// Only the middle row (b) is checked, so Clear leaves a and c, and c moves to index 1.
		folder(activity, 1).setChecked(true);
		activity.findViewById(R.id.btnClear).performClick();
		assertEquals(2, folders(activity).getChildCount());
		assertEquals(new File(m_root, "c").getPath(), folder(activity, 1).getText().toString());

		// Select All checks both remaining rows, and Exit returns their paths in row order.
		activity.findViewById(R.id.btnSelAll).performClick();
		assertTrue(folder(activity, 0).isChecked() && folder(activity, 1).isChecked());
		activity.findViewById(R.id.btnExit).performClick();
		assertArrayEquals(new String[] { new File(m_root, "a").getPath(), new File(m_root, "c").getPath() },
				returned(activity));
	}

	@Test
	public void storageThatIsNotWritableShowsError4AndNoChooser() {
		// This overrides the mounted state from mountStorage before the activity is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		IntervalCameraFolder activity = Robolectric.buildActivity(IntervalCameraFolder.class).setup().get();
		activity.findViewById(R.id.btnGetFolder).performClick();
		assertEquals(string(R.string.error4), dialogText());
	}

	@Test
	public void foldersCheckedStatesAndModeAreKeptAcrossRecreation() {
		// With fileMode 1, a second pick after recreation still leaves one row, which shows that
		// the mode survived.
		ActivityController<IntervalCameraFolder> controller = Robolectric.buildActivity(IntervalCameraFolder.class,
				new Intent().putExtra("fileMode", 1)).setup();
		pick(controller.get(), "a");
		folder(controller.get(), 0).setChecked(true);

		// Recreation rebuilds the activity from its saved state, and the row's path and checked
		// state must both come back.
		IntervalCameraFolder activity = controller.recreate().get();
		assertEquals(new File(m_root, "a").getPath(), folder(activity, 0).getText().toString());
		assertTrue(folder(activity, 0).isChecked());
		pick(activity, "b");
		assertEquals(1, folders(activity).getChildCount());
	}

	@Test
	public void aboutAndExitMenuItems() {
		IntervalCameraFolder activity = Robolectric.buildActivity(IntervalCameraFolder.class).setup().get();
		// Menu item 0 shows the about text without finishing the activity; item 1 finishes it.
		shadowOf(activity).clickMenuItem(0);
		assertEquals(string(R.string.aboutMsg), dialogText());
		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(1);
		assertTrue(activity.isFinishing());
	}
}

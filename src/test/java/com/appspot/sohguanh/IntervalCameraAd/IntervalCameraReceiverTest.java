/*
 * Tests the activity that a slot alarm starts to take and save a picture. Each test saves a 00:00
 * to 01:00 schedule with a 20-minute interval on the main screen and fires slot 0. It keeps the
 * activity intent that the alarm started and cancels every scheduled alarm, so whatever is
 * scheduled afterwards was set by the receiver. runReceiver builds the receiver from that intent
 * and plays the surface lifecycle. The checks then read the pictures folder, the alarm table rows,
 * the reminder and slot alarms, and the wake lock.
 */
package com.appspot.sohguanh.IntervalCameraAd;

import static com.appspot.sohguanh.IntervalCameraAd.MainScreen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class IntervalCameraReceiverTest {

	/**
	 * The "pics" folder under external storage, used as the schedule's target folder.
	 */
	private File m_folder;
	/**
	 * The intent that slot 0's alarm started; every receiver in a test is built from it.
	 */
	private Intent m_alarmIntent;

	@Before
	public void mountStorage() {
		// Mounted again for each test, because one test removes storage after saving.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m_folder = new File(Environment.getExternalStorageDirectory(), "pics");
		m_folder.mkdirs();
	}

	/**
	 * Saves 00:00 to 01:00 every 20 minutes on the main screen, then the host fires slot 0's
	 * alarm. The slots' and the reminder's alarms are then taken away, to see what the receiver sets.
	 */
	private void saveAndFireSlot0(boolean repeating, boolean everyDayOff) {
		IntervalCamera main = Robolectric.buildActivity(IntervalCamera.class).setup().get();
		if (repeating) {
			// Repeating starts off, and one click turns it on; IntervalCameraTest shows the same
			// click giving repeating true.
			main.findViewById(R.id.chkRepeating).performClick();
		}
		if (everyDayOff) {
			// Each weekday starts on, and one click turns it off; IntervalCameraTest shows this
			// with btnSun. Clicking all seven leaves no enabled day.
			for (int id : new int[] { R.id.btnMon, R.id.btnTue, R.id.btnWed, R.id.btnThu, R.id.btnFri, R.id.btnSat, R.id.btnSun }) {
				main.findViewById(id).performClick();
			}
		}
		save(main, 0, 60, "20", m_folder.getPath());
		// Firing an activity alarm starts that activity, so the next started activity is the
		// receiver's intent.
		shadowOf(alarmManager()).fireAlarm(slotAlarms().get(0));
		m_alarmIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Cancelling every alarm here means the slot and reminder alarms found later were set by
		// the receiver.
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			alarmManager().cancel(alarm.operation);
		}
	}

	/**
	 * Starts the receiver, recreated first if asked; when it waits for a surface, the host creates it
	 * and destroys it after finish.
	 */
	private void runReceiver(boolean recreated) {
		ActivityController<IntervalCameraReceiver> controller = Robolectric.buildActivity(IntervalCameraReceiver.class, m_alarmIntent).setup();
		// Recreating before any surface callback runs checks that the picture survives the
		// activity being rebuilt while it waits.
		IntervalCameraReceiver receiver = (recreated ? controller.recreate() : controller).get();
		FakeSurfaceHolder holder = shadowOf((SurfaceView) receiver.findViewById(R.id.surface)).getFakeSurfaceHolder();
		// surfaceCreated must leave the receiver finishing before the surface is destroyed. When
		// no callback was registered, the loop is skipped and only the final check applies.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			assertTrue(receiver.isFinishing());
			callback.surfaceDestroyed(holder);
		}
		assertTrue(receiver.isFinishing());
	}

	private static Camera.Size pictureSize() {
		// Reads the default picture size with a separate open and release. This open would throw
		// if the receiver still held the camera.
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPictureSize();
		camera.release();
		return size;
	}

	private static void assertRearmedForTomorrow(Intent alarmIntent) {
		List<ScheduledAlarm> slots = slotAlarms();
		assertEquals(1, slots.size());
		Intent rearmed = savedIntent(slots.get(0));
		// Action "0" is the slot index that slot 0's alarm carried.
		assertEquals("0", rearmed.getAction());
		// Bundle has no value equality, so the extras are compared by their string form.
		assertEquals(alarmIntent.getExtras().toString(), rearmed.getExtras().toString());
		// 00:20, the first slot, on the following day.
		assertEquals(seconds(20, 1), slots.get(0).triggerAtTime / 1000);
	}

	@Test
	public void enabledWeekdayTakesAPictureAdvancesAndRearmsARepeatingSchedule() throws Exception {
		saveAndFireSlot0(true, false);
		runReceiver(false);

		File[] pictures = m_folder.listFiles();
		assertEquals(1, pictures.length);
		// Eight digits, a dash, six digits, then .jpg.
		assertTrue(pictures[0].getName().matches("\\d{8}-\\d{6}\\.jpg"));
		BufferedImage image = ImageIO.read(pictures[0]);
		Camera.Size size = pictureSize();
		// The display is portrait and the EXIF orientation is not ROTATE_90, so the picture, larger
		// than the screen, is halved and turned.
		assertEquals(size.height / 2, image.getWidth());
		// For example, a 640×480 picture size would give 240 wide by 320 high.
		assertEquals(size.width / 2, image.getHeight());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(pictures[0].getAbsolutePath()));

		// After the save the rows were "Y 0 20", "N 1 40", "N 2 60". Firing slot 0 removes its
		// row, marks row 1 as next, and, because the schedule repeats, appends row 0 again as "Y 0
		// 20".
		assertEquals(Arrays.asList("Y 1 40", "N 2 60", "Y 0 20"), alarmRows());
		assertNotNull(reminderAlarm());
		assertRearmedForTomorrow(m_alarmIntent);
	}

	@Test
	public void storageNotMountedTakesNoPictureButAdvancesWithoutRearming() {
		saveAndFireSlot0(false, false);
		// Storage is removed after the save but before the receiver runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		runReceiver(false);

		assertArrayEquals(new File[0], m_folder.listFiles());
		// Slot 0's row is dropped and row 1 becomes next. The schedule does not repeat, so no row
		// or slot alarm is added back.
		assertEquals(Arrays.asList("Y 1 40", "N 2 60"), alarmRows());
		assertNotNull(reminderAlarm());
		assertEquals(0, slotAlarms().size());
	}

	@Test
	public void disabledWeekdayOpensNoCameraButAdvancesARepeatingSchedule() {
		saveAndFireSlot0(true, true);
		// With every day off, the receiver finishes during setup and registers no surface
		// callback, so no camera is opened.
		IntervalCameraReceiver receiver = Robolectric.buildActivity(IntervalCameraReceiver.class, m_alarmIntent).setup().get();
		assertTrue(receiver.isFinishing());
		assertTrue(shadowOf((SurfaceView) receiver.findViewById(R.id.surface)).getFakeSurfaceHolder().getCallbacks().isEmpty());

		assertArrayEquals(new File[0], m_folder.listFiles());
		assertEquals(Arrays.asList("Y 1 40", "N 2 60", "Y 0 20"), alarmRows());
		assertNotNull(reminderAlarm());
		assertRearmedForTomorrow(m_alarmIntent);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePictureIsKeptAsTaken() throws Exception {
		saveAndFireSlot0(false, false);
		runReceiver(false);
		BufferedImage image = ImageIO.read(m_folder.listFiles()[0]);
		Camera.Size size = pictureSize();
		// In landscape the saved picture has the camera's full width and height, neither halved
		// nor turned.
		assertEquals(size.width, image.getWidth());
		assertEquals(size.height, image.getHeight());
	}

	@Test
	public void aReceiverRecreatedBeforeThePictureStillWritesIt() {
		saveAndFireSlot0(false, false);
		runReceiver(true);
		assertEquals(1, m_folder.listFiles().length);
		// The schedule does not repeat, so only slot 0's row is removed.
		assertEquals(Arrays.asList("Y 1 40", "N 2 60"), alarmRows());
	}

	@Test
	public void aCameraHeldElsewhereTakesNoPictureButAdvancesAndReleasesTheWakeLock() {
		saveAndFireSlot0(false, false);
		// The test holds the camera so that the receiver's open fails. The finally block releases
		// it even if runReceiver throws.
		Camera held = Camera.open();
		try {
			runReceiver(false);
		} finally {
			held.release();
		}
		assertArrayEquals(new File[0], m_folder.listFiles());
		assertEquals(Arrays.asList("Y 1 40", "N 2 60"), alarmRows());
		assertNotNull(reminderAlarm());
		// The wake lock is released even though the camera could not be opened.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}

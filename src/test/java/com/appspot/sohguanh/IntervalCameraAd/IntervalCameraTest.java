/*
 * Tests the main schedule screen by driving it through MainScreen's helpers. Saving must set one
 * receiver alarm per slot and one reminder alarm, write the alarm table rows and store the
 * schedule. Bad forms must be refused with the matching error. Further tests cover cancelling, the
 * interval field's filter, keeping state across recreation, the menus, the dialog class, and the
 * interstitial retry count read by reflection from loadAdCnt.
 */
package com.appspot.sohguanh.IntervalCameraAd;

import static com.appspot.sohguanh.IntervalCameraAd.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntervalCameraTest {

	/**
	 * JUnit makes a new test instance for every test method, so each test gets its own freshly
	 * set-up activity.
	 */
	private final IntervalCamera m_activity = Robolectric.buildActivity(IntervalCamera.class).setup().get();

	/**
	 * Slots are taken earliest first, and slot i must carry action i, target the receiver and fire
	 * at times[i] minutes on the day dayOffset days from today.
	 */
	private static void assertSlots(int dayOffset, int... times) {
		List<ScheduledAlarm> slots = slotAlarms();
		assertEquals(times.length, slots.size());
		for (int i = 0; i < times.length; i++) {
			ScheduledAlarm slot = slots.get(i);
			Intent intent = savedIntent(slot);
			assertEquals(String.valueOf(i), intent.getAction());
			assertEquals(IntervalCameraReceiver.class.getName(), intent.getComponent().getClassName());
			// Both sides are reduced to whole seconds, so differences in milliseconds are ignored.
			assertEquals(seconds(times[i], dayOffset), slot.triggerAtTime / 1000);
		}
	}

	@Test
	public void saveSetsAnAlarmForEachSlotAndStoresTheSchedule() {
		// Sunday is turned off, so the extras carry sun 0 while mon stays 1.
		m_activity.findViewById(R.id.btnSun).performClick();
		m_activity.findViewById(R.id.chkRepeating).performClick();
		Calendar now = Calendar.getInstance();
		// At 21:59 the 22:00 start (1320) is still ahead and the offset is 0. From 22:00 on it has
		// passed, so the slots move to tomorrow and save_success2 is shown.
		int dayOffset = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= 1320 ? 1 : 0;
		save(m_activity, 1320, 1380, "20", "/sdcard/DCIM");

		assertEquals(string(dayOffset == 0 ? R.string.save_success : R.string.save_success2), dialogText());
		// Slots start one interval after the start time and include the end time: 1320 + 20, + 40
		// and + 60.
		assertSlots(dayOffset, 1340, 1360, 1380);
		Bundle extras = savedIntent(slotAlarms().get(2)).getExtras();
		assertEquals(1320, extras.getInt("startTime"));
		assertEquals(1380, extras.getInt("endTime"));
		assertEquals(20, extras.getInt("intervalX"));
		assertTrue(extras.getBoolean("repeating"));
		assertEquals("/sdcard/DCIM", extras.getString("folder"));
		assertEquals(1, extras.getInt("mon"));
		assertEquals(0, extras.getInt("sun"));
		// Each slot has one row in slot order, and only the first is marked next active.
		assertEquals(Arrays.asList("Y 0 1340", "N 1 1360", "N 2 1380"), alarmRows());
		assertEquals(IntervalCameraProvider.INTERVALREMINDER_ACTION, savedIntent(reminderAlarm()).getAction());

		// A new store instance reads the saved schedule back, which shows it was stored and not
		// just held in memory.
		Node node = new IntervalCameraStore(m_activity.getSharedPreferences(IntervalCamera.TAG, 0), m_activity).getFromStore();
		assertEquals(1320, node.m_startTimeInMinutes);
		assertEquals(1380, node.m_endTimeInMinutes);
		assertEquals(20, node.m_intervalX);
		assertTrue(node.m_repeating);
		assertEquals("/sdcard/DCIM", node.m_folder);
		assertEquals(0, node.m_sun);
		// Saturday was not clicked, so it stays enabled.
		assertEquals(1, node.m_sat);
	}

	@Test
	public void aStartThatHasPassedPutsEverySlotOnTomorrow() {
		// A 00:00 start counts as passed, so all three slots land on tomorrow.
		save(m_activity, 0, 60, "20", "/sdcard/DCIM");
		assertEquals(string(R.string.save_success2), dialogText());
		assertSlots(1, 20, 40, 60);
	}

	@Test
	public void saveRefusesAFaultySchedule() {
		// With no folder picked yet, saving shows error4 first; the folder is then set for the
		// remaining cases.
		save(m_activity, 540, 600, "10", null);
		assertEquals(string(R.string.error4), dialogText());
		pickFolder(m_activity, "/sdcard/DCIM");
		// Equal times give error1, an end before the start gives error5, an empty interval gives
		// error2, and a 30-minute interval over a 20-minute span gives error3.
		int[][] cases = { { 600, 600, R.string.error1 }, { 600, 540, R.string.error5 }, { 540, 600, R.string.error2 },
				{ 540, 560, R.string.error3 } };
		String[] intervals = { "10", "10", "", "30" };
		for (int i = 0; i < cases.length; i++) {
			save(m_activity, cases[i][0], cases[i][1], intervals[i], null);
			assertEquals(string(cases[i][2]), dialogText());
		}
		// None of the refused saves set an alarm or wrote a row.
		assertEquals(0, slotAlarms().size());
		assertEquals(0, alarmRows().size());
	}

	@Test
	public void cancelEmptiesTheAlarmTableAndCancelsTheSlots() {
		save(m_activity, 0, 60, "20", "/sdcard/DCIM");
		// Cancel clears the rows and the slot alarms but leaves the reminder alarm set.
		m_activity.findViewById(R.id.btnCancel).performClick();
		assertEquals(string(R.string.cancel_success), dialogText());
		assertEquals(0, alarmRows().size());
		assertEquals(0, slotAlarms().size());
		assertNotNull(reminderAlarm());
	}

	@Test
	public void intervalFieldKeepsTwoDigitsOnly() {
		EditText interval = (EditText) m_activity.findViewById(R.id.txtIntervalX);
		interval.setText("");
		// Letters and signs are dropped and a third digit is refused, so typing "1a-23" leaves
		// "12".
		for (String typed : new String[] { "1", "a", "-", "2", "3" }) {
			interval.getText().append(typed);
		}
		assertEquals("12", interval.getText().toString());
	}

	@Test
	public void stateIsKeptAcrossRecreation() {
		ActivityController<IntervalCamera> controller = Robolectric.buildActivity(IntervalCamera.class).setup();
		IntervalCamera activity = controller.get();
		// 0 and 90 minutes show as "0000" and "0130".
		pickTime(activity, R.id.btnStartTime, 0);
		pickTime(activity, R.id.btnEndTime, 90);
		((EditText) activity.findViewById(R.id.txtIntervalX)).setText("30");
		pickFolder(activity, "/sdcard/Pictures");
		// Monday is turned off before recreation; the saved extras later show mon 0, so the day
		// state survived.
		activity.findViewById(R.id.btnMon).performClick();

		activity = controller.recreate().get();
		assertEquals("0000", ((TextView) activity.findViewById(R.id.txtStartTime)).getText().toString());
		assertEquals("0130", ((TextView) activity.findViewById(R.id.txtEndTime)).getText().toString());
		assertEquals("/sdcard/Pictures", ((TextView) activity.findViewById(R.id.txtFolder)).getText().toString().trim());
		// Saving straight after recreation, without filling the form again, shows that the
		// restored state is what gets saved.
		activity.findViewById(R.id.btnSave).performClick();
		Bundle extras = savedIntent(slotAlarms().get(0)).getExtras();
		assertEquals(90, extras.getInt("endTime"));
		assertEquals(30, extras.getInt("intervalX"));
		assertEquals("/sdcard/Pictures", extras.getString("folder"));
		assertEquals(0, extras.getInt("mon"));
	}

	@Test
	public void menusAndExit() {
		// Menu item 0 shows the about text and item 1 finishes the activity; the Exit button
		// finishes a second activity.
		shadowOf(m_activity).clickMenuItem(0);
		assertEquals(string(R.string.aboutMsg), dialogText());
		shadowOf(m_activity).clickMenuItem(1);
		assertTrue(m_activity.isFinishing());

		IntervalCamera other = Robolectric.buildActivity(IntervalCamera.class).setup().get();
		other.findViewById(R.id.btnExit).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void myDialogIsBuiltWithoutParametersAndKeepsItsTextWhenRestored() {
		// Both constructors are used: one without parameters and one with DialogParameters.
		new MyDialog(m_activity).show();
		MyDialog.DialogParameters params = new MyDialog.DialogParameters(m_activity, 0, "header", "text", Color.BLACK);
		MyDialog dialog = new MyDialog(m_activity, params);
		dialog.show();
		MyDialog restored = new MyDialog(m_activity, params);
		// The text is carried through the dialog's saved state into a new dialog built from the
		// same parameters.
		restored.onRestoreInstanceState(dialog.onSaveInstanceState());
		assertEquals("text", ((TextView) restored.findViewById(R.id.dialogText)).getText().toString());
	}

	/** The app's classes are instrumented here so that their System.currentTimeMillis follows the looper's clock. */
	@Test
	@Config(instrumentedPackages = "com.appspot.sohguanh.IntervalCameraAd.IntervalCamera")
	public void interstitialIsTriedAfterThirtySecondsThenEveryFifteenMinutesFiveTimesAtMost() {
		// An activity destroyed at the start must never try, so its count stays 0 while
		// m_activity's count rises.
		IntervalCamera destroyed = Robolectric.buildActivity(IntervalCamera.class).setup().destroy().get();
		// At 29 seconds no try has been made yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(0, (int) ReflectionHelpers.getField(m_activity, "loadAdCnt"));
		for (int tries = 1; tries <= 5; tries++) {
			// Each step adds to the time already idled: the first try comes at 30 seconds, and
			// each later one about 15 minutes after the one before.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(tries == 1 ? 0 : 15).plusSeconds(1));
			assertEquals(tries, (int) ReflectionHelpers.getField(m_activity, "loadAdCnt"));
		}
		// Two more hours add no try beyond the fifth.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		assertEquals(5, (int) ReflectionHelpers.getField(m_activity, "loadAdCnt"));
		assertEquals(0, (int) ReflectionHelpers.getField(destroyed, "loadAdCnt"));
	}
}

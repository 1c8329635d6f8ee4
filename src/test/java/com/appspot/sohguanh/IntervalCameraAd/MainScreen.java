package com.appspot.sohguanh.IntervalCameraAd;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Drives IntervalCamera's screen through its own buttons and dialogs, as a person would. */
final class MainScreen {

	private MainScreen() {
	}

	/**
	 * Minutes are split for the picker: 90 gives 1 hour and 30 minutes.
	 */
	static void pickTime(IntervalCamera activity, int buttonId, int minutes) {
		activity.findViewById(buttonId).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(minutes / 60, minutes % 60);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Opens the folder picker and hands back its result, as IntervalCameraFolder returns it. */
	static void pickFolder(IntervalCamera activity, String folder) {
		activity.findViewById(R.id.btnFolder).performClick();
		ShadowActivity shadow = shadowOf(activity);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, IntervalCamera.FILE_FOLDER_REQUEST,
				new Intent().putExtra("fileFolder", new String[] { folder }));
	}

	/** Fills the form (a null folder is left as it is) and presses Save. */
	static void save(IntervalCamera activity, int start, int end, String interval, String folder) {
		pickTime(activity, R.id.btnStartTime, start);
		pickTime(activity, R.id.btnEndTime, end);
		((EditText) activity.findViewById(R.id.txtIntervalX)).setText(interval);
		if (folder != null) {
			pickFolder(activity, folder);
		}
		activity.findViewById(R.id.btnSave).performClick();
	}

	static String dialogText() {
		// The latest dialog must be one with a dialogText view, or this throws.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** The live alarms that start IntervalCameraReceiver, earliest first. */
	static List<ScheduledAlarm> slotAlarms() {
		List<ScheduledAlarm> slots = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			// Alarms whose PendingIntent is cancelled are left out, as they can no longer fire.
			if (alarm.operation.isActivity() && !shadowOf(alarm.operation).isCanceled()) {
				slots.add(alarm);
			}
		}
		// assertSlots relies on this order to match index i with slot i.
		Collections.sort(slots);
		return slots;
	}

	/** The reminder broadcast's alarm, or null. */
	static ScheduledAlarm reminderAlarm() {
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			if (alarm.operation.isBroadcast() && !shadowOf(alarm.operation).isCanceled()) {
				return alarm;
			}
		}
		return null;
	}

	/** The time of the slot at minutes since midnight, dayOffset days from today, in seconds. */
	static long seconds(int minutes, int dayOffset) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, dayOffset);
		cal.set(Calendar.HOUR_OF_DAY, minutes / 60);
		cal.set(Calendar.MINUTE, minutes % 60);
		cal.set(Calendar.SECOND, 0);
		// Milliseconds are not reset, so dividing drops them.
		return cal.getTimeInMillis() / 1000;
	}

	static Intent savedIntent(ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent();
	}

	/** The alarm table's rows as "next_active iteration alarm_date", in insertion order. */
	static List<String> alarmRows() {
		return rows("select next_active, iteration, alarm_date from alarm order by rowid");
	}

	/** The rows of a query through the app's own store, each row's columns joined by spaces. */
	static List<String> rows(String sql) {
		Context context = RuntimeEnvironment.getApplication();
		IntervalCameraStore store = new IntervalCameraStore(context.getSharedPreferences(IntervalCamera.TAG, 0), context);
		android.database.Cursor cursor = store.getFromStoreRawQuery(sql, null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			// Every column is read as text, so next_active shows as "Y" or "N".
			StringBuilder row = new StringBuilder(cursor.getString(0));
			for (int i = 1; i < cursor.getColumnCount(); i++) {
				row.append(' ').append(cursor.getString(i));
			}
			rows.add(row.toString());
		}
		cursor.close();
		store.close();
		return rows;
	}
}

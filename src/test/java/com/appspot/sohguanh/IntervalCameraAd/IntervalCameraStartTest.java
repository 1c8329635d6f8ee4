/*
 * Writes the start, end and folder preferences under IntervalCamera.TAG, resolves the launcher
 * intent through the package manager, starts the resolved activity and checks the three displayed
 * fields.
 */
package com.appspot.sohguanh.IntervalCameraAd;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would: the launcher intent resolves through the manifest, and the
 * main screen shows the schedule saved in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalCameraStartTest {

	@Test
	public void launcherStartsIntervalCameraShowingTheSavedSchedule() {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes before the activity reads the file. 545 minutes is 9 h 5 min and shows as
		// "0905"; 1330 is 22 h 10 min and shows as "2210".
		context.getSharedPreferences(IntervalCamera.TAG, 0).edit()
				.putInt("startTimeInMinutes", 545).putInt("endTimeInMinutes", 1330)
				.putString("folder", "/sdcard/DCIM").commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Resolution goes through the manifest's launcher intent filter, so the test fails if
		// IntervalCamera loses its launcher entry.
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		assertEquals(IntervalCamera.class.getName(), info.activityInfo.name);

		// The launcher intent names only the package, so the resolved class is set on it before
		// the activity is built.
		IntervalCamera activity = Robolectric.buildActivity(IntervalCamera.class,
				launcher.setClassName(context, info.activityInfo.name)).setup().get();
		assertEquals("0905", ((TextView) activity.findViewById(R.id.txtStartTime)).getText().toString());
		assertEquals("2210", ((TextView) activity.findViewById(R.id.txtEndTime)).getText().toString());
		assertEquals("/sdcard/DCIM", ((TextView) activity.findViewById(R.id.txtFolder)).getText().toString());
	}
}

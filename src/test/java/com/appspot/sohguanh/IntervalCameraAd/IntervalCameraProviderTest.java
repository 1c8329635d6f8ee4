/*
 * Tests the home-screen widget provider with two widgets created through Robolectric's shadow
 * AppWidgetManager. Before each test the provider's static fields are cleared by reflection. The
 * reminder test saves and then cancels a schedule on the main screen, fires the reminder alarm
 * each time and checks every widget's text. It also checks the app_widgets table, which is read
 * through MainScreen.rows. A second test checks that the disabled broadcast empties that table.
 */
package com.appspot.sohguanh.IntervalCameraAd;

import static com.appspot.sohguanh.IntervalCameraAd.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntervalCameraProviderTest {

	private final Context m_context = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager m_widgets;
	private int[] m_ids;

	/** Each test is a fresh process: the provider's static ids and store start empty. */
	@Before
	public void createTwoWidgets() {
		forgetProviderState();
		m_widgets = shadowOf(AppWidgetManager.getInstance(m_context));
		// Two widgets, so that the every-widget checks cover more than one id; m_ids keeps them in
		// creation order.
		m_ids = m_widgets.createWidgets(IntervalCameraProvider.class, R.layout.intervalcamera_appwidget, 2);
	}

	private static void forgetProviderState() {
		// The names must match the provider's static fields exactly, so renaming a field there
		// means renaming it here too.
		ReflectionHelpers.setStaticField(IntervalCameraProvider.class, "m_appWidIds", null);
		ReflectionHelpers.setStaticField(IntervalCameraProvider.class, "m_store", null);
	}

	private String widgetText(int id) {
		// Trimmed, so the comparisons ignore whitespace around the rendered text.
		return ((TextView) m_widgets.getViewFor(id)).getText().toString().trim();
	}

	private void assertEveryWidgetShows(String text) {
		for (int id : m_ids) {
			assertEquals(text, widgetText(id));
		}
	}

	private List<String> widgetTable() {
		// Ordered by id, so the rows can be compared with m_ids[0] followed by m_ids[1].
		return rows("select widget_id from app_widgets order by widget_id");
	}

	/** The host fires the reminder alarm that the main screen set. */
	private static void fireReminder() {
		// Idling after firing lets the reminder broadcast reach the provider before the widgets
		// are read.
		shadowOf(alarmManager()).fireAlarm(reminderAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reminderShowsTheNextAlarmOnEveryWidgetAndItsCancel() {
		String appName = string(R.string.app_name);
		assertEveryWidgetShows(appName);
		IntervalCamera main = Robolectric.buildActivity(IntervalCamera.class).setup().get();
		// Saves 00:00 to 01:00 every 20 minutes, so the first slot and the next alarm shown is
		// 00:20, one interval after the start.
		save(main, 0, 60, "20", "/sdcard/DCIM");
		fireReminder();
		assertEveryWidgetShows(appName + "\n" + string(R.string.next_alarm) + " 00:20");
		assertEquals(Arrays.asList(m_ids[0] + "", m_ids[1] + ""), widgetTable());

		// With the cached ids cleared, the cancel update must still reach both widgets, and the
		// table must still list both.
		forgetProviderState();
		main.findViewById(R.id.btnCancel).performClick();
		fireReminder();
		assertEveryWidgetShows(appName);
		assertEquals(Arrays.asList(m_ids[0] + "", m_ids[1] + ""), widgetTable());
	}

	@Test
	public void disablingTheLastWidgetEmptiesTheWidgetTable() {
		// Sends the broadcast that comes when the last widget is removed; idling delivers it
		// before the table is read.
		m_context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
				.setComponent(new ComponentName(m_context, IntervalCameraProvider.class)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, widgetTable().size());
	}
}

package com.galnenia.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.galnenia.androidPlugin.PluginTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

public class LocalPushTest extends PluginTest {
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private Notification fire(ScheduledAlarm alarm, int key) {
		alarms().fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(key);
	}

	@Test
	public void scheduledNotificationShowsWhenItsAlarmFires() {
		long start = System.currentTimeMillis();
		new LocalPush().sendNotification("Title", "Body", 125, 7);
		long end = System.currentTimeMillis();

		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= start + 125000 && alarm.triggerAtTime <= end + 125000);

		Notification notification = fire(alarm, 7);
		assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("GODGAMES", notification.tickerText.toString());
		assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
		assertTrue(activity.getApplicationInfo().icon != 0);
		assertEquals("com.galnenia.androidPlugin.ExtendedProxyActivity",
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void sameKeyReplacesItsAlarmAndOtherKeysKeepTheirs() {
		new LocalPush().sendNotification("Old", "Body", 60, 1);
		new LocalPush().sendNotification("Other", "Body", 60, 2);
		new LocalPush().sendNotification("New", "Body", 60, 1);

		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(2, scheduled.size());
		List<Notification> shown = new ArrayList<Notification>();
		for (ScheduledAlarm alarm : scheduled) {
			int key = shadowOf(alarm.operation).getSavedIntent().getIntExtra("PRIMARY_KEY", 0);
			shown.add(fire(alarm, key));
			assertEquals(key == 1 ? "New" : "Other", shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		}
		// Both stay on show together, and a tap on either still opens the app.
		for (Notification notification : shown) {
			assertFalse(shadowOf(notification.contentIntent).isCanceled());
		}
	}
}

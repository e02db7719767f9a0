/*
 * Schedules a local notification for a Unity game: it packs a title, a message and a key into a
 * broadcast intent for NotificationReceiver, then sets a wake-up alarm that fires it after a delay
 * given in seconds.
 */
package com.galnenia.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalPush 
{
	public void sendNotification(String sender, String msg, long date ,int primaryKey)
	{
		android.util.Log.i("Unity", "SendNotificationStart");
		
		//現在のコンテキストを取得
        Activity   cActivity = UnityPlayer.currentActivity;
        Context    cContext  = cActivity.getApplicationContext();
        
        //リシーバーに送るインテント
		Intent it = new Intent(cContext, NotificationReceiver.class);
		it.putExtra("TITLE", sender);
		it.putExtra("MESSAGE", msg);
		it.putExtra("PRIMARY_KEY", primaryKey);
		
		//calendarの生成
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// The delay in seconds is split into minutes and seconds, so a delay of 125 adds 2 minutes
		// and 5 seconds.
		cal.add(Calendar.MINUTE , (int)(date/60));
		cal.add(Calendar.SECOND , (int)(date%60));

		
		//Alertの設定
		PendingIntent sender_addP;
		AlarmManager  am;
		// The key is the request code and FLAG_UPDATE_CURRENT is set, so a second call with the
		// same key reuses this pending intent with the new extras and its alarm replaces the
		// earlier one.
		sender_addP = PendingIntent.getBroadcast(cContext, primaryKey, it, PendingIntent.FLAG_UPDATE_CURRENT );
		am = (AlarmManager)cContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender_addP);
		android.util.Log.i("Unity", "alarmSet");
	}
}

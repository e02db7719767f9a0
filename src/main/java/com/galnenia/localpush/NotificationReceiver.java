/*
 * Receives the alarm broadcast set by LocalPush and posts a status-bar notification built from its
 * TITLE, MESSAGE and PRIMARY_KEY extras. Tapping the notification opens an activity class that is
 * looked up by name at run time. The app's own icon serves as both the small and the large icon.
 * The key is used both as the request code and as the notification id, so notifications with equal
 * keys replace each other.
 */
package com.galnenia.localpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver 
{	
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        android.util.Log.i("Unity", "NotificationReceiver onReceive");

        //渡されたデータ
        String sender = intent.getStringExtra("TITLE");
        String msg    = intent.getStringExtra("MESSAGE");
        // A missing key falls back to 0, so such a notification shares its slot with any other
        // notification whose key is 0.
        int primary_key = intent.getIntExtra("PRIMARY_KEY",0);
        
        Class<?> cc = null;
        try 
        {
        	ClassLoader cl = context.getClassLoader();
            // The activity class is resolved by name at run time, and if it is not found cc stays
            // null.
            cc = cl.loadClass("com.galnenia.androidPlugin.ExtendedProxyActivity");
        }
        catch (ClassNotFoundException e) 
        {
        }
        
        //PendingIntent作成
        PendingIntent intentPi = PendingIntent.getActivity(context, primary_key, new Intent(context, cc), PendingIntent.FLAG_CANCEL_CURRENT);

        //アプリケーションの情報を取得
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try 
        {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } 
        catch (final PackageManager.NameNotFoundException e) 
        {
            e.printStackTrace();
            // Without the application info there is no icon, so no notification is posted.
            return;
        }
        final int appIcon = applicationInfo.icon;
        final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), appIcon);

        //通知情報を作成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent ( intentPi );
        builder.setTicker        ( "GODGAMES" );
        builder.setSmallIcon     ( appIcon );
        builder.setContentTitle  ( sender );
        builder.setContentText   ( msg );
        builder.setLargeIcon(largeIcon);
        builder.setWhen(System.currentTimeMillis());
        // DEFAULT_ALL turns on the system's default sound, vibration and lights, and auto-cancel
        // removes the notification once it is tapped.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel ( true );
        
        //プッシュ通知を出す
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(primary_key, builder.build());
    }
}

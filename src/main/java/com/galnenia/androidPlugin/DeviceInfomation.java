/*
 * Turns network and battery broadcasts into JSON messages for Unity. A lazily created single
 * instance holds at most one receiver of each kind. A start call registers one on
 * UnityPlayer.currentActivity only when none is held, and a stop call unregisters it and clears
 * the field, so a second start adds nothing and a second stop does nothing. Each receiver builds
 * JSON from the broadcast and sends it through PluginMain.unitySendMessage under a fixed receiver
 * name. If building fails, the error goes to PluginUncaughtExceptionHandler.saveState and whatever
 * JSON was built is still sent.
 */
package com.galnenia.androidPlugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 端末の状態（ネットワーク、バッテリー）をUnityへ送る
 */
public class DeviceInfomation {
	private static final String NETWORKINFO_RECEIVER = "NetworkInfoReceiver";
	private static final String BATTERYINFO_RECEIVER = "BatteryInfoReceiver";

	private static DeviceInfomation instance = null;

	private BroadcastReceiver networkReceiver;
	private BroadcastReceiver batteryReceiver;

	static DeviceInfomation getInstance() {
		if (instance == null) {
			instance = new DeviceInfomation();
		}
		return instance;
	}

	void startNetworkInfoListener() {
		// A receiver that is already held blocks a second registration. Stop must run first to
		// clear the field before a new receiver can be registered.
		if (networkReceiver == null) {
			networkReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = cm.getActiveNetworkInfo();
					JSONObject json = new JSONObject();
					try {
						// getActiveNetworkInfo gives null when no network is active. The message
						// then says isConnected false and typeName "", as DeviceTest checks after
						// setting the active network to null.
						json.put("isConnected", info != null && info.isConnected());
						json.put("typeName", info != null ? info.getTypeName() : "");
					} catch (Throwable e) {
						PluginUncaughtExceptionHandler.saveState(e);
					}
					// This runs even after a failed put, so Unity gets one message per broadcast,
					// possibly with fewer fields.
					PluginMain.getInstance().unitySendMessage(NETWORKINFO_RECEIVER, json.toString());
				}
			};
			UnityPlayer.currentActivity.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	void stopNetworkInfoListener() {
		networkReceiver = unregister(networkReceiver);
	}

	void startBatteryInfoListener() {
		if (batteryReceiver == null) {
			batteryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					JSONObject json = new JSONObject();
					try {
						// A missing extra becomes -1. For example, a broadcast with only level 42
						// and scale 100 gives status -1 and plugged -1.
						json.put("level", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
						json.put("scale", intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
						json.put("status", intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
						json.put("plugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
					} catch (Throwable e) {
						PluginUncaughtExceptionHandler.saveState(e);
					}
					PluginMain.getInstance().unitySendMessage(BATTERYINFO_RECEIVER, json.toString());
				}
			};
			// ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state
			// straight away, as well as later changes.
			UnityPlayer.currentActivity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	void stopBatteryInfoListener() {
		batteryReceiver = unregister(batteryReceiver);
	}

	/**
	 * It always returns null, so the caller clears its field in the same assignment. A null
	 * receiver is skipped, which lets stop be called twice.
	 */
	private static BroadcastReceiver unregister(BroadcastReceiver receiver) {
		if (receiver != null) {
			UnityPlayer.currentActivity.unregisterReceiver(receiver);
		}
		return null;
	}
}

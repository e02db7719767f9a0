// A stand-in for the Galnenia sign-in SDK (com.galnenia.auth), which can't be had here: the
// callbacks that the plug-in's listener implements.
package com.galnenia.auth;

public interface GalneniaAuthListener {
	void onCheckToken(boolean result);

	void onRefreshToken(boolean result);

	void onCloseMenu();

	void onOtherEvent(String param);

	void onAuthFinish(ResultCode err);

	void onLoginFinish();
}

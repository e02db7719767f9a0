/*
 * Bridges the account SDK singleton to Unity. Each instance method forwards one call to
 * GalneniaAccount.getInstance(), and the static getters read its ID, token and authData fields
 * directly, so Unity can call them on the class. Results come back asynchronously through
 * AuthListener, which turns every SDK callback into a UnitySendMessage to the game object named in
 * m_pUnityCallBackTarget. That name must therefore be set before any callback fires, or messages
 * go to an empty object name.
 */
package com.galnenia.GalneniaAuthPlugin;

import android.app.Activity;

import com.galnenia.auth.GalneniaAccount;
import com.galnenia.auth.GalneniaAuthListener;
import com.galnenia.auth.ResultCode;
import com.unity3d.player.UnityPlayer;

public class GalneniaAuthForUnity {

    public static final String TAG = "AccountTest";

    public static final String PREFERENCE_KEY = "GALNENIA_ID_SAMPLE";


    /**
     * Read by AuthListener at the moment each callback is sent, so renaming the target later
     * redirects only later callbacks.
     */
    private String m_pUnityCallBackTarget = "";


    /**
     * A non-static inner class so it can read the outer object's target name; initialize creates
     * one per call and hands it to the SDK.
     */
    private class AuthListener implements GalneniaAuthListener {

        @Override
        public void onCheckToken(boolean result) {
            // UnitySendMessage carries only a string, so the boolean arrives in Unity as "true" or
            // "false".
            UnityPlayer.UnitySendMessage(m_pUnityCallBackTarget, "OnCheckToken", String.valueOf(result));
        }

        @Override
        public void onRefreshToken(boolean result) {
            UnityPlayer.UnitySendMessage(m_pUnityCallBackTarget, "OnRefreshToken", String.valueOf(result));
        }

        @Override
        public void onCloseMenu() {
            // Events with no data still pass an empty string, because the message argument is
            // required.
            UnityPlayer.UnitySendMessage(m_pUnityCallBackTarget, "OnCloseMenu", "");
        }

        @Override
        public void onOtherEvent(String param) {
            UnityPlayer.UnitySendMessage(m_pUnityCallBackTarget, "OnOtherEvent", param);
        }

        @Override
        public void onAuthFinish(ResultCode err) {
            // Sends the enum constant's identifier as the message; a null err would throw
            // NullPointerException here.
            UnityPlayer.UnitySendMessage(m_pUnityCallBackTarget, "OnAuthFinish", err.name());
        }

        @Override
        public void onLoginFinish() {
            UnityPlayer.UnitySendMessage(m_pUnityCallBackTarget, "OnLoginFinish", "");
        }

    }

    public void setCallbackTargetObjectName(String name) {
        m_pUnityCallBackTarget = name;
    }

    public void enableDebugOutput() {
        GalneniaAccount.getInstance().enableDebugOutput();
    }

    public void setTestServer() {
        GalneniaAccount.getInstance().setTestServer();
    }

    public void enableCrossPlatform() {
        GalneniaAccount.getInstance().enableCrossPlatform();
    }

    public void enableIgnoreMaintecheck() {
        GalneniaAccount.getInstance().enableIgnoreMaintecheck();
    }

    public void initialize(Activity activity, String langage, String url, String path) {
        // The new listener is bound to this wrapper, so its callbacks use whatever target name
        // this instance holds.
        GalneniaAccount.getInstance().init(activity, new AuthListener(), langage, url, path);
    }

    public void setOfficialSiteUrl(String officialSiteURL) {
        GalneniaAccount.getInstance().setOfficialSiteUrl(officialSiteURL);
    }
    public void setContactSiteUrl(String contactSiteURL) {
        GalneniaAccount.getInstance().setContactSiteUrl(contactSiteURL);
    }

    public void enableGalneniaAuthErrorDialog() {
        GalneniaAccount.getInstance().enableGalneniaAuthErrorDialog();
    }

    public void login() {
        GalneniaAccount.getInstance().login();
    }

    public void loginWithFacebook(String accessToken, String appId) {
        GalneniaAccount.getInstance().loginWithFacebook(accessToken, appId);
    }

    public void logoutByFacebookAccountError() {
        GalneniaAccount.getInstance().logoutByFacebookAccountError();
    }
    
    public void logoutWithFacebook() {
        GalneniaAccount.getInstance().logoutWithFacebook();
    }

    public void showMenu() {
        GalneniaAccount.getInstance().showMenu();
    }

    /**
     * Static so Unity can read it without holding a wrapper instance; the value comes straight
     * from the SDK singleton.
     */
    public static String getGalneniaID() {
        return GalneniaAccount.getInstance().getGalneniaID();
    }

    public static String getGalneniaToken() {
        return GalneniaAccount.getInstance().getGalneniaToken();
    }

    public void checkToken() {
        GalneniaAccount.getInstance().checkToken();
    }

    public void refreshToken() {
        GalneniaAccount.getInstance().refreshToken();
    }

    public static String getAuthenticationType() {
        // Reads the authPlatform field of the singleton's authData directly rather than through a
        // getter.
        return GalneniaAccount.getInstance().authData.authPlatform;
    }

    public static String getAuthenticationState() {
        return GalneniaAccount.getInstance().authData.authState;
    }
    public void reSetActivity(Activity activity){
    	GalneniaAccount.getInstance().reSetActivity(activity);
    }
    
    public void forceCloseMenu(){
    	GalneniaAccount.getInstance().forceCloseMenu();
    }

}

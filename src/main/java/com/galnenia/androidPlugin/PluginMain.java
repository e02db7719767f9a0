/*
 * Serves as the single entry point Unity calls into: a lazily created singleton whose methods
 * forward to the plugin's other classes for package and device info, dialogs, Google
 * authentication, the download installer, vibration and web views. Messages back to Unity go
 * through unitySendMessage, which always targets the game object named by UNITY_CLASSNAME.
 * startDLInstaller moves to the UI thread before launching the download Activity.
 */
package com.galnenia.androidPlugin;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class PluginMain
{
    final static String UNITY_CLASSNAME = "PluginController";  
    
    
    private static PluginMain  instance = null;
    
    public static PluginMain getInstance() {
       
        // Created on the first getInstance call and reused afterwards; there is no locking.
        if (instance == null) {
            instance = new PluginMain();
        }
        return instance;
    }
    
    public String getPackageInfo() { return PackageInfomation.getPackageInfo(); }
    
    public void startNetworkInfoListener() { DeviceInfomation.getInstance().startNetworkInfoListener(); }
    
    public void stopNetworkInfoListener() { DeviceInfomation.getInstance().stopNetworkInfoListener(); }
    
    public void startBatteryInfoListener() { DeviceInfomation.getInstance().startBatteryInfoListener(); }
    
    public void stopBatteryInfoListener() { DeviceInfomation.getInstance().stopBatteryInfoListener(); }
    
    /**
     * Replaces the default handler for every thread in the process; strPath is handed to the new
     * handler.
     */
    public void setExceptionHandler(String strPath) { Thread.setDefaultUncaughtExceptionHandler(new PluginUncaughtExceptionHandler(strPath)); }

    public void showAlertDialog(int nID, String strMessage, String[] strButtons, boolean bCancelabe) { DialogManager.showAlertDialog(nID, strMessage, strButtons, bCancelabe); }
    public String getDialogResult(int nID) { return DialogManager.getDialogResult(nID); }
    public void removeDiarogResult(int nID) { DialogManager.removeDialogResult(nID); }
    
    public void authenticateGoogleID(boolean bShowDialog, boolean bSelect) {
        AuthGoogle.authenticate(bShowDialog, bSelect);
    }

    public void startDLInstaller(final String strURL) {
        // The launch is posted to the activity's UI thread; strURL is final so the Runnable can
        // capture it.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DLInstaller.startActivity(UnityPlayer.currentActivity, strURL);
            }
        });
    }
    
    public boolean hasRootPrivileges() {
        try {
            // Returns true if starting su succeeds at all, destroying the process at once without
            // waiting; an IOException, as when no su binary is found, gives false, while other
            // exceptions propagate.
            Process process = Runtime.getRuntime().exec("su");
            process.destroy();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
    
    public void vibrate(long lTime) {
        ExtendedSharedActivity.getVibrator().vibrate(lTime);
    }
    
    public void vibrate(long[] lTimes, int nRepeat) {
        // nRepeat is the index in lTimes to repeat from, or -1 to play the pattern once, as
        // Vibrator.vibrate defines.
        ExtendedSharedActivity.getVibrator().vibrate(lTimes, nRepeat);
    }
    
    public void vibrateOff() {
        ExtendedSharedActivity.getVibrator().cancel();
    }
    
    public void unitySendMessage(String strMethodName, String strMessage) {
        // Every message goes to the PluginController object; only the method name and payload
        // vary.
        UnityPlayer.UnitySendMessage(UNITY_CLASSNAME, strMethodName, strMessage);
    }
    
    
    /**
     * ブラウザ関連
     */
    public int webViewCreate(String strURL) { return WebViewManager.getInstance().create(strURL); }
    
    /**
     * Returns the id WebViewManager assigns; the other webView methods take that id.
     */
    public int webViewCreate(String strURL, int nLeft, int nTop, int nWidth, int nHeight) {  return WebViewManager.getInstance().create(strURL, nLeft, nTop, nWidth, nHeight); }
    
    public void webViewDestroy(int nWebViewID) { WebViewManager.getInstance().destroy(nWebViewID); }
    
    public void webViewLoadURL(int nWebViewID, String strURL) { WebViewManager.getInstance().loadURL(nWebViewID, strURL); }
    
    public void webViewLoadData(int nWebViewID, String strData, String strMime, String strEncording) {  WebViewManager.getInstance().loadData(nWebViewID, strData, strMime, strEncording); }
    
    public void webViewSetRect(int nWebViewID, int nLeft, int nTop, int nWidth, int nHeight) { WebViewManager.getInstance().setRect(nWebViewID, nLeft, nTop, nWidth, nHeight); }
    
    public void webViewSetVisibility(int nWebViewID, boolean bVisibility) {  WebViewManager.getInstance().setVisibility(nWebViewID, bVisibility);}
    
    public void webViewGoBackPage(int nWebViewID) { WebViewManager.getInstance().goBackPage(nWebViewID);}
    
    public void webViewGoForwardPage(int nWebViewID) { WebViewManager.getInstance().goForwardPage(nWebViewID);}
    
    public void webViewReloadPage(int nWebViewID) { WebViewManager.getInstance().reloadPage(nWebViewID);}
    
    public void webViewPostURL(int nWebViewID, String strURL, byte[] postData) { WebViewManager.getInstance().postURL(nWebViewID, strURL, postData); }
    
    // スキーマ
    public void addSchema(String strSchema) { WebViewManager.getInstance().addSchema(strSchema); }  
    /**
     * Schemas registered here are checked by Webview's URL interception through schemaContains.
     */
    public void removeSchema(String strSchema) { WebViewManager.getInstance().removeSchema(strSchema); }
}

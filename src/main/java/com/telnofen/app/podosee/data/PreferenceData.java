/*
 * Wraps the app's default SharedPreferences with one getter and setter per stored setting,
 * covering login details, the server API address, display metrics, flash mode, page positions,
 * first-run flags and message URLs. Each pair reads and writes one fixed key, so a getter sees a
 * setter's value only when both use the same key string. Setters call commit, which writes the
 * change to storage before returning.
 */
package com.telnofen.app.podosee.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceData {
	/**
	 * Loaded once in the constructor from the given context, and shared by every accessor of this
	 * instance.
	 */
	SharedPreferences sprefs;

	public PreferenceData (Context context){
		sprefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

    public String getLoginIDData() {
        // Returns an empty string, not null, when no login ID has been saved.
        String data = sprefs.getString("LoginID", "");
        return data;
    }
    public void setLoginIDData(String data) {
        // edit returns a new Editor on each call, and commit applies this single change
        // synchronously while its boolean result is discarded.
        SharedPreferences.Editor e = sprefs.edit();
        e.putString("LoginID", data);
        e.commit();
    }
    public String getLoginIDTokenData() {
        String data = sprefs.getString("LoginIDToken", "");
        return data;
    }
    public void setLoginIDTokenData(String data) {
        SharedPreferences.Editor e = sprefs.edit();
        e.putString("LoginIDToken", data);
        e.commit();
    }
    public String getServerAPI() {
        String data = sprefs.getString("ServerAPI", "");
        return data;
    }
    public void setServerAPI(String data) {
        SharedPreferences.Editor e = sprefs.edit();
        e.putString("ServerAPI", data);
        e.commit();
    }
    public String getLoginPWData() {
        String data = sprefs.getString("LoginPW", "");
        return data;
    }
    public void setLoginPWData(String data) {
        SharedPreferences.Editor e = sprefs.edit();
        e.putString("LoginPW", data);
        e.commit();
    }
	public boolean getAutoLoginData(){
		boolean data = sprefs.getBoolean("AutoLogin", false);
		return data;
	}
	public void setAutoLoginData(boolean data){
		SharedPreferences.Editor e = sprefs.edit();
		e.putBoolean("AutoLogin", data);
		e.commit();
	}
    public int getDisplayWidth(){
        // Returns 0 both when nothing has been stored and when 0 was stored, so the two cases
        // cannot be told apart.
        int data = sprefs.getInt("DisplayWidth", 0);
        return data;
    }
    public void setDisplayWidth(int data){
        SharedPreferences.Editor e = sprefs.edit();
        e.putInt("DisplayWidth", data);
        e.commit();
    }
    public int getDisplayDPI(){
        // Same 0 default as the display width.
        int data = sprefs.getInt("DisplayDPI", 0);
        return data;
    }
    public void setDisplayDPI(int data){
        SharedPreferences.Editor e = sprefs.edit();
        e.putInt("DisplayDPI", data);
        e.commit();
    }
    public int getFlashMode(){
        int data = sprefs.getInt("FlashMode", 0);
        return data;
    }
    public void setFlashMode(int data){
        SharedPreferences.Editor e = sprefs.edit();
        e.putInt("FlashMode", data);
        e.commit();
    }
    public String getMainURL(){
        // The default is null rather than an empty string, so an unset main URL reads as null.
        String data = sprefs.getString("MainURL", null);
        return data;
    }
    public void setMainURL(String data){
        SharedPreferences.Editor e = sprefs.edit();
        e.putString("MainURL", data);
        e.commit();
    }
    public int getCurrentPage() {
        // The key is CurrentTabPage, not CurrentPage, and the default is 1 rather than 0.
        int data = sprefs.getInt("CurrentTabPage", 1);
        return data;
    }
    public void setCurrentPage(int data) {
        SharedPreferences.Editor e = sprefs.edit();
        e.putInt("CurrentTabPage", data);
        e.commit();
    }
	public int getCurrentMyPagePosition() {
		int data = sprefs.getInt("MyPagePosition", 0);
		return data;
	}
	public void setCurrentMyPagePosition(int data) {
		SharedPreferences.Editor e = sprefs.edit();
		e.putInt("MyPagePosition", data);
		e.commit();
	}
    public boolean getVersionChange() {
        // Defaults to true, so it reads true until false has been stored.
        boolean data = sprefs.getBoolean("VersionChange", true);
        return data;
    }
    public void setVersionChange(boolean data) {
        SharedPreferences.Editor e = sprefs.edit();
        e.putBoolean("VersionChange", data);
        e.commit();
    }
	public boolean getFromMyPage(){
		boolean data = sprefs.getBoolean("FromMyPage", false);
		return data;
	}
	public void setFromMyPage(boolean data){
		SharedPreferences.Editor e = sprefs.edit();
		e.putBoolean("FromMyPage", data);
		e.commit();
	}
	public boolean getChangeMyPage(){
		boolean data = sprefs.getBoolean("ChangeMyPage", false);
		return data;
	}
	public void setChangeMyPage(boolean data){
		SharedPreferences.Editor e = sprefs.edit();
		e.putBoolean("ChangeMyPage", data);
		e.commit();
	}
	public boolean getUserGuide(){
		// Also defaults to true, so the flag reads true until setUserGuide stores false.
		boolean data = sprefs.getBoolean("UserGuide", true);
		return data;
	}
	public void setUserGuide(boolean data){
		SharedPreferences.Editor e = sprefs.edit();
		e.putBoolean("UserGuide", data);
		e.commit();
	}

    public String getUserMessage(){
        // Empty-string default, unlike the guide URL below.
        String data = sprefs.getString("UserMessage", "");
        return data;
    }
    public void setUserMessage(String data){
        SharedPreferences.Editor e = sprefs.edit();
        e.putString("UserMessage", data);
        e.commit();
    }

    public String getUserGuideURL(){
        // Null default, like getMainURL.
        String data = sprefs.getString("UserGuideURL", null);
        return data;
    }
    public void setUserGuideURL(String data){
        SharedPreferences.Editor e = sprefs.edit();
        e.putString("UserGuideURL", data);
        e.commit();
    }
}

/*
 * Static bridge to the native library "ofc", plus global state that the Java classes share: the
 * current OFCView, the activity, preferences and app flags. Native methods carry touch input,
 * per-frame step and render calls, pause and resume, notifications and text input from Java into
 * native code. Other classes in the package reach this state only through these static members.
 */
package com.ralnorel.pokerlt;

import android.app.Activity;
import android.content.SharedPreferences;

public class OFCLib 
{
	static 
	{
		// The library loads in the static initializer, so the first use of OFCLib, even a field
		// read, loads it before any native method can run.
		System.loadLibrary("ofc");
	}
	
	/**
	 * CustomEditText calls this view without a null check on every backspace.
	 */
	static OFCView mView = null;
	
	public static Activity activity = null;
	
	public static SharedPreferences preferences;
	public static SharedPreferences.Editor preferencesEditor;
	
	/**
	 * Each touch call passes a pointer id, integer coordinates and pressure.
	 */
	public	native static void touchdown(int id, int x, int y, float pressure);
	public	native static void touchup(int id, int x, int y, float pressure);
	public	native static void touchmove(int id, int x, int y, float pressure);
	
	
	public	native static void step();
	public	native static void render();
	
	public  native static void pause();
	public  native static void pauseSound();
	
	public  native static void resume();
	public  native static void resumeSound();
	public  native static void backpressed();
	public  native static void reload();
	
	public  native static void free(); 
	
	public  native static void addpushnotification(String messageId, boolean open);
	public  native static void savepushnotification();
	
	public  native static void postnotification(String notification);
	public  native static void postnotificationwithint(String notification, int message);
	public  native static void notificationstring(String name, String message);
	public  native static void changelanguage(int lang);
	public  native static void ontextfieldinput(String message);
	public  native static void webviewcallback(String name, String message);
	
	
	public  native static void inituserdefaults();
	public  native static void init(String taskName, String apkFilePath);
	
	public  native static void resize(int width, int height, int scale);
	public  static int app_version = 0;
	public  static boolean is_tablet;
	
	/**
	 * OFCTextInputs.UpdateTextInputPos drops position updates while both this and is_tablet are
	 * false.
	 */
	public static boolean app_loaded = false;
	
	public static String deviceName;
	
	
}

/*
 * Runs the player as a fullscreen activity: it finds the installed APK path for the package in
 * g_packageName, hands it to the GL surface whose renderer drives the native engine, and creates
 * the shared sound manager. The static methods let callers without an activity reference open a
 * URL, control sounds, and start or poll a download. They use static fields set in onCreate, so
 * they depend on onCreate having run. Lifecycle and touch events are forwarded to the surface and
 * the sound manager.
 */
package com.selvetra.meAndroidPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class MeAndroidPlayerActivity extends Activity
{
	/**
	 * Package whose APK path is looked up in onCreate; webDLTask also uses it to build the path of
	 * the downloaded file.
	 */
	static String g_packageName = "com.teldaria.teldaria";
	
	static meSound _sound;
	static webDLTask _webDLTask = null;
	private static final int ME_HANDLER_SHOW_WEB = 1;
	
	openGLSurfaceView surface;
	private static Handler handler;
	
	/** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        PackageManager packMgmr = getPackageManager();
        ApplicationInfo appInfo = null;
        try
        {
			// sourceDir is the path of that package's APK, which reaches PlayerInit through the
			// renderer; if the package is not found, startup is aborted with a RuntimeException.
			appInfo = packMgmr.getApplicationInfo(g_packageName, 0);
		} catch (NameNotFoundException e)
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
        _sound = new meSound(this);
        surface = new openGLSurfaceView(this, appInfo.sourceDir, appInfo.packageName);
		setContentView(surface);
		// Created on the UI thread, so messages that WebLink posts from any thread are handled
		// there, where startActivity runs.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case ME_HANDLER_SHOW_WEB:
						// The URL travels in the message field; the title field is not read here.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((meHandlerMessage)msg.obj).message)));
						break;
				}
			}
		};
    }
    
    @Override
    public void onBackPressed()
    {
    	   AlertDialog.Builder d = new AlertDialog.Builder(this);
    	   d.setMessage("Quit?");
    	   d.setPositiveButton("Yes", new DialogInterface.OnClickListener()
    	   {
    	      public void onClick(DialogInterface dialog, int which)
    	      {
    	  		// Releases the sound manager and the native player before the activity finishes.
    	  		_sound.close();
    	  		surface.onDestroy();
    	   	      MeAndroidPlayerActivity.this.finish();
    	      }
    	   });
    	   d.setNegativeButton("No", new DialogInterface.OnClickListener()
    	   {
    	      public void onClick(DialogInterface dialog, int which)
    	      {
    	         dialog.cancel();
    	      }
    	   });
    	   
    	   d.show();
    }
    
    @Override
    protected void onPause()
    {
    	Log.e("maintain", "onPause");
		surface.onPause();
		_sound.onPause();
		
	    super.onPause();
    }
    
    @Override
    protected void onResume()
    {
		Log.e("maintain", "onResume");
		surface.onResume();
		_sound.onResume();
		
	    super.onResume();
    }
    
    @Override
    protected void onStop()
    {
		Log.e("maintain", "onStop");
		
		super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
		Log.e("maintain", "OnDestroy");
    	surface.onDestroy();
    	surface = null;
    	_sound.close();
		
		super.onDestroy();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// surface is null once onDestroy has run, so late events are dropped; returning true
    	// consumes every touch.
    	if(surface != null)
    		surface.touchEvent(event);
    	
    	return true;
    }
    
    public static void WebLink(String url)
    {
		Message msg = new Message();
		msg.what = ME_HANDLER_SHOW_WEB;
		msg.obj = new meHandlerMessage(url, url);
		// Needs the handler that onCreate creates.
		handler.sendMessage(msg);
    }
    
    public static void addSound(String filename)
	{
		_sound.addSound(filename);
	}
	
	public static void playSound(String filename, float volume, int loop)
	{
		_sound.playSound(filename, volume, loop);
	}
	
	public static void stopSound(String filename)
	{
		_sound.stopSound(filename);
	}
	
	public static void removeSound(String filename)
	{
		_sound.removeSound(filename);
	}
	
	public static void pauseSound(String filename)
	{
		_sound.pauseSound(filename);
	}
	
	public static void resumeSound(String filename)
	{
		_sound.resumeSound(filename);
	}
	
	public static float getDownloadProgress()
	{
		// Returns -1 when no task exists. Otherwise it returns the task's value: -99 before any
		// progress can be measured, 0 to 100 while downloading (50,000 of 200,000 bytes gives
		// 25.0), and -1 when finished. At that point the task is dropped, so later calls also
		// return -1.
		float r = -1;
		if(_webDLTask == null)
		{
			return -1;
		}
		
		r = _webDLTask.getProgress();
		
		if (r == -1)
			_webDLTask = null;
		return r;
	}
	
	public static void download(String url)
	{
		// Replaces any earlier task reference; the URL reaches doInBackground as url[0], and the
		// two nulls become further entries that are not read.
		_webDLTask = new webDLTask();
		_webDLTask.execute(url, null, null);
	}
}

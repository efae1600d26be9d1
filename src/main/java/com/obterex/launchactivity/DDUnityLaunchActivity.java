/*
 * Hosts a Unity player as the whole content of a title-less activity and forwards its lifecycle,
 * memory, configuration, focus and input callbacks to that player. onCreate registers the activity
 * with ContextUtils and lets subclasses rewrite the "unity" command-line extra through
 * updateUnityCommandLineArguments. It then builds the player and makes it the focused content
 * view. Every later callback relies on mUnityPlayer having been created in onCreate.
 */
package com.obterex.launchactivity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.obterex.sdk.dynamicproxy.AnnotationActivity;
import com.obterex.sdk.utils.ContextUtils;
import com.unity3d.player.UnityPlayer;

@AnnotationActivity
public class DDUnityLaunchActivity extends Activity 
{
	/**
	 * Created once in onCreate. Every other callback dereferences it, relying on Android calling
	 * onCreate first.
	 */
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle bundle) 
	{
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		ContextUtils.setCurrentActivity(this);
		Intent launchIntent = getIntent();
		// The returned value is stored back into the launch intent before the player is
		// constructed, so the override is in place when the player is built.
		String commandLine = updateUnityCommandLineArguments(launchIntent.getStringExtra("unity"));
		launchIntent.putExtra("unity", commandLine);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onDestroy ()
	{
		mUnityPlayer.destroy();
		super.onDestroy();
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}
	
	@Override protected void onStart()
	{
		super.onStart();
		mUnityPlayer.start();
	}

	@Override protected void onStop()
	{
		super.onStop();
		mUnityPlayer.stop();
	}
	
	@Override public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override public void onTrimMemory(int level) 
	{
		super.onTrimMemory(level);
		// Only the critical running level is passed on to the player; lower trim levels reach only
		// the base class.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL)
			mUnityPlayer.lowMemory();
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events go straight to the player here. Other key events take normal
		// dispatch, which reaches onKeyDown and onKeyUp below and is forwarded from there.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	
	/**
	 * Identity hook for subclasses: it receives the "unity" extra, which may be null, and returns
	 * the value that onCreate writes back.
	 */
	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		return cmdLine;
	}
}

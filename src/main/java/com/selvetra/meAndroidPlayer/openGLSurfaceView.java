/*
 * Hosts one meRenderer in a GLSurfaceView and forwards pause, destroy and touch calls to it.
 */
package com.selvetra.meAndroidPlayer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class openGLSurfaceView extends GLSurfaceView
{
	meRenderer renderer;

	public openGLSurfaceView(Context context, String packName, String packageName)
	{
		super(context);
		renderer = new meRenderer(packName, packageName);
		setRenderer(renderer);
	}
	
	public void onPause()
	{
		// The engine is paused before super.onPause stops the GL thread.
		renderer.onPause();
		super.onPause();
	}
	
	public void onDestroy()
	{
        renderer.onDestroy();
	}
	
	public void touchEvent(MotionEvent event)
	{
		renderer.touchEvent(event);
	}
}

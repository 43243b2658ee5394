/*
 * Connects GLSurfaceView callbacks and touch input to the native library meJNICore. The static
 * block loads the library before any native method is called, and the constructor passes the
 * package name before initializing with the APK path. Drawing callbacks run on the GL thread,
 * calling PlayerUpdate each frame and PlayerRestore after each new surface. touchEvent is called
 * from the activity on the UI thread and turns MotionEvents into down, move and up calls.
 */
package com.selvetra.meAndroidPlayer;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class meRenderer implements GLSurfaceView.Renderer
{
	public int oldx = 0;
	public int oldy = 0;
	static
	{
		System.loadLibrary("meJNICore");
	}
	
	public meRenderer(String packName, String packageName)
	{
		_packName = packName;
		_packageName = packageName;
		
		// The package name is set before PlayerInit, which receives the APK path.
		PlayerSetPackageName(_packageName);
		PlayerInit(_packName);
	}
	
	public void onPause()
	{
		PlayerPause();
	}
	
	public void onDestroy()
	{
		PlayerClose();
	}
	
	public void onDrawFrame(GL10 gl)
	{
		PlayerUpdate();
	}
	
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
		// Tells the engine the new surface size after the viewport is set to cover it.
		meFrameBufferSize(width, height);
	}
	
	public void surfaceDestroyed(GL10 gl)
	{
		Log.e("opengles", "surfaceDestroyed");
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.e("opengles", "onSurfaceCreated");
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(1.0f, 0.5f, 0.5f, 0.5f);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		
		// Runs for each new GL context, after the GL state above is set.
		PlayerRestore();
	}
	
	static final int INVALID_POINTER_ID = -1;
	public int mActivePointerId = INVALID_POINTER_ID;

	public void touchEvent(MotionEvent event) 
	{
		final int action = event.getAction();		
				
		// Masking drops the pointer index bits, so multi-touch actions match their base case.
		switch (action & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			{
				float x, y;
				int touch_id = event.getPointerId(0);
				// Casting to int drops fractions, so 12.7 is passed as 12.0. The same point is
				// passed as both the current and the old position. Touch ids are pointer ids plus
				// one, so the first finger is 1.
				x = (int)event.getX();
				y = (int)event.getY();
				
				meEventDown(x, y, x, y, touch_id+1);
			}
			break;
		
		case MotionEvent.ACTION_POINTER_DOWN:
			{
				// The pointer index sits in the action's upper bits: action 0x0105 gives base
				// action 5 (ACTION_POINTER_DOWN) and index 1.
				int pointer_index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				float x, y;
				int pointer_id = event.getPointerId(pointer_index);
				
				if(pointer_id != INVALID_POINTER_ID)
				{
					x = (int)event.getX(pointer_index);
					y = (int)event.getY(pointer_index);
					
					meEventDown(x, y, x, y, pointer_id+1);
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			{
				float x, y;
				// Only pointer ids 0 to 4 are reported; findPointerIndex returns -1 for ids not in
				// this event, and those are skipped.
				for(int i=0;i<5;i++)
				{
					int pointer_index = event.findPointerIndex(i);
					if(pointer_index != INVALID_POINTER_ID)
					{
						x = (int)event.getX(pointer_index);
						y = (int)event.getY(pointer_index);
						
						meEventMove(x, y, x, y, i+1);
					}
					
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			{
				float x, y;
				// On the final up or a cancel, the pointer at index 0 is the one reported.
				int touch_id = event.getPointerId(0);
				x = (int)event.getX();
				y = (int)event.getY();
				
				meEventUp(x, y, x, y, touch_id+1);
			}
			break;	

		case MotionEvent.ACTION_POINTER_UP:
			{
				int pointer_index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				float x, y;
				int pointer_id = event.getPointerId(pointer_index);
				if ( pointer_id != INVALID_POINTER_ID )
				{
					Log.e("touch", "ACTION_POINTER_UP : touch_id: "+pointer_id);
					x = (int)event.getX(pointer_index);
					y = (int)event.getY(pointer_index);
					
					meEventUp(x, y, x, y, pointer_id+1);
				}
			}
			break;
		}
	}
	
	public String _packName, _packageName;
	
	public static native void PlayerSetPackageName(String packageName);
	public static native void PlayerInit(String packName);
	public static native void PlayerPause();
	public static native void PlayerRestore();
	public static native void PlayerUpdate();
	public static native void PlayerClose();
	public static native void meEventMove(float x, float y, float ox, float oy, int touchId);
	public static native void meEventUp(float x, float y, float ox, float oy, int touchId);
	public static native void meEventDown(float x, float y, float ox, float oy, int touchId);
	public static native void meFrameBufferSize(int width, int height);
}

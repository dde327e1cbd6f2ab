/*
 * Draws the animated background through a native library, with this view acting as its own OpenGL
 * ES 2.0 renderer on GLSurfaceView's render thread. The native object is held as an int handle in
 * mNativePointer. It is created on the first surface, reused on later ones, passed to every
 * resize, draw and touch call, and freed by onDestroy. Touches arrive through previewTouchEvent,
 * which GameBrowserActivity calls before its normal dispatch.
 */
package com.qualcomm.adrenobrowser;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *  BackgroundView
 *  
 *  Renders the animated background image in its own window surface.
 *     
 */
public class BackgroundView extends GLSurfaceView implements GLSurfaceView.Renderer 
{
	static
	{
		System.loadLibrary("render");
	}
	
	public BackgroundView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mAssets = context.getAssets();
		
		init();
	}
	
	public BackgroundView(Context context) 
	{
		super(context);
		
		mAssets = context.getAssets();
		
		init();
	}
	
	private void init()
	{
		setEGLContextClientVersion(2);
		setRenderer(this);
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		// GLSurfaceView calls this again whenever it makes a new EGL context. A nonzero handle
		// means the native object already exists and only its GL state is rebuilt.
		if(mNativePointer == 0)
		{
			mNativePointer = nativeCreate();
		}
		else
		{
			nativeRecreate(mNativePointer);
		}
	}
	
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		nativeResize(mNativePointer, width, height);
	}
	
	public void onDrawFrame(GL10 gl)
	{
		nativeDraw(mNativePointer);
	}
	
	public void previewTouchEvent(MotionEvent ev)
	{
		for(int i = 0 ; i < ev.getPointerCount() ; i++)
		{
			nativeTouch(mNativePointer, ev.getPointerId(i), ev.getX(i), ev.getY(i));
		}
		
		try
		{
			Thread.sleep(10);
		}
		catch(InterruptedException ie)
		{
			
		}
	}
	
	public void onDestroy()
	{
		nativeDestroy(mNativePointer);
		// Zeroing the handle makes the next onSurfaceCreated build a fresh native object instead
		// of passing on a freed one.
		mNativePointer = 0;
	}
	
	
	/**
	 * Copies an asset byte by byte into a direct buffer and appends a zero byte, so the contents
	 * end like a C string. Returns null if the asset cannot be opened or read.
	 */
	private ByteBuffer getAssetForNative(String name)
	{
		ByteBuffer b;
		
		try
		{
			InputStream i = mAssets.open(name);
			b = ByteBuffer.allocateDirect(i.available() + 1);
			
			int c = i.read();
			while(c >= 0)
			{
				b.put((byte) c);
				c = i.read();
			}
			
			b.put((byte) 0);
		}
		catch(IOException ioe)
		{
			b = null;
		}
		
		return b;
	}
	
	// Native methods
	private native int nativeCreate();
	private static native void nativeRecreate(int pointer);
	private static native void nativeDestroy(int pointer);
	private static native void nativeResize(int pointer, int width, int height);
	private static native void nativeDraw(int pointer);
	private static native void nativeTouch(int pointer, int index, float x, float y);
	
	private final AssetManager mAssets;
	
	// Pointer to native class
	private int mNativePointer = 0;
}

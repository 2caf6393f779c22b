/*
 * Holds the process-wide game handles, the GL surface view, the activity and the context, in
 * static fields reached through a lazily created singleton. init stores all three. Other classes
 * read the activity and context from here and post work to the UI or GL thread, and that work is
 * dropped silently until the matching handle is set.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

public class GSGameInstance {

	private static final String TAG = "GSGameInstance";
	private static final String TAG_ALL = "AllDebugInfo";
	public static final boolean DEBUG_LOG = false;
	public static final boolean DEBUG_LOG_ALL = false;
	
	private static GSGameInstance sharedInstance = null;

	private static GLSurfaceView mGlSurfaceView = null;
	private static Activity mActivity = null;
	private static Context mContext = null;

	public static GSGameInstance getSharedInstance()
	{
		if(sharedInstance == null)
		{
			// Creation is locked on the class so concurrent first calls make one instance; all
			// state lives in static fields, so the instance itself holds none.
			synchronized(GSGameInstance.class)
			{
				if(sharedInstance == null)
				{
					sharedInstance = new GSGameInstance();
				}
			}
		}

		return sharedInstance;
	}
	
	public void init(GLSurfaceView glSurfaceView, Activity activity, Context context) {
		setGLSurfaceView(glSurfaceView);
		setActivity(activity);
		setContext(context);
	}
	
	public static void Log(int priority, String tag, String msg)
	{
	}
	
	public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
		mGlSurfaceView = glSurfaceView;
	}

	public GLSurfaceView getGLSurfaceView() {
		return mGlSurfaceView;
	}

	private void setActivity(Activity activity) {
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}


	private void setContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void runOnGLThread(Runnable r) {
		// Runs r later on the GL thread through queueEvent; without a surface view, r is never
		// run.
		if (mGlSurfaceView != null) {
			mGlSurfaceView.queueEvent(r);
		}
	}
	
	public void runOnUIThread(Runnable r) {
		if ( mActivity !=null ) {
			mActivity.runOnUiThread(r);
		}
	}
}

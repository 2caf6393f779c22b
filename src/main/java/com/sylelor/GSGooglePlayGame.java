/*
 * Signs the player in to Google Play Games through one shared GoogleApiClient and reports the
 * result either to a registered UnityGooglePlayGame callback or to the native static methods at
 * the end. Either nativeSignIn overload creates the shared instance on first use and calls signIn.
 * Depending on the client's state, signIn builds and connects it, reconnects it, or reports
 * success at once. When a connection fails with a resolution, a resolution activity is started
 * under the sign-in request code. The host activity must forward its results to the static
 * onActivityResult, which retries signIn on RESULT_OK and reports failure otherwise.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GSGooglePlayGame implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks
{
	private static final boolean DEBUG_LOG = false;
	
	/**
	 * Request code used to start the resolution activity in onConnectionFailed; onActivityResult
	 * ignores results carrying any other code.
	 */
	public static final int GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN = 0x83CE0;
	
	private Activity mActivity;
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * Created by whichever nativeSignIn runs first and reused afterwards, so a later call's
	 * activity argument is ignored.
	 */
	private static GSGooglePlayGame sharedInstance = null;
	/**
	 * When set, this receives sign-in outcomes in place of the native onSignInFailed and
	 * onSignInSucceeded.
	 */
	private UnityGooglePlayGame unityCallback = null;
	
	private GSGooglePlayGame(Activity activity)
	{
		mActivity = null;
		mGoogleApiClient = null;
		mActivity = activity;
	}
	
	public void setUnityGooglePlayGameCallback(UnityGooglePlayGame unity_sign_in_callback)
	{
		this.unityCallback = unity_sign_in_callback;
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(sharedInstance == null || requestCode != GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN)
		{
			return;
		}

		if (resultCode == Activity.RESULT_OK)
		{
			Log("resultCode = OK");
			// After a successful resolution the client already exists, so signIn takes its
			// reconnect path.
			sharedInstance.signIn();
		}
		else
		{
			Log("resultCode = ???");
			
			if(sharedInstance.unityCallback != null)
			{
				sharedInstance.unityCallback.onSignInFailed();
			}
			else
			{
				onSignInFailed();
			}
		}
	}
	
	private static void Log(String message)
	{
		if(DEBUG_LOG == false)
		{
			return;
		}
		
		Log.d("GSGooglePlayGame", message);
	}
	
	/**
	 * First call builds and connects the client; later calls reconnect a disconnected client or
	 * report success straight away. Results arrive through onConnected or onConnectionFailed.
	 */
	public void signIn()
	{
		if(mGoogleApiClient == null)
		{
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this.mActivity, this, this);
			builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);

			mGoogleApiClient = builder.build();
			mGoogleApiClient.connect();
			
			return;
		}
		
		if(!mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.reconnect();
			return;
		}
		
		// Already connected, so success is reported through the same path as the connection
		// callback; the bundle is not read.
		onConnected(null);
	}
	
	public void signOut()
	{
		if(mGoogleApiClient == null)
		{
			return;
		}
		if(mGoogleApiClient.isConnected())
		{
			Games.signOut(mGoogleApiClient);
		}
		// Disconnects even when not connected, but keeps the client, so the next signIn reconnects
		// instead of rebuilding.
		mGoogleApiClient.disconnect();
	}
	
	/* ************************************************
	 * ConnectionCallbacks Methods
	 * ************************************************/
	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log("onConnected");
		
		String playerID = Games.Players.getCurrentPlayerId(mGoogleApiClient);
		Log("Play ID : " + playerID);

		if(unityCallback != null)
		{
			unityCallback.onSignInSucceeded(playerID);
		}
		else
		{
			onSignInSucceeded(playerID);
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause)
	{
		Log("onConnectionSuspended");
		// Asks the client to connect again right away after a suspension.
		mGoogleApiClient.connect();
	}
	
	/* ************************************************
	 * OnConnectionFailedListener Methods
	 * ************************************************/
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log("onConnectionFailed");
		// Attempt to reconnect
		if (result.hasResolution())
		{
			try
			{
				result.startResolutionForResult(mActivity, GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN);
			}
			catch(Exception e)
			{
				// If the resolution cannot be started, the connection is retried.
				mGoogleApiClient.connect();
			}
		}
		else
		{
			if(unityCallback != null)
			{
				unityCallback.onSignInFailed();
			}
			else
			{
				onSignInFailed();
			}
		}
	}
	
	/* ************************************************
	 * Interface for Unity Call
	 * ************************************************/
	public interface UnityGooglePlayGame
	{
	    public void onSignInFailed();
	    public void onSignInSucceeded(String google_play_id);
	}

	private static void nativeSignOut()
	{
		if(sharedInstance == null)
		{
			return;
		}

		sharedInstance.signOut();
	}
	
	private static void nativeSignIn()
	{
		if(sharedInstance == null)
		{
			sharedInstance = new GSGooglePlayGame(GSGameInstance.getSharedInstance().getActivity());
		}
		
		// The sign-in is posted to the activity's UI thread instead of running on the caller's
		// thread.
		GSGameInstance.getSharedInstance().getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				sharedInstance.signIn();
			}
		});
	}
	
	private static void nativeSignIn(Activity activity, UnityGooglePlayGame unity_sign_in_callback)
	{
		if(sharedInstance == null)
		{
			sharedInstance = new GSGooglePlayGame(activity);
		}
		
		// The callback is replaced on every call, even with null, which sends later results back
		// to the native methods.
		sharedInstance.setUnityGooglePlayGameCallback(unity_sign_in_callback);
		
		sharedInstance.signIn();
	}
	
	private native static void onSignInFailed();
	private native static void onSignInSucceeded(String google_play_id);
}

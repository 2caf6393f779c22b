/*
 * Registers the app with GCM using sender IDs read from a string-array resource, and turns
 * incoming push messages into system notifications. start checks the device and manifest, then
 * registers only when no registration exists yet. GCMReceiver routes GCM broadcasts to GCMService,
 * whose getSenderIds reads the same resource. In GCMService.onMessage, a receiver class named in
 * GCMReceiver's meta-data may claim the push first. Otherwise, unless the user preference turns
 * notifications off, it builds one of three notification styles, optionally plays an asset sound
 * and briefly wakes the screen.
 */
package com.zentefen.ToolBox;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public final class ZenteFenGCM {
	private static final String TAG = "ZenteFenGCM";
	
	/**
	 * Gates every write made by the private Log helper; while false, nothing is logged, including
	 * errors caught in start and reported to onError.
	 */
	private static final boolean IS_DEBUG = false;
	
	/**
	 * Resource name of type array looked up by getSenderIdsFromRes; the host app must define a
	 * string-array with exactly this name.
	 */
	public static final String ZENTEFEN_GCM_SENDERIDS_RES_KEY = "_zentefen_gcm_senderids_res_key_";
	/**
	 * Keys of the string extras that onMessage reads from the push intent.
	 */
	private static final String INTENT_GGLINK_EXTRA = "GGLink";
	private static final String INTENT_GGMESSAGE_EXTRA = "msg";
	private static final String INTENT_SERIAL_EXTRA = "serial";
	private static final String INTENT_BACKGROUND_IMAGE_EXTRA = "background_img";
	private static final String INTENT_BIG_IMAGE_EXTRA = "big_img";
	private static final String INTENT_ICON_IMAGE_EXTRA = "icon_img";
	private static final String INTENT_NOTIFY_ID = "notify_id";
	private static final String INTENT_SOUND_EXTRA = "sound";
	
	private static final String UNKNOWN_STRING = "(unknown)";
	
	private ZenteFenGCM() {
		
	}
	
	/**
	 * Returns true only when the device was already registered. A first call starts an
	 * asynchronous registration and returns false. Any exception from the checks or the resource
	 * lookup is swallowed and also yields false.
	 */
	public static boolean start(Context context) {
		boolean ret = false;
		
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			GCMRegistrar.getRegistrationId(context);
			
			// Read even when already registered, so a missing sender-ID resource makes start
			// return false in either case.
			String senderIds[] = getSenderIdsFromRes(context);
        	
        	if (GCMRegistrar.isRegistered(context)) {
        		ret = true;
        	} else {
        		GCMRegistrar.register(context, senderIds);
        	}
			
		} catch(Exception e) {
			Log(Log.ERROR, e.getLocalizedMessage());
		}
		
		return ret;
	}
	
	public static void stop(Context context) {
		// Unregistering is asynchronous; its result arrives through GCMService.onUnregistered,
		// which does nothing here.
		GCMRegistrar.unregister(context);
		GCMRegistrar.onDestroy(context);
	}
	
	/**
	 * Reads the string-array resource named by ZENTEFEN_GCM_SENDERIDS_RES_KEY from the app package.
	 * If that resource is absent, getIdentifier returns 0 and getStringArray throws.
	 */
	private static String[] getSenderIdsFromRes(Context context) {
		Resources r = context.getResources();
        int res = r.getIdentifier(ZENTEFEN_GCM_SENDERIDS_RES_KEY, "array", context.getPackageName());
        return r.getStringArray(res);
	}
	
	/**
	 * Unlike android.util.Log, this takes only a priority and a message; the tag is always TAG.
	 */
	private static void Log(int priority, String msg) {
		if(IS_DEBUG) {
			Log.println(priority, TAG, msg);
		}
	}
	
	/**
	 * Downloads and decodes the image at the URL; its stream is closed either way.
	 */
	private static Bitmap decodeImageFromURL(String url) throws IOException {
		InputStream is = new URL(url).openStream();
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}
	
	/**
	 * Overriding the service class name makes the base GCM receiver start GCMService instead of
	 * its default service class.
	 */
	public static class GCMReceiver extends GCMBroadcastReceiver {

		@Override
		protected String getGCMIntentServiceClassName(Context context) {
			return GCMService.class.getName();
		}
	}
	
	/**
	 * GCMBaseIntentService calls these methods back for registration, messages and errors;
	 * registration IDs are neither stored nor sent anywhere here.
	 */
	public static class GCMService extends GCMBaseIntentService {

		@Override
		protected void onRegistered(Context context, String registrationId) {
		}

		@Override
		protected void onUnregistered(Context context, String registrationId) {
		}

		@Override
		protected void onMessage(Context context, Intent intent) {
			
			// Looks up GCMReceiver by its binary name to read its manifest meta-data; if that
			// receiver is not declared, NameNotFoundException drops the message entirely.
			ComponentName comp = new ComponentName(context, "com.zentefen.ToolBox.ZenteFenGCM$GCMReceiver");
			Bundle bundle = intent.getExtras();

			// Swrve pushes are handed over to the receiver named in the "push*" meta-data
			try {
				ActivityInfo ai = context.getPackageManager().getReceiverInfo(comp, PackageManager.GET_META_DATA);
				Bundle meta = ai.metaData;
				if(meta != null) {
					Iterator<String> iter = meta.keySet().iterator();
					while(iter.hasNext()) {
						String name = iter.next();
						if(name.startsWith("push")) {
							String className = meta.getString(name);
							// Only pushes carrying a "_p" extra are handed off; all others fall
							// through to the notification code below.
							if(bundle.get("_p") != null) {
								if(name.contains("swrve")) {
									try {
										// The named class is created through its no-argument
										// constructor and called directly; whether that works or
										// throws, onMessage returns without notifying.
										BroadcastReceiver receiver = (BroadcastReceiver)Class.forName(className).newInstance();
										receiver.onReceive(context, intent);
										return;
									} catch(Exception e) {
										return;
									}
								}
							}
						}
					}
				}
			} catch(PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return;
			}
			
			boolean needNotify = true;
			
			// The preference defaults to true, so a user who never set it still gets
			// notifications.
			SharedPreferences settings = context.getSharedPreferences("SYLELOR_PREFERENCES", Context.MODE_PRIVATE);
			if (settings != null) {
				needNotify = settings.getBoolean("UserDefaultNotify", true);
			}
			
			if(needNotify) {
				// Vibration pattern: no initial delay, then 400 ms of vibration.
				long[] vibrate =  {0, 400};
			
				String link = intent.getStringExtra(INTENT_GGLINK_EXTRA);
				String message = intent.getStringExtra(INTENT_GGMESSAGE_EXTRA);
				String sn = intent.getStringExtra(INTENT_SERIAL_EXTRA);
				String backgroundImageUrl = intent.getStringExtra(INTENT_BACKGROUND_IMAGE_EXTRA);
				final String bigImageUrl = intent.getStringExtra(INTENT_BIG_IMAGE_EXTRA);
				String iconImageUrl = intent.getStringExtra(INTENT_ICON_IMAGE_EXTRA);
				String notifyIDString = intent.getStringExtra(INTENT_NOTIFY_ID);
				String soundString = intent.getStringExtra(INTENT_SOUND_EXTRA);
				String packageName = context.getPackageName();
				String topClassName = null;
				
				boolean isAppOnTop = false;
				// A null or whitespace-only message ends handling: no notification, no sound and
				// no wake-up.
				if (message != null) { 
					message = message.trim();
					if (message.isEmpty()) {
						return;
					}
				} else {
					return;
				}
				
				// Find out whether the app's task is in front and which activity is on top of it
				try {
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					// The list is ordered most recent first, so index 0 is the foreground task.
					// The first task based in this package sets topClassName even when it is not
					// in front. For example, at index 2 the activity name is kept but isAppOnTop
					// stays false. Any failure here leaves both unset.
					List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
					if(tasks != null) {
						for(int i = 0; i < tasks.size(); ++i) {
							ActivityManager.RunningTaskInfo task = tasks.get(i);
							if(task.baseActivity.getPackageName().equals(packageName)) {
								if(i == 0) {
									isAppOnTop = true;
								}
								
								topClassName = task.topActivity.getClassName();
								break;
							}
						}
					}
				} catch(Exception e) {}
				
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// With the screen off the app counts as not visible, so a notification is still
				// posted.
				if(!powerManager.isScreenOn()) {
					isAppOnTop = false;
				}
				
				// A notification is skipped only when the app is in front with the screen on and
				// no link was sent. Sound and wake-up below still run in that case.
				if(!isAppOnTop || (link != null && link.length() > 0)) {
					ApplicationInfo ai = context.getApplicationInfo();
					String appName;
					
					// labelRes is 0 when the label is a literal string rather than a resource; the
					// title then falls back to UNKNOWN_STRING.
					if(ai.labelRes == 0) {
						appName = UNKNOWN_STRING;
					} else {
						appName = context.getString(ai.labelRes);
					}
					
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
					Intent notificationIntent;
					
					// Tap target, in order of preference: the link opened with ACTION_VIEW, then
					// the activity last on top of this app's task, then the app's launch intent.
					if (link != null && link.length() > 0) {
						notificationIntent = new Intent(Intent.ACTION_VIEW);
						notificationIntent.setData(Uri.parse(link));
					} else if(topClassName != null) {
						notificationIntent = new Intent();
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				        		| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						notificationIntent.setClassName(packageName, topClassName);
					} else {
						PackageManager pm = context.getPackageManager();
						notificationIntent = pm.getLaunchIntentForPackage(packageName);
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		        		| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					}
					
					// Hands the sender's notify id to the opened activity under the key
					// GCM_NOTIFY_ID.
					if(notifyIDString != null && notifyIDString.length() > 0) {
						notificationIntent.putExtra("GCM_NOTIFY_ID", notifyIDString);
					}
					
					
					// Final copies let the anonymous Runnable below capture these locals.
					final Context f_context = context;
					
					
					// Big-picture style needs API 16 or later and a big image URL. Failing that, a
					// background image URL selects the custom layout, and failing both a plain
					// notification is built.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (bigImageUrl != null && bigImageUrl.length() > 0)) {
						
						final String f_iconImageUrl = iconImageUrl;
						final String f_appName = appName;
						final String f_message = message;
						final ApplicationInfo f_ai = ai;
						final Intent f_notificationIntent = notificationIntent;
						final String f_sn = sn;
						final NotificationManager f_nm = nm;
						final GCMService service = this;
						
						// Images are downloaded off the calling thread
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									// If this download fails, the notification is posted
									// without its picture.
									Bitmap bigImage = null;
									try {
										bigImage = decodeImageFromURL(bigImageUrl);
										if(f_iconImageUrl != null && f_iconImageUrl.length() > 0) {
											decodeImageFromURL(f_iconImageUrl);
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									
									NotificationCompat.BigPictureStyle nStyle = new NotificationCompat.BigPictureStyle().bigPicture(bigImage);
									
									
									 NotificationCompat.Builder nBuilder =
											 new NotificationCompat.Builder(service);
									 nBuilder.setSmallIcon(f_ai.icon);
									 nBuilder.setWhen(System.currentTimeMillis());
									 nBuilder.setStyle(nStyle);
									 nBuilder.setAutoCancel(true);
									 nBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
									 nBuilder.setVibrate(vibrate);
									 nBuilder.setContentText(f_message);
									 nBuilder.setContentTitle(f_appName);
									 
									 // A null serial gives 0, and a non-numeric one also leaves 0
									 // because the parse exception is ignored.
									 int serial = 0;
									 try {
										 serial = (f_sn == null) ? (0) : (Integer.parseInt(f_sn.trim()));
									 } catch(Exception e) {}
					
									 // The serial is both request code and notification id. For
									 // example, two pushes with serial "7" share one notification
									 // slot: the second replaces the first, and
									 // FLAG_UPDATE_CURRENT refreshes its intent extras.
									 nBuilder.setContentIntent(PendingIntent.getActivity(f_context, serial, f_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
									 f_nm.notify(serial, nBuilder.build());
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						
						});

						// onMessage goes on to the sound and wake-up without waiting for this
						// thread, so both can happen before the notification appears.
						thread.start();
						
					
					} else if(backgroundImageUrl != null && backgroundImageUrl.length() > 0) {
					
						// Legacy Notification whose whole visible content is the library's
						// RemoteViews layout.
						Notification n = new Notification();
						
						n.flags |= Notification.FLAG_AUTO_CANCEL;
						n.icon = ai.icon;
						n.tickerText = message;
						n.when = System.currentTimeMillis();
						n.defaults = Notification.DEFAULT_VIBRATE;
						n.vibrate = vibrate;
						
				
						RemoteViews remoteview = new RemoteViews(context.getPackageName(), R.layout.zentefen_gcm_remoteview);
						// The app icon is set here only when no icon URL was given; otherwise the
						// downloaded bitmap fills that view below.
						if(iconImageUrl == null || iconImageUrl.length() <= 0) {
							remoteview.setImageViewResource(R.id.zentefen_gcm_icon, ai.icon);
						}
						
						remoteview.setTextViewText(R.id.zentefen_gcm_title, appName);
						remoteview.setTextViewText(R.id.zentefen_gcm_contextText, message);

						// These downloads run on the calling thread. A failed icon download skips
						// the background download too. The notification is still posted with
						// whatever views were set.
						try {
							if(iconImageUrl != null && iconImageUrl.length() > 0) {
								Bitmap iconImage = decodeImageFromURL(iconImageUrl);
								remoteview.setImageViewBitmap(R.id.zentefen_gcm_icon, iconImage);
							}
							
							Bitmap bgImage = decodeImageFromURL(backgroundImageUrl);
							// RemoteViews calls the view's setImageBitmap method by name with this
							// bitmap.
							remoteview.setBitmap(R.id.zentefen_gcm_backgroundImage, "setImageBitmap", bgImage);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch(Exception e) {
							e.printStackTrace();
						}

						n.contentView = remoteview;	
						
						int serial = 0;
                        try {
                           // A missing or non-numeric serial makes this line throw; the exception
                           // is ignored, so the id stays 0.
                           serial = Integer.parseInt(sn.trim());
                        } catch(Exception e) {}

						n.contentIntent = PendingIntent.getActivity(context, serial, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						nm.notify(serial, n);
					} else {
					
						// n is reassigned from the builder below, so the posted notification
						// carries the builder's settings.
						Notification n = new Notification(ai.icon, message, System.currentTimeMillis());
						n.defaults = Notification.DEFAULT_VIBRATE;
						n.vibrate = vibrate;		

						int serial = 0;
                                                try {
                                                   serial = Integer.parseInt(sn.trim());
                                                } catch(Exception e) {}

						PendingIntent contentIntent = PendingIntent.getActivity(context, serial, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
						nBuilder.setAutoCancel(true);
						nBuilder.setWhen(System.currentTimeMillis());
						nBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
						nBuilder.setVibrate(vibrate);
						nBuilder.setContentTitle(appName);
						nBuilder.setContentText(message);
						nBuilder.setSmallIcon(ai.icon);
						nBuilder.setContentIntent(contentIntent);
						nBuilder.build();

						n = nBuilder.getNotification();
						
                                                // Auto-cancel is set on the built notification
                                                // itself before posting.
                                                n.flags |= Notification.FLAG_AUTO_CANCEL;
				
	
						nm.notify(serial, n);
					}
				}
				
				// soundString is a path inside the app's assets. Only an IOException is caught; the
				// player is released when it completes, or when it can't be prepared.
				if(soundString != null && soundString.length() > 0) {
					MediaPlayer mp = new MediaPlayer();
					try {
						// openFd throws an IOException for assets stored compressed in the
						// package; the catch then releases the player.
						AssetFileDescriptor afd = context.getAssets().openFd(soundString);
						if(afd != null) {
							mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							// setDataSource has already taken the descriptor's range, so the
							// descriptor can be closed before playback.
							afd.close();
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer player) {
									player.release();
								}
							});
							// prepare blocks until the asset is ready; playback then continues on
							// its own until completion.
							mp.prepare();
							mp.start();
						}
					} catch (IOException e) {
						mp.release();
						e.printStackTrace();
					}
				}
				
				try {
					// Turns the screen on only if it is off. ACQUIRE_CAUSES_WAKEUP lights it, and
					// the 10 ms timeout releases the lock by itself, so no release call is needed.
					if(!powerManager.isScreenOn()) {
						PowerManager.WakeLock wl = powerManager.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake lock");
						wl.acquire(10);
					}
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				}
				
			}
			
		}

		/**
		 * Only logs the error id, and only while IS_DEBUG is true; registration errors are
		 * otherwise dropped.
		 */
		@Override
		protected void onError(Context context, String errorId) {
			Log(Log.ERROR, "ZenteFenGCM error = " + errorId);
		}
		
		/**
		 * Returns the same sender IDs used by start, read from the resource on each call.
		 */
		@Override
		protected String[] getSenderIds(Context context) {
			return ZenteFenGCM.getSenderIdsFromRes(context);
		}
	}
}

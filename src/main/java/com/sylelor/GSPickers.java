/*
 * Shows a date picker, a country-code menu and a photo-source menu over the game's GL view, and
 * returns each choice to native code on the GL thread. The static selectType records which picker
 * was last requested. The country and photo pickers both open the activity's context menu on the
 * GL surface, so the host must forward onCreateContextMenu and onContextItemSelected, which build
 * and handle the menu for that type. A photo choice starts the camera or the gallery. The host
 * then forwards onActivityResult, which decodes the image, turns it into a 256x256 JPEG and
 * uploads it as a multipart POST on a background thread. On success the bytes go to native code,
 * and a result dialog is shown in both cases.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Class include date picker, game player photo upload and country code chooser.
 **/
@SuppressLint("DefaultLocale")
public class GSPickers
{
	public enum GSPickersType
	{
		GS_NULL,
		GS_PICK_DATE,
		GS_PICK_COUNTRY,
		GS_PICK_PHOTO;
		/**
		 * An index outside the constants, whether negative or too large, maps to GS_NULL. For
		 * example, valueOf(2) gives GS_PICK_COUNTRY and valueOf(4) gives GS_NULL. This overloads
		 * the enum's own valueOf(String).
		 */
		public static GSPickersType valueOf(int index)
		{
			GSPickersType type = null;
			try
			{
				type = GSPickersType.values()[index];
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				type = GSPickersType.GS_NULL;
			}
			return type;
		}
	}
	
	public enum GSPickersMessage
	{
		GS_SHOW_DATE_PICKER,
		GS_VERIFY_OPEN_COUNTRY,
		GS_NULL;
		/**
		 * Here GS_NULL is ordinal 2, so valueOf(2) and valueOf(9) both return it.
		 */
		public static GSPickersMessage valueOf(int index)
		{
			GSPickersMessage message = null;
			try
			{
				message = GSPickersMessage.values()[index];
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				message = GSPickersMessage.GS_NULL;
			}
			return message;
		}
	}
	
	/**
	 * Set by each show method before it posts to the UI thread and read later by the context-menu
	 * callbacks. The country and photo pickers open the same context menu, so this value alone
	 * decides what the menu contains.
	 */
	private static GSPickersType selectType = GSPickersType.GS_NULL;
	
	//activity result code
	public static final int ACTIVITY_PHOTO_ALBUM_CODE = 0x10312000;
	/**
	 * The request codes onActivityResult matches; results with any other code fall through its
	 * switch untouched.
	 */
	public static final int ACTIVITY_PHOTO_CAMERA_CODE = 0x10312001;
	
	/**
	 * Side length of the square uploaded image, also used as the target size when choosing a
	 * decode sample size.
	 */
	private static final int PHOTO_BITMAP_WIDTH = 256;
	/**
	 * Filled by String.format with the session key for %s and a random int for %d. A replacement
	 * URL set below must keep compatible placeholders in that order.
	 */
	private static String s_PhotoUploadUrl = "https://www.upload-host.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d";

	public static void setCustomUploadURL(String urlString)
	{
		s_PhotoUploadUrl = urlString;
	}
	
	/**
	 * The time argument is seconds since the epoch as a decimal string, parsed on the UI thread. A
	 * non-numeric string throws there, and no dialog is shown.
	 */
	public static void showDatePicker(final String time)
	{
		selectType = GSPickersType.GS_PICK_DATE;
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
		{
			public void run()
			{
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(Long.parseLong(time) * 1000L);
				
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				
				Context context = GSGameInstance.getSharedInstance().getContext();
				DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener()
				{
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						Calendar c = Calendar.getInstance();
						// The date is set on a fresh Calendar, so the current time of day is
						// carried into the result.
						c.set(year, monthOfYear, dayOfMonth);
						
						//make sure in the gl thread
						GSGameInstance.getSharedInstance().runOnGLThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The time is converted back to whole seconds; for example,
								// 1000000000123 ms becomes "1000000000".
								datePickerChange(Long.toString(c.getTimeInMillis() / 1000L));
							}
						});
					}
				};
				
				DatePickerDialog datePickerDialog = new DatePickerDialog(context, callBack, year, month, day)
				{
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						// Keeps the picker between today and the same day 100 years earlier. If
						// the user scrolls past either end, the view is reset to that end.
						Calendar max = Calendar.getInstance();
						Calendar min = Calendar.getInstance();
						min.set(max.get(Calendar.YEAR) - 100, max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH));
						Calendar c = Calendar.getInstance();
						c.set(year, monthOfYear, dayOfMonth);
						if(c.compareTo(min) == -1)
						{
							view.init(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH), this);
						}
						else
						{
							if(c.compareTo(max) == 1)
							{
								view.init(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH), this);
							}
						}
					}
				};
				datePickerDialog.show();
			}
		});
	}
	
	public static void showCountryPicker()
	{
		selectType = GSPickersType.GS_PICK_COUNTRY;
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
		{
			public void run()
			{
				GLSurfaceView gl = GSGameInstance.getSharedInstance().getGLSurfaceView();
				Activity activity = GSGameInstance.getSharedInstance().getActivity();
				// If either the view or the activity is missing, no menu opens, but selectType
				// keeps the value set above.
				if(gl != null && activity != null)
				{
					activity.openContextMenu(gl);
				}
			}
		});
	}
	
	public static void showPhotoPicker()
	{
		selectType = GSPickersType.GS_PICK_PHOTO;
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
		{
			public void run()
			{
				GLSurfaceView gl = GSGameInstance.getSharedInstance().getGLSurfaceView();
				Activity activity = GSGameInstance.getSharedInstance().getActivity();
				if(gl != null && activity != null)
				{
					activity.openContextMenu(gl);
				}
			}
		});
	}
	
	public static void onActivityResult (int requestCode, int resultCode, Intent resultData)
	{
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		switch (requestCode)
		{
			case ACTIVITY_PHOTO_ALBUM_CODE :
				if (resultData != null && resultCode == Activity.RESULT_OK)
				{
					try
					{
						Uri pictureURI = resultData.getData();
						String[] projection = {MediaStore.Images.Media.DATA };
				        // Tries to resolve the picked URI to a file path through the media store.
				        // If that yields nothing, the URI's own path is used.
				        Cursor cursor = activity.managedQuery(pictureURI, projection, null, null, null);
				        String filePath = null;
				        if(cursor != null)
				        {
					        int column_index =  cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					        cursor.moveToFirst();
					        filePath =  cursor.getString(column_index);
				        }
						if(filePath == null)
						{
							filePath = pictureURI.getPath();
						}

						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						
						// This first pass only reads the dimensions, which the second pass uses to
						// pick a power-of-two sample size. For example, a 1024x768 image gets a
						// sample size of 2 and decodes at 512x384.
						BitmapFactory.decodeFile(filePath, opts);
				        opts.inJustDecodeBounds = false;
				        opts.inSampleSize = getBitmapInSampleSize(opts.outWidth, opts.outHeight, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH);
				        
				        Bitmap photoBitmap = BitmapFactory.decodeFile(filePath, opts);
				        if(photoBitmap == null)
				        {
							// the path can't be decoded: read the bounds from the content stream, then decode it sampled
							InputStream is = activity.getContentResolver().openInputStream(pictureURI);
							opts.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(is, null, opts);
							is.close();
							opts.inJustDecodeBounds = false;
							opts.inSampleSize = getBitmapInSampleSize(opts.outWidth, opts.outHeight, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH);
							is = activity.getContentResolver().openInputStream(pictureURI);
							photoBitmap = BitmapFactory.decodeStream(is, null, opts);
							is.close();
				        }
				        if(photoBitmap == null)
				        {
				        	// An image that cannot be decoded either way ends here with no upload
				        	// and no dialog.
				        	break;
				        }
				        
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						
						GSPickers.getScaledPhotoBitmapByteArray(photoBitmap, baos);
						photoBitmap.recycle();
						// Any exception in this path is only printed, so the user sees no failure
						// dialog.
						GSPickers.startUploadPhotoImage(baos);
						
						try
						{
							baos.close();
						}
						catch (IOException e)
						{}
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
				
			case ACTIVITY_PHOTO_CAMERA_CODE :
				if (resultData != null && resultCode == Activity.RESULT_OK)
				{
					// The capture intent sets no output URI, so the camera app returns its bitmap
					// in the "data" extra, and no file is decoded.
					Bitmap photoBitmap = (Bitmap) resultData.getExtras().get("data");
					if(photoBitmap != null)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						getScaledPhotoBitmapByteArray(photoBitmap, baos);
						photoBitmap.recycle();
						
						GSPickers.startUploadPhotoImage(baos);
						try
						{
							baos.close();
						}
						catch (IOException e)
						{}
					}
				}
				break;
		}
	}
	
	public static void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		Context context = GSGameInstance.getSharedInstance().getContext();
		// Each item title from the menu resource is split on commas and whitespace. The first
		// token is used as a region code, the second is the dialing code, and any later tokens are
		// ignored. For example, "MO,853" becomes the locale's display name for MO followed by
		// "(+853)", in the device language.
		if(selectType == GSPickersType.GS_PICK_COUNTRY)
		{			
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.zentefen_phone_countrycode_menu, menu);
			
			//add Macau (853) for this device model
			if(Build.MANUFACTURER.equals("samsung") && Build.MODEL.equals("SM-N9208"))
			{
				// Added with order 853 and in the same code,dial form, so the loop below rewrites
				// this item too.
				menu.add(Menu.NONE, Menu.NONE, 853, "MO,853");
			}
			
			Locale locale = null;
			for(int i = 0; i < menu.size(); ++i)
			{
				MenuItem mi = menu.getItem(i);
				String[] splitArray = mi.getTitle().toString().split("[,\\s]+");
				for(int j = 0; j < splitArray.length; ++j)
				{
					if(j == 0)
					{
						locale = new Locale(Locale.getDefault().getLanguage(), splitArray[j]);
					}
					else if(j == 1)
					{
						mi.setTitle(String.format("%s(+%s)", locale.getDisplayCountry(), splitArray[j]));
					}
				}
			}
		}
		else if(selectType == GSPickersType.GS_PICK_PHOTO)
		{
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.zentefen_upload_source_menu, menu);
			// The camera item is disabled on devices without a camera. Both titles come from
			// localized strings looked up by key.
			if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			{
				menu.getItem(0).setEnabled(false);
			}
			menu.getItem(0).setTitle(GSNativeMethod.getNativeLocalizedString("拍攝照片"));
			menu.getItem(1).setTitle(GSNativeMethod.getNativeLocalizedString("從手機相片圖庫中選取"));
		}
	}
	
	public static boolean onContextItemSelected(MenuItem item)
	{
		if(item != null)
		{
			if(selectType == GSPickersType.GS_PICK_COUNTRY)
			{
				// The rewritten display title is passed on, not the region code.
				final String countryString = item.getTitle().toString();
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						countryChange(countryString);
					}
				});
				return true;
			}
			else if(selectType == GSPickersType.GS_PICK_PHOTO)
			{
				Activity activity = GSGameInstance.getSharedInstance().getActivity();
				// The switch relies on the menu resource giving the camera item order 0 and the
				// gallery item order 1. Any other order returns false.
				switch (item.getOrder())
				{
					case 0:
						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						activity.startActivityForResult(takePictureIntent, ACTIVITY_PHOTO_CAMERA_CODE);
						return true;
						
					case 1:
						Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
						activity.startActivityForResult(photoPickerIntent, ACTIVITY_PHOTO_ALBUM_CODE);
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Posts a non-cancelable dialog with one localized confirm button and a success or failure
	 * message. This matches the dialog shown at the end of an upload.
	 */
	public void showUploadResultDialog(final boolean isSuccessful)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				Context context = GSGameInstance.getSharedInstance().getContext();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				
				alertDialogBuilder.setCancelable(false);
				AlertDialog ad = alertDialogBuilder.create();
				ad.setButton(AlertDialog.BUTTON_POSITIVE, GSNativeMethod.getNativeLocalizedString("確認"), (Message)null);
				if(isSuccessful == true)
				{
					ad.setMessage(GSNativeMethod.getNativeLocalizedString("修改成功"));
				}
				else
				{
					ad.setMessage(GSNativeMethod.getNativeLocalizedString("修改失敗，請稍候再試"));
				}
				ad.show();
			}
		});
	}
	
	private static int getBitmapInSampleSize(int srcWidth, int srcHeight, int targetWidth, int targetHeight)
	{
		int sampleSize = 1;
		int width = srcWidth;
		int height = srcHeight;
		// Example: 1024x768 with target 256 halves once to 512x384 (sample 2) and stops, because
		// 192 < 256. Sources below the target, including zero sizes from a failed bounds read,
		// give 1.
		while ((width >> 1) >= targetWidth && (height >> 1) >= targetHeight)
		{ // while both halved sides are still at least the target size
			width >>= 1;
			height >>= 1;
			sampleSize <<= 1;
		}
		return sampleSize;
	}
	
	private static void getScaledPhotoBitmapByteArray(Bitmap bitmap, ByteArrayOutputStream baos)
	{
		if(bitmap != null && baos != null)
		{
			// Stretched to exactly 256x256, so the aspect ratio is not kept. The result is
			// compressed as JPEG at quality 80. Only the scaled copy is recycled here; the caller
			// recycles the source.
			Bitmap outputBitmap = Bitmap.createScaledBitmap(bitmap, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH, false);
			outputBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			outputBitmap.recycle();
		}
	}
	
	private static void startUploadPhotoImage(ByteArrayOutputStream baos)
	{
		final byte[] bitmapByteArray;
		// The buffer is copied into its own array so the upload thread and the native callback
		// work on it after the caller closes the stream.
		bitmapByteArray = new byte[baos.toByteArray().length];
		System.arraycopy(baos.toByteArray(), 0, bitmapByteArray, 0, bitmapByteArray.length);
		
		final Context context = GSGameInstance.getSharedInstance().getContext();
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.show();
		
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				boolean isSuccess = false;
				HttpURLConnection connection = null;
				try
				{
					// Four random numbers, each zero-padded to at least seven digits, form the
					// multipart boundary.
					String boundaryString = String.format("%07d%07d%07d%07d",
						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE),
						GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE));
					String boundary = String.format("---------------------------%s", boundaryString);
					String contentType = String.format("multipart/form-data; boundary=%s", boundary);
					
					URL url = new URL(String.format(s_PhotoUploadUrl, getSessionKey(), GameRandom.getIntRandomZeroTo(1000)));
					connection = (HttpURLConnection) url.openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(10000); //set timeout to 10 seconds
					connection.setUseCaches(false);
					connection.setRequestProperty("Content-Type", contentType);
					
					OutputStream os = connection.getOutputStream();
					PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
					
					// Written as a header inside the part, giving the image's byte count.
					String dataSize = String.format("Content-Length: %d\r\n", bitmapByteArray.length);
					
					// Send image
					writer.append(String.format("\r\n--%s\r\n", boundary))
					      .append("Content-Disposition: form-data; name=\"photo\"; filename=\"iPhoneProfile.jpg\"\r\n")
					      .append(dataSize)
					      .append("Content-Type: application/octet-stream\r\n\r\n")
					      .flush();
					os.write(bitmapByteArray);
					os.flush();
					
					// Send ending boundary
					writer.append(String.format("\r\n--%s--\r\n", boundary))
					      .flush();
					
					// Closing the writer ends the request body before the response code is read.
					writer.close();
					//now get response
					int responseCode = connection.getResponseCode();
					// Only HTTP 200 counts as success; any other code or any exception leaves
					// isSuccess false.
					if(responseCode == HttpURLConnection.HTTP_OK)
					{
						GSGameInstance.getSharedInstance().runOnGLThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// Native code receives the same bytes that were uploaded. Its
									// exceptions are swallowed.
									setPlayerPhotoImageData(bitmapByteArray, bitmapByteArray.length);
								}
								catch(Exception e1)
								{
								}
							}
						});
						isSuccess = true;
					}
					
				}
				catch(Exception e)
				{
				}
				finally
				{
					if(connection != null)
					{
						connection.disconnect();
					}
				}
				
				progressDialog.dismiss();
				final boolean finalIsSuccess = isSuccess;
				// The result dialog is posted to the UI thread whatever the outcome, with the
				// message chosen from finalIsSuccess.
				GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						
						alertDialogBuilder.setCancelable(false);
						AlertDialog ad = alertDialogBuilder.create();
						ad.setButton(AlertDialog.BUTTON_POSITIVE, GSNativeMethod.getNativeLocalizedString("確認"), (Message)null);
						if(finalIsSuccess == false)
						{
							ad.setMessage(GSNativeMethod.getNativeLocalizedString("修改失敗，請稍候再試"));
						}
						else
						{
							ad.setMessage(GSNativeMethod.getNativeLocalizedString("修改成功"));
						}
						ad.show();
					}
				});
			}
		});
		thread.start();
	}
	
	private native static void setPlayerPhotoImageData(byte[] data, int length);
	private native static void datePickerChange(String time);
	private native static void countryChange(String country);
	private native static String getSessionKey();
}

/*
 * Tests GSPickers, which the engine asks to show a date picker, a country menu or a photo menu,
 * and which passes the choice back to the engine. The menus are context menus for the GL view, so
 * contextMenu builds one and hands it to onCreateContextMenu as the activity would. Camera and
 * album photos are scaled and uploaded with the session key to the URL set through
 * setCustomUploadURL. The upload's outcome is shown in a dialog whose message uploadResult reads.
 */
package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.DatePicker;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sylelor.hbigtwo.Data.ProfileData;

import java.io.*;
import java.util.Calendar;

import host.Engine;
import host.PhotoUploadServer;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GSPickersTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The GL view becomes the content view and is registered with the shared instance; the
		// context menus are created for that view.
		Cocos2dxGLSurfaceView gl = new Cocos2dxGLSurfaceView(activity);
		activity.setContentView(gl);
		GSGameInstance.getSharedInstance().init(gl, activity, activity);
		Engine.clear();
	}

	/** Hands the context menu over to GSPickers as the game's start will. */
	private ContextMenu contextMenu() {
		// Runs what showCountryPicker or showPhotoPicker posted before the menu is built.
		ShadowLooper.idleMainLooper();
		ContextMenu menu = new ContextMenuBuilder(activity);
		GSPickers.onCreateContextMenu(menu, GSGameInstance.getSharedInstance().getGLSurfaceView(), null);
		return menu;
	}

	private DatePickerDialog datePicker(Calendar shown) {
		// The picker takes seconds since the epoch as a decimal string. For example, 1000000 ms
		// becomes "1000".
		GSPickers.showDatePicker(Long.toString(shown.getTimeInMillis() / 1000L));
		ShadowLooper.idleMainLooper();
		return (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String ymd(DatePicker p) {
		// Months are zero-based, so May prints as 4.
		return p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth();
	}

	@Test
	public void pickedDateReachesTheEngineInSeconds() throws Exception {
		Calendar picked = Calendar.getInstance();
		picked.set(1990, Calendar.MAY, 17);
		DatePickerDialog dialog = datePicker(picked);
		assertEquals("1990-4-17", ymd(dialog.getDatePicker()));
		dialog.getDatePicker().updateDate(1991, Calendar.JUNE, 2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		picked.set(1991, Calendar.JUNE, 2);
		String call = Engine.await("GSPickers.datePickerChange", 5000);
		// The engine call is reduced to its digits and compared as seconds, allowing a difference
		// of up to 60.
		assertEquals((double) (picked.getTimeInMillis() / 1000L), (double) Long.parseLong(call.replaceAll("\\D", "")), 60);
	}

	@Test
	public void pickerKeepsDatesWithinTheLastHundredYears() {
		Calendar now = Calendar.getInstance();
		DatePicker p = datePicker(now).getDatePicker();
		int year = now.get(Calendar.YEAR);
		String today = "-" + now.get(Calendar.MONTH) + "-" + now.get(Calendar.DAY_OF_MONTH);
		// With Y as the current year: Y-101 clamps to Y-100 at today's month and day, Y-99 is kept
		// as set, and Y+1 clamps to today.
		p.updateDate(year - 101, Calendar.JANUARY, 1);
		assertEquals((year - 100) + today, ymd(p));
		p.updateDate(year - 99, Calendar.JANUARY, 1);
		assertEquals((year - 99) + "-0-1", ymd(p));
		p.updateDate(year + 1, Calendar.JANUARY, 1);
		assertEquals(year + today, ymd(p));
	}

	@Test
	public void countryMenuListsNameAndCodeAndTheChoiceReachesTheEngine() throws Exception {
		GSPickers.showCountryPicker();
		ContextMenu menu = contextMenu();
		// Items show the country name with its dialing code. Item 4 is Taiwan; choosing it returns
		// true and sends that title to the engine.
		assertEquals("United States(+1)", menu.getItem(0).getTitle().toString());
		assertTrue(GSPickers.onContextItemSelected(menu.getItem(4)));
		assertNotNull(Engine.await("GSPickers.countryChange(Taiwan(+886))", 5000));
	}

	private String uploadResult() throws InterruptedException {
		// Polls up to 500 times at 20 ms intervals (about 10 s) for a showing dialog that is not
		// the progress dialog. Returns its message, or null if none appears.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				return shadowOf(dialog).getMessage().toString();
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void cameraPhotoIsUploadedAsA256JpegWithTheSessionKey() throws Exception {
		ProfileData.setSessionKey("sk-42");
		GSPickers.showPhotoPicker();
		ContextMenu menu = contextMenu();
		// Item 1 starts an ACTION_GET_CONTENT album pick and item 0 a camera request; the started
		// intents are taken in order.
		assertTrue(GSPickers.onContextItemSelected(menu.getItem(1)));
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertTrue(GSPickers.onContextItemSelected(menu.getItem(0)));
		assertEquals(GSPickers.ACTIVITY_PHOTO_CAMERA_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		try (PhotoUploadServer server = new PhotoUploadServer()) {
			GSPickers.setCustomUploadURL(server.uploadUrl());
			// A camera result carries its bitmap in the data extra, 640 by 480 here.
			GSPickers.onActivityResult(GSPickers.ACTIVITY_PHOTO_CAMERA_CODE, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
			assertEquals("修改成功", uploadResult());
			byte[] kept = server.photo("sk-42");
			Bitmap jpeg = BitmapFactory.decodeByteArray(kept, 0, kept.length);
			// The stored photo is 256 by 256. A JPEG starts with 0xFF 0xD8, so the second byte is
			// checked.
			assertEquals("256x256", jpeg.getWidth() + "x" + jpeg.getHeight());
			assertEquals((byte) 0xD8, kept[1]);
			// The engine receives the same bytes together with their length.
			assertNotNull(Engine.await("GSPickers.setPlayerPhotoImageData(byte[" + kept.length + "], " + kept.length + ")", 5000));
		}
	}

	@Test
	public void refusedUploadOfAnAlbumPhotoShowsTheFailureDialog() throws Exception {
		// With an empty session key the upload is expected to be refused.
		ProfileData.setSessionKey("");
		File file = new File(activity.getCacheDir(), "album.png");
		try (OutputStream out = new FileOutputStream(file); PhotoUploadServer server = new PhotoUploadServer()) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			GSPickers.setCustomUploadURL(server.uploadUrl());
			// An album result carries a file URI rather than a bitmap.
			GSPickers.onActivityResult(GSPickers.ACTIVITY_PHOTO_ALBUM_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			assertEquals("修改失敗，請稍候再試", uploadResult());
			// Runs queued GL work first, so a late setPlayerPhotoImageData would show up in the
			// log.
			Engine.drainGL();
			assertFalse(Engine.calls().toString().contains("setPlayerPhotoImageData"));
		}
	}

	@Test
	public void typeAndMessageOutOfRangeAreNull() {
		// Out-of-range codes map to GS_NULL instead of throwing.
		assertEquals(GSPickers.GSPickersType.GS_NULL, GSPickers.GSPickersType.valueOf(4));
		assertEquals(GSPickers.GSPickersMessage.GS_NULL, GSPickers.GSPickersMessage.valueOf(-1));
	}
}

/*
 * Static helpers for debug logging gated by DEBUG_LOG, NTP-corrected timestamps, error reports
 * sent over UDP, and packing plus unpacking. Packing runs JSONEncode, then GZIPCompress, then
 * Base64Encode, and unpacking runs the reverse. The other helpers cover CRC32, file reads and
 * writes, and server host selection, plus lookup tables. getTimeMillis relies on the offset stored
 * by a successful setTimeMillis. Before that, both base fields are zero and it returns its input
 * unchanged.
 */
package com.sylelor.sdk.misc;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONValue;

public class Utils {

	public static void Log(int priority,Object msg){
		// msg.toString() is only evaluated when DEBUG_LOG is true.
		if(DEBUG_LOG)Log.println(priority, "TrackerSDK", msg.toString());
	}

	/*
	 * NTP Server Time Sending, Receiving, Delay
	 */
	public static boolean setTimeMillis(int timeOut) {
		boolean res = false;
		SntpClient client = new SntpClient();
		res = client.requestTime(null, timeOut);
		if (res){
			// NTP time at the reference point plus the elapsed time since then gives the current
			// NTP time. Example: 1000000 plus 50 gives 1000050, and with a local clock of 999950
			// the stored offset works out to +100.
			NTP_TIMESTAMP = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
			SYSTEM_TIMESTAMP = System.currentTimeMillis();
		}
		return res;
	}

	/*
	 * Time Stamp in milliseconds
	 */
	public static long getTimeMillis(long inputTime) {
		// An input of 0 means now. With a +100 offset, an input of 5000 returns 5100.
		long sysTime = inputTime == 0L ? System.currentTimeMillis() : inputTime;
		return NTP_TIMESTAMP + sysTime - SYSTEM_TIMESTAMP;
	}

	public static void sendErrorLog(Exception ex) {
		// current error stack of first
		try{
			// Only the first stack frame is reported. An exception with no stack trace sends
			// nothing.
			if(ex.getStackTrace().length > 0){
				StackTraceElement STE = ex.getStackTrace()[0];
				// Define new map of collection
				Map<String,Object> baseMap = new HashMap<String, Object>();
				baseMap.put("event","error_log");
				baseMap.put("version", DataClientCore.VERSION);
				baseMap.put("timestamp",System.currentTimeMillis());
				baseMap.put("timezone", TimeZone.getDefault().getID());

				// Define exception map
				Map<String,Object> errorLogMap = new HashMap<String,Object>();
				errorLogMap.put("class", STE.getClassName());
				errorLogMap.put("method",STE.getMethodName());
				errorLogMap.put("line",STE.getLineNumber());
				errorLogMap.put("message",ex.getMessage());

				Map<String,Object> deviceMap = new HashMap<String,Object>();
				deviceMap.put("machine_id", DeviceContext.getMachineId());

				// Define package log map
				Map<String,Object> targetMap = new HashMap<String, Object>();
				targetMap.put("base",baseMap);
				targetMap.put("event",errorLogMap);
				targetMap.put("device",deviceMap);

				byte[] packEvent = JSONPack(targetMap);

				// Send over UDP socket
				SocketRequest.execute(packEvent);
				// Encodes the map a second time, only for the debug log.
				Log(Log.DEBUG, "sendErrorLog : " + JSONEncode(targetMap));
		}
		}catch(Exception InnerExp){
			Log(Log.DEBUG, "sendErrorLog : exception " + InnerExp.getMessage());
		}
	}

	public static Object getDeepObject(Map<String, Object> mapObj,String key){
		Object current = mapObj;
		// Splits on a literal dot. "a.b.c" looks up a, then b, then c. A missing intermediate key
		// yields null, and the next cast-and-get throws.
		String[] keys = key.contains(".") ? key.split("\\.") : new String[]{ key };

		for(String subKey : keys) {
			current = ((Map<String, Object>)current).get(subKey);
		}
		return current;
	}

	public static Object JSONClone(Object value){
		// Makes a deep copy by a JSON round trip. Only values the encoder can represent survive,
		// and json-simple returns whole numbers as Long.
		return JSONDecode(JSONEncode(value));
	}

	public static byte[] JSONPack(Object value) {
		byte[] packResult = null;

		try {
			// A failure at any stage gives null instead of throwing.
			packResult = Base64Encode(GZIPCompress(JSONEncode(value)));
		} catch (Exception ignored) { }

		return packResult;
	}

	public static Object JSONUnpack(byte[] value) {
		Object unpackResult = null;

		try {
			unpackResult = JSONDecode(GZIPDecompress(Base64Decode(value)));
		} catch (Exception ignored) { }

		return unpackResult;
	}

	//---------------------------------------------------------------------------
	// 	JSON

	public static String JSONEncode(Object obj){
		return JSONValue.toJSONString(obj);
	}

	public static Object JSONDecode(String str){
		return JSONValue.parse(str);
	}

	//---------------------------------------------------------------------------
	// 	Base64

	public static byte[] Base64Encode(byte[] value) {
		// DEFAULT mode inserts line breaks into the output, and decoding with DEFAULT accepts
		// them.
		return Base64.encode(value, Base64.DEFAULT);
	}

	public static byte[] Base64Decode(byte[] value) {
		return Base64.decode(value, Base64.DEFAULT);
	}

	//---------------------------------------------------------------------------
	// 	GZIP

	public static byte[] GZIPCompress(String value) {
		byte[] gzipResult = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzipOs = new GZIPOutputStream(baos);
			gzipOs.write(value.getBytes("UTF-8"));
			// close must come before toByteArray, because closing writes the gzip trailer.
			gzipOs.close();
			gzipResult = baos.toByteArray();
		} catch (Exception ex) { }

		return gzipResult;
	}

	public static String GZIPDecompress(byte[] value) {
		String ungzipResult = null;
		BufferedReader bi = null;

		try {
			GZIPInputStream zi = new GZIPInputStream(new ByteArrayInputStream(value));
			bi = new BufferedReader(new InputStreamReader(zi, ENCODING));

			ungzipResult = "";
			String line;
			while ((line = bi.readLine()) != null) {
				// readLine strips line terminators, so the lines come back joined with nothing
				// between them.
				ungzipResult += line;
			}
		} catch (Exception ex) {
			// Any partial text is discarded, so callers see either the full result or null.
			ungzipResult = null;
		} finally {
			closeQuietly(bi);
		}

		return ungzipResult;
	}

	public static long Crc32(String key) {
		// getBytes() uses the platform default charset, so non-ASCII keys can hash differently
		// when that default differs.
		byte[] byteArray = key.getBytes();
		Checksum checksum = new CRC32();
		checksum.update(byteArray, 0, byteArray.length);

		return checksum.getValue();
	}

		/*
	     * Persistent Method
	     */

	public static void writeFile(File path, byte[] data) {
		OutputStream os = null;
		try {
			if (!path.getParentFile().exists()) {
				path.getParentFile().mkdirs();
			}
			os = new FileOutputStream(path);
			os.write(data);
			// Closing inside the try lets a failed close be reported through sendErrorLog. The
			// finally block covers paths where the write threw.
			os.close();
		} catch (Exception ex) {
			// Errors are reported, not thrown. A caller cannot tell whether the write succeeded.
			sendErrorLog(ex);
		} finally {
			closeQuietly(os);
		}
	}

	public static byte[] readFile(File path) {
		byte[] data = null;
		InputStream is = null;

		try {
			is = new FileInputStream(path);
			// The buffer is sized from the file length, and is read until it is full.
			data = new byte[(int) path.length()];
			// readFully throws if the file gives fewer bytes than the length read earlier, and
			// that path returns null.
			new DataInputStream(is).readFully(data);
			is.close();
		} catch (Exception ex) {
			sendErrorLog(ex);
			data = null;
		} finally {
			closeQuietly(is);
		}

		return data;
	}

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) { }
	}

	public static final String getServerHost() {
		// Looks up the app id's region prefix and falls back to "dc-tw", then appends the domain.
		// An unlisted app id gives "dc-tw.collector.example".
		return String.format("%s.%s", (AppId2ServerHost.get(DeviceContext.getAppId()) == null) ?
				"dc-tw" : AppId2ServerHost.get(DeviceContext.getAppId()), "collector.example");
	}

	public static boolean DEBUG_LOG = false;
	private static final String ENCODING = "UTF-8";
	/**
	 * Double-brace initialisation creates an anonymous HashMap subclass. final fixes the
	 * reference, but the map's contents can still be changed.
	 */
	public static final Map<String,String> AppId2ServerHost = new HashMap<String, String>() {
		{
			put("com.sylelor.android.luxytexasholdem", "dc-id");
			put("com.sylelor.android.ongtrumpoker", "dc-vn");
			put("com.sylelor.android.richtexaspoker", "dc-th");
			put("com.sylelor.tankhit.android", "dc-ru");
			put("com.sylelor.android.teenpatti", "dc-in");
			put("com.sylelor.android.bollywoodtambola", "dc-in");
			put("com.sylelor.android.bollywoodblackjack", "dc-in");
		}};

	//Game List
	public static final Map<String,String> casinoCacheMap = new HashMap<String, String>() {
		{
			put("888blackjack","888blackjack");
			put("blackjack","blackjack");
			put("bonus","slot");
			put("sicbo","slot");
			put("25line","slot");
			put("slot_fa-tsai","slot");
			put("slot_monkey","slot");
			put("slot_fruit","slot");
		}
	};

	/**
	 * Keyed by the cache keys above. The values are dotted paths in the form getDeepObject walks.
	 */
	public static final Map<String,String> casinoFlushMap = new HashMap<String, String>() {
		{
			put("888blackjack","event.patch_gold");
			put("blackjack","event.patch_gold");
			put("slot", "event.bet_gold");
		}
	};

	public static final List<String> deviceLayerEventList = new ArrayList<String>(){{
		add("app_launch");
		add("session");
	}};

	public static final List<String> onResumeRunningList = new ArrayList<String>(){{
		add("session");
		add("logout");
	}};

	/**
	 * Both stay zero until setTimeMillis succeeds, and they are updated together there.
	 */
	private static long NTP_TIMESTAMP;
	private static long SYSTEM_TIMESTAMP;
}

package com.sylelor.sdk.misc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data client's core: the records waiting to be sent (producerQueue), the duration events
 * still running (cacheQueue, kept in a file across restarts) and the layers every record carries.
 * Each record goes to the collector at SERVER_HOST as one datagram.
 */
public class DataClientCore {

	public static String SERVER_HOST;

	/**
	 * A plain list; every use shown here holds the class lock.
	 */
	protected static List<Map<String, Object>> producerQueue = new ArrayList<Map<String, Object>>();
	// Entries may be ended, and so removed, while the cache is walked (flushCasinoCacheAll).
	protected static Map<String, Object> cacheQueue = new ConcurrentHashMap<String, Object>();
	protected static GlobalProperties globalProperties = new GlobalProperties();

	/**
	 * Sent in every record's base layer.
	 */
	static final String VERSION = "0.2.4";
	private static final String CACHE_FILE = "data_client_cache";
	/**
	 * Milliseconds allowed for the network time request.
	 */
	private static final int NTP_TIMEOUT = 5000;

	/**
	 * Reads DeviceContext, so its fields must be set first. The cache comes back from the file
	 * the last process left, and the network time is asked for in the background.
	 */
	protected static void onCreate(){
		// The cache is replaced, not merged: old entries go, then the file's are loaded.
		synchronized(DataClientCore.class){
			SERVER_HOST = Utils.getServerHost();
			cacheQueue.clear();
			File file = getCacheFile();
			if(file.exists()){
				Map<String, Object> cache = (Map<String, Object>) Utils.JSONUnpack(Utils.readFile(file));
				// When the file unpacks to null, the cache stays empty.
				if(cache != null)cacheQueue.putAll(cache);
			}
		}
		// Runs on its own thread outside the lock, so a slow network doesn't hold up onCreate.
		new Thread(new Runnable(){
			@Override
			public void run(){
				Utils.setTimeMillis(NTP_TIMEOUT);
			}
		}).start();
	}

	/**
	 * Starts again the timers that onPause stopped; END_TIME stays for the session check.
	 */
	protected static void onResume(long milliseconds){
		synchronized(DataClientCore.class){
			for(String log_type : Utils.onResumeRunningList){
				Map<String, Object> eventLayer = getEventLayer(log_type);
				// Only stopped timers restart; a running one keeps its START_TIME, so a second
				// onResume loses no time.
				if(eventLayer != null && !Boolean.TRUE.equals(eventLayer.get("IS_RUNNING"))){
					eventLayer.put("START_TIME", milliseconds);
					eventLayer.put("IS_RUNNING", true);
				}
			}
		}
	}

	/**
	 * Stops the running timers (the time run is added to the duration, END_TIME marks the pause),
	 * sends the queue and keeps the cache in its file.
	 */
	protected static void onPause(long milliseconds){
		synchronized(DataClientCore.class){
			for(String log_type : Utils.onResumeRunningList){
				Map<String, Object> eventLayer = getEventLayer(log_type);
				if(eventLayer != null && Boolean.TRUE.equals(eventLayer.get("IS_RUNNING"))){
					// Time run is added to what was kept: duration 4000, START_TIME 10000, paused
					// at 13000 gives 7000.
					long duration = ((Number)eventLayer.get("duration")).longValue() + milliseconds
							- ((Number)eventLayer.get("START_TIME")).longValue();
					eventLayer.put("duration", duration);
					// value carries the same total as duration.
					eventLayer.put("value", duration);
					eventLayer.put("end_time", milliseconds);
					eventLayer.put("END_TIME", milliseconds);
					eventLayer.put("IS_RUNNING", false);
				}
			}
			publishQueue();
			// Saved after the timers stop, so the file holds their updated durations.
			saveCache();
		}
	}

	protected static void onDestroy(){
		synchronized(DataClientCore.class){
			publishQueue();
			saveCache();
		}
	}

	/**
	 * A record of the type: base layer, the given fields as its event layer, the device layer
	 * (whole for the types in Utils.deviceLayerEventList, else the machine id) and the member.
	 */
	protected static Map<String, Object> buildBaseEvent(String log_type, Map<String, Object> log){
		Map<String, Object> baseLayer = new HashMap<String, Object>();
		baseLayer.put("event", log_type);
		baseLayer.put("version", VERSION);
		baseLayer.put("timestamp", Utils.getTimeMillis(0));
		baseLayer.put("timezone", TimeZone.getDefault().getID());

		Map<String, Object> eventLayer = new HashMap<String, Object>();
		if(log != null)eventLayer.putAll(log);

		Map<String, Object> deviceLayer = new HashMap<String, Object>();
		deviceLayer.put("machine_id", DeviceContext.getMachineId());
		if(Utils.deviceLayerEventList.contains(log_type)){
			deviceLayer.put("uuid", DeviceContext.uuid);
			deviceLayer.put("uuid2", DeviceContext.uuid2);
			deviceLayer.put("os_product", DeviceContext.getOSProduct());
			deviceLayer.put("os_device", DeviceContext.getOSDevice());
			deviceLayer.put("country_code_sim", DeviceContext.getSIMCountry());
		}

		Map<String, Object> record = new HashMap<String, Object>();
		record.put("base", baseLayer);
		record.put("event", eventLayer);
		record.put("device", deviceLayer);
		// Shared, not copied. GlobalProperties replaces the map rather than changing it, so a
		// record keeps the member it was built with.
		record.put("member", globalProperties.member);
		return record;
	}

	/**
	 * A record whose timer runs from now, with no duration yet.
	 */
	protected static Map<String, Object> buildDurationEvent(String log_type, Map<String, Object> log){
		Map<String, Object> record = buildBaseEvent(log_type, log);
		Map<String, Object> eventLayer = (Map<String, Object>) record.get("event");
		eventLayer.put("START_TIME", System.currentTimeMillis());
		eventLayer.put("IS_RUNNING", true);
		// Starts at 0 so onPause can add the time run to it.
		eventLayer.put("duration", 0L);
		return record;
	}

	/**
	 * Sends each queued record, in order, and empties the queue.
	 */
	protected static void publishQueue(){
		synchronized(DataClientCore.class){
			for(Map<String, Object> log : producerQueue){
				SocketRequest.execute(Utils.JSONPack(log));
			}
			// Cleared under the same lock as the sends, so no record is added between them and
			// lost.
			producerQueue.clear();
		}
	}

	private static Map<String, Object> getEventLayer(String log_type){
		Map<String, Object> log = (Map<String, Object>) cacheQueue.get(log_type);
		// null when no duration event of this type is cached.
		return log == null ? null : (Map<String, Object>) log.get("event");
	}

	private static void saveCache(){
		Utils.writeFile(getCacheFile(), Utils.JSONPack(cacheQueue));
	}

	private static File getCacheFile(){
		// DeviceContext.context must be set first.
		return new File(DeviceContext.context.getFilesDir(), CACHE_FILE);
	}

	/**
	 * The member layer. Each change makes a new map, so records built before keep theirs.
	 */
	public static class GlobalProperties {
		private Map<String, Object> member = new HashMap<String, Object>();

		public void updateAccountId(String accountId){
			// A new map rather than clear(), so records already built keep the old account.
			member = new HashMap<String, Object>();
			member.put("account_id", accountId);
		}

		public void removeAccountId(){
			member = new HashMap<String, Object>();
		}
	}
}

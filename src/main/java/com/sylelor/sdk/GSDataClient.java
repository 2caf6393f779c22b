/*
 * Records analytics events for app lifecycle, sessions, login, games, casino rounds and scenes,
 * using the queues and cache inherited from DataClientCore. One-shot events go straight into
 * producerQueue. Timed events are opened with startEvent and kept in cacheQueue under a key.
 * endEvent closes them: it adds elapsed time, strips the START_TIME, END_TIME and IS_RUNNING
 * markers, queues the log and drops the cache entry. Most methods lock DataClientCore.class. The
 * casino methods share static fields set by switchCasinoCacheLog, so each casino call selects its
 * log first. onCreate fills DeviceContext and should run before the rest.
 */
package com.sylelor.sdk;

import android.content.Context;
import android.util.Log;

import com.sylelor.sdk.misc.DataClientCore;
import com.sylelor.sdk.misc.DeviceContext;
import com.sylelor.sdk.misc.Utils;

import java.util.HashMap;
import java.util.Map;

public class GSDataClient extends DataClientCore{

	/**
	 * Device identifiers are stored before DataClientCore.onCreate runs. Casino caches left over
	 * from earlier use are then flushed, and any open logout timer is closed without adding time,
	 * so app_launch is queued against a cleared state.
	 */
	public static void onCreate(Context ctx, String uniqueID, String uniqueID2){
		Utils.Log(Log.INFO, "---------------onCreate----------------");
		try{
			//初始化device context
			DeviceContext.context = ctx;
			DeviceContext.uuid = uniqueID;
			DeviceContext.uuid2 = uniqueID2;

			DataClientCore.onCreate();
		
			//把Scene字典的Cache强制关闭
			flushCasinoCacheAll();
			
			//结束残留的登出计时
			logout(false);
			
			//新增第一条Event   app_launch
			Map<String , Object> deviceLog=new HashMap<String , Object>();
			deviceLog.put("uuid", DeviceContext.uuid);
			deviceLog.put("uuid2", DeviceContext.uuid2);
			deviceLog.put("os_product", DeviceContext.getOSProduct());
			deviceLog.put("os_device", DeviceContext.getOSDevice());
			deviceLog.put("country_code_sim", DeviceContext.getSIMCountry());
			
			Map<String , Object> app_launchLog=new HashMap<String , Object>();
			app_launchLog.put("device", deviceLog);
			
			addEvent("app_launch", app_launchLog);
		}catch(Exception e){
			Utils.sendErrorLog(e);
		}
	}
	
	public static void onResume(){
		try{
			Utils.Log(Log.INFO,"---------------onResume----------------");
			// One timestamp feeds both the resume mark and the session expiry check, so both judge
			// the same instant.
			long milliseconds= System.currentTimeMillis();

			//mark resume
			DataClientCore.onResume(milliseconds);
			//resume session
			onResumeSession(milliseconds);
		}catch(Exception e){
			Utils.sendErrorLog(e);
		}
	}
	
	public static void onPause(){
		try{
			Utils.Log(Log.INFO,"---------------onPause----------------");			
			long milliseconds=System.currentTimeMillis();
			
			//打上Pause标记
			DataClientCore.onPause(milliseconds);
		}catch(Exception e){
			Utils.sendErrorLog(e);
		}
	}
	
	public static void onDestroy(){
		Utils.Log(Log.INFO,"---------------onDestroy----------------");
		// Unlike the other lifecycle hooks, this call has no try block, so an exception from
		// DataClientCore.onDestroy reaches the caller.
		DataClientCore.onDestroy();
	}
	
	
	
	/**
	 * Builds a base event from the type alone, with no payload, and hands it to the two-argument
	 * overload.
	 */
	public static void addEvent(String log_type){
		
		Map<String, Object> log=buildBaseEvent(log_type,null);
		addEvent(log_type,log);
	}
	
	public static void addEvent(String log_type,Map<String, Object> log){
		// A log that already carries a "base" key is queued unchanged. Any other log, null
		// included, is first passed through buildBaseEvent.
		synchronized(DataClientCore.class){
			try{
				//如果log已经附加了base layer了
				if(log != null && log.containsKey("base")){
					//放入生产队列
					producerQueue.add(log);
				}else{
					//生产新日志
					Map<String, Object> new_log = buildBaseEvent(log_type,log);
					//放入生产队列
					producerQueue.add(new_log);
				}

			}catch(Exception e){
				Utils.sendErrorLog(e);
			}
		}
	}
	
    public static void startEvent(String log_type,Map<String, Object> log){
		
    	synchronized(DataClientCore.class) {
			try{
				//发布队列
				publishQueue();

				// The queue is published before the new duration event is built. The put below
				// replaces any entry already cached under log_type, so each type keeps at most one
				// open timer.
				Map<String, Object> cache_log = buildDurationEvent(log_type, log);
				cacheQueue.put(log_type, cache_log);
			}catch(Exception e){
				Utils.sendErrorLog(e);
			}
    	}
	}
    	
	
	/**
	 * Expects log to be a cached entry that has an "event" map; a null log throws inside the try
	 * and is reported. When isUpdateDuration is true, time since START_TIME is added to the stored
	 * duration. For example, duration 5000, START_TIME 10000 and now 12000 make both duration and
	 * value 7000.
	 */
	public static void endEvent(String log_type,Map<String, Object> log,Boolean isUpdateDuration){
		synchronized(DataClientCore.class){
			try{
				//生产end_time
				long milliseconds=System.currentTimeMillis();
				//提取eventLayer
				Map<String, Object> eventLayer=(Map<String, Object>) log.get("event");
				if(isUpdateDuration){
					//更新时长
					long duration= (long)eventLayer.get("duration") +
							(milliseconds-(long)eventLayer.get("START_TIME"));
					eventLayer.put("duration", duration);
					eventLayer.put("value", duration);
					//end_time
					eventLayer.put("end_time", milliseconds);
				}
				
				
				//清除缓存标记
				
				
				eventLayer.remove("START_TIME");
				// The timer markers are stripped before the log is queued. The cache entry is
				// dropped last, so the next startEvent for this type opens a new record.
				eventLayer.remove("END_TIME");
				eventLayer.remove("IS_RUNNING");
				
				//放入生产队列
				producerQueue.add(log);
				//移除缓存
				cacheQueue.remove(log_type);

			}catch(Exception e){
				Utils.sendErrorLog(e);
			}
		}
		
	}
	
	
	//--------------------------------------------------------
	//									log_type :session
	//--------------------------------------------------------
	
	
	
	private static void onResumeSession(Long milliseconds){
		// A cached session still inside the expiry window is continued, and nothing is queued. An
		// expired one is sent with its stored duration and a new session is started. With no
		// cached session, a new one starts at once.
		synchronized(DataClientCore.class){
			//如果不是第一条Session,看看是该次Session的连续
			Map<String, Object> session_log=(Map<String, Object>) cacheQueue.get("session");
			if(session_log != null){
				if(!isSessionExpire(session_log,milliseconds)){
					//如果session没有过去,则跳出onResume
					return;
				}
				//如果过期,把过期Session传送出去
				endEvent("session", session_log, false);
			}
			//创建新session
			startEvent("session", null);
		}
	}

   
	
	
	private static boolean isSessionExpire(Map session,Long milliseconds){
		
		// The session expires only when more than 30000 ms have passed since its END_TIME. With
		// END_TIME 100000, a resume at 130000 gives 30000 and continues the session, while 130001
		// expires it.
		Long end_time= (Long) Utils.getDeepObject(session,"event.END_TIME");

		if((milliseconds-end_time)>30000L){
			
			return true;
		}else{
			return false;
		}
	}
	
	//--------------------log_type :login-----------------------
	public static void login(String accountId){
		try{
			// The account id is set before the login event is built. A logout timer is then
			// opened, so logout can close the logged-in period with its length.
			globalProperties.updateAccountId(accountId);
			//发布队列
			addEvent("login");
			//注意设置登出队列
			startEvent("logout",null);
		}catch(Exception e){
			Utils.sendErrorLog(e);
		}
	}
	
	public static void logout(boolean isUpdateDuration){
		synchronized(DataClientCore.class){
			try{
				// The account id is cleared even when no logout timer is cached; the timer is
				// ended only if login opened one.
				globalProperties.removeAccountId();
				Map<String, Object> log= (Map<String, Object>) cacheQueue.get("logout");
				if(log != null){
					endEvent("logout", log,isUpdateDuration);
				}
			}catch(Exception e){
				Utils.sendErrorLog(e);
			}
		}
	}
	
	
	//-------------------game_record------------------------
	public static void gameStart(String clientLogStr){
		synchronized(DataClientCore.class){
			try{
				// A cached game_record with the same room_id as the new JSON is treated as
				// re-entry, and its timer restarts in place. A different room closes the old
				// record without adding time. A new record is then started from the client fields,
				// with result "disconnect".
				Map<String, Object> clientLogMap=(Map<String, Object>) Utils.JSONDecode(clientLogStr);
				Map<String, Object> log= (Map<String, Object>) cacheQueue.get("game_record");
				if(log != null){
					//通过cache,确定是否是同一场
					Object room_id=Utils.getDeepObject(log,"event.room_id");
					
					if(room_id.equals(clientLogMap.get("room_id"))){
						//是同一场游戏,重新进入
						Map<String , Object> event=(Map<String, Object>) log.get("event");
						event.put("START_TIME", System.currentTimeMillis());
						event.put("IS_RUNNING", true);
						return;
					}else{
						//不是同一场游戏,结束游戏,并重新创建新对局
						endEvent("game_record",log,false);
					}
				}
				Map<String, Object> new_log=new HashMap<String, Object>();
				new_log.putAll(clientLogMap);
				new_log.put("result", "disconnect");
				startEvent("game_record",new_log);
			}catch(Exception e){
				Utils.sendErrorLog(e);
			}
		}
	}
	
	public static void gameFinish(String clientLogStr){
		synchronized(DataClientCore.class){
			try{
				Map<String, Object> clientLogMap = (Map<String, Object>)Utils.JSONDecode(clientLogStr);
				Map<String, Object> log = (Map<String, Object>)cacheQueue.get("game_record");
				// Expects a game_record opened by gameStart. The finish JSON is merged into the
				// event layer, overwriting same-named fields, and the record is closed with its
				// elapsed time added.
				Map<String, Object> event = (Map<String, Object>)log.get("event");
				//执行填充动作
				event.putAll(clientLogMap);
				//结束动作
				endEvent("game_record", log, true);
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
	
	//--------------Casino System---------------
	
	//Casino Log Cache的属性
	private static String lastCasinoType = null;
	/**
	 * casinoType, casinoCacheKey, casinoLog and casinoLogEventLayer describe the casino log picked
	 * by the latest switchCasinoCacheLog or buildCasinoCache. lastCasinoType holds the type from
	 * the previous casinoEnter, so a change of casino can be detected.
	 */
	private static String casinoType = null;
	private static String casinoCacheKey = null;
	private static Map<String , Object> casinoLog = null;
	private static Map<String , Object> casinoLogEventLayer = null;
	
	//切换CasinoLog
	private static void switchCasinoCacheLog(Map<String, Object> clientLog){
		synchronized(DataClientCore.class){
			// The client "type" maps to a cache key through Utils.casinoCacheMap. When nothing is
			// cached under that key, casinoLog and casinoLogEventLayer become null, and callers
			// that use them fail inside their own try blocks.
			casinoType = (String) clientLog.get("type");
			//获取cache key
			casinoCacheKey = Utils.casinoCacheMap.get(casinoType);
			//获取casinoLog
			casinoLog = (Map<String, Object>) cacheQueue.get(casinoCacheKey);
			//切割Event层级
			if (casinoLog != null){
				casinoLogEventLayer = (Map<String, Object>) casinoLog.get("event");
			}else
				casinoLogEventLayer = null;	
		}
	}
	
	//->Casino
	public static void casinoEnter(String clientLog){
		synchronized(DataClientCore.class){
			try{
				//Enter
				Map<String, Object> clientLogMap = (Map<String, Object>)Utils.JSONDecode(clientLog);
				switchCasinoCacheLog(clientLogMap);
				
				//flush上次的cache
				if (lastCasinoType != null && !casinoType.equals(lastCasinoType)){
					flushCasinoCache(Utils.casinoCacheMap.get(lastCasinoType));
				}
				//Enter
				if(casinoLog == null)
					buildCasinoCache(clientLogMap);
				else{
					//计时器开始
					casinoLogEventLayer.put("START_TIME", System.currentTimeMillis());
					casinoLogEventLayer.put("IS_RUNNING", true);
				}
				//更新lastType;
				lastCasinoType = casinoType;
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
	
	private static void buildCasinoCache(Map<String, Object> clientLogMap){
		synchronized(DataClientCore.class){
			try {
				// This mutates the caller's map. "type" is moved into "secondary_type", and the
				// entry is built as a game_record duration event under the casino cache key, and
				// becomes the casino log that the next calls (a leave among them) update.
				clientLogMap.put("primary_type", "casino");
				clientLogMap.put("secondary_type", casinoType);
				clientLogMap.put("result", "disconnect");
				clientLogMap.remove("type");
				casinoLog = buildDurationEvent("game_record", clientLogMap);
				casinoLogEventLayer = (Map<String, Object>) casinoLog.get("event");
				cacheQueue.put(casinoCacheKey, casinoLog);
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
	
	//->Reconnect
	public static void casinoReconnect(String clientLog){
		synchronized(DataClientCore.class){
			try{
				//Reconnect
				Map<String, Object> clientLogMap = (Map<String, Object>)Utils.JSONDecode(clientLog);
				switchCasinoCacheLog(clientLogMap);
				
				//设置bet_gold, start_time
				long bet_gold = ((Number)clientLogMap.get("bet_gold")).longValue();
				long start_time = ((Number)clientLogMap.get("ctime")).longValue();
				//仅在第一次的情况下
				if(casinoLogEventLayer.get("bet_gold") == null){
					casinoLogEventLayer.put("bet_gold", bet_gold);
					casinoLogEventLayer.put("start_time", start_time);
					//切换Start_time
					Map<String, Object> baseLayer = (Map<String, Object>)casinoLog.get("base");
					baseLayer.put("timestamp", start_time);
				}
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
	
	//->Bet
	public static void casinoBet(String clientLog){
		synchronized(DataClientCore.class){
			try{
				//Bet
				Map<String, Object> clientLogMap = (Map<String, Object>)Utils.JSONDecode(clientLog);
				switchCasinoCacheLog(clientLogMap);
				
				//更新bet_gold
				long bet_gold = ((Number)clientLogMap.get("bet_gold")).longValue();
				// Bets accumulate: a stored bet_gold of 100 plus a new bet of 40 leaves 140. With
				// nothing stored, the sum starts from 0.
				long original_bet_gold = casinoLogEventLayer.containsKey("bet_gold") ?
						((Number)casinoLogEventLayer.get("bet_gold")).longValue() : 0;
				casinoLogEventLayer.put("bet_gold", original_bet_gold + bet_gold);
				
				//记录free_ticket
				if (clientLogMap.containsKey("free_ticket")){
					casinoLogEventLayer.put("free_ticket", clientLogMap.get("free_ticket"));
				}
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
	
	//->Patch
	public static void casinoPatch(String clientLog){
		synchronized(DataClientCore.class){
			try{
				//Patch
				Map<String, Object> clientLogMap = (Map<String, Object>)Utils.JSONDecode(clientLog);
				switchCasinoCacheLog(clientLogMap);
				
				//设置Patch
				long get_gold = ((Number)clientLogMap.get("get_gold")).longValue();
				// patch_gold is the payout minus the accumulated bet, and its sign sets the
				// result. With bet_gold 100, get_gold 150 gives 50 and "win", 100 gives "draw",
				// and 80 gives "lose". A bet_gold must already be stored by casinoBet or
				// casinoReconnect.
				long bet_gold = ((Number)casinoLogEventLayer.get("bet_gold")).longValue();
				long patch_gold = get_gold - bet_gold;
				casinoLogEventLayer.put("patch_gold", patch_gold);
				
				//Update Result
				if (patch_gold > 0)
					casinoLogEventLayer.put("result", "win");
				else if (patch_gold == 0)
					casinoLogEventLayer.put("result", "draw");
				else
					casinoLogEventLayer.put("result", "lose");
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
	
	//->Balance change(Finish)
	public static void casinoFinish(String clientLog){
		synchronized(DataClientCore.class){
			try{
				//Finish
				Map<String, Object> clientLogMap = (Map<String, Object>)Utils.JSONDecode(clientLog);
				switchCasinoCacheLog(clientLogMap);
				
				//设置结束筹码
				long gold = ((Number)clientLogMap.get("gold")).longValue();
				casinoLogEventLayer.put("gold", gold);
						

				// The type, ending gold, level and trigger are copied out before buildCasinoCache
				// replaces the shared log. The next record is then opened under the same key with
				// this gold as original_gold, so consecutive rounds chain their balances.
				Map<String, Object> newClientLogMap = new HashMap<String , Object>();
				newClientLogMap.put("type", casinoType);
				newClientLogMap.put("original_gold",gold);
				newClientLogMap.put("level",casinoLogEventLayer.get("level"));
				newClientLogMap.put("trigger",casinoLogEventLayer.get("trigger"));
						
				//End Log
				endEvent(casinoCacheKey, casinoLog, true);

				//重建cache
				buildCasinoCache(newClientLogMap);
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
	
	//->Leave
	public static void casinoLeave(){
		synchronized(DataClientCore.class){
			try{
				//Leave
				long end_time=System.currentTimeMillis();
				
				//更新时长
				long duration= ((Number)casinoLogEventLayer.get("duration")).longValue() + end_time
						- ((Number)casinoLogEventLayer.get("START_TIME")).longValue();
				casinoLogEventLayer.put("duration", duration);
				casinoLogEventLayer.put("value", duration);
				//end_time
				casinoLogEventLayer.put("end_time", end_time);
				
				//为生命周期处理加上end Time标注
				casinoLogEventLayer.put("END_TIME", end_time);
				//停止计时器
				casinoLogEventLayer.put("IS_RUNNING", false);
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
	
	//Flush 全部Casino系统
	public static void flushCasinoCacheAll(){
		synchronized(DataClientCore.class){
			try{
				// Only cache keys that appear as values in Utils.casinoCacheMap are flushed;
				// session, scene and other timed entries stay in place.
				for (Map.Entry<String, Object> entry : cacheQueue.entrySet()){
					String cacheKey = entry.getKey();
					if (Utils.casinoCacheMap.containsValue(cacheKey)){
						flushCasinoCache(cacheKey);
					}
				}
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}			
	}
	
	//Flush 单个Casino系统
	public static void flushCasinoCache(String casino){
		synchronized(DataClientCore.class){
			try{
				Map<String, Object> casinoCacheLog = (Map<String, Object>)cacheQueue.get(casino);
				if ( casinoCacheLog != null){
					// The log is ended, without adding time, only when the path from
					// Utils.casinoFlushMap resolves to a value in it. The "slot" entry is removed
					// from the cache whether or not it was ended.
					String checkKey = Utils.casinoFlushMap.get(casino);
					if (Utils.getDeepObject(casinoCacheLog, checkKey) != null){
						//Update duration && Remove Cache
						endEvent(casino, casinoCacheLog, false);
					}
					
					//slot特别处理
					if (casino.equals("slot"))
						cacheQueue.remove(casino);
				}
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
	
	//---------------------------------------------------------------------
	public static void sceneStart(String scene_name){
		// Any open scene is ended first, so at most one scene timer is cached at a time. With none
		// open, sceneEnd does nothing.
		synchronized(DataClientCore.class){
			try{
				//结束上一个Scene
				sceneEnd();
				Map<String, Object> log = new HashMap<String, Object>();
				log.put("scene_name", scene_name);
				startEvent("scene", log);
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
	
	public static void sceneEnd(){
		synchronized(DataClientCore.class){
			try{
				Map<String, Object> log = (Map<String, Object>)cacheQueue.get("scene");
				if (log != null){
					// The open scene is queued with its elapsed time added, and its cache entry is
					// removed.
					endEvent("scene", log, true);
				}
			} catch (Exception e) {
				Utils.sendErrorLog(e);
			}
		}
	}
}

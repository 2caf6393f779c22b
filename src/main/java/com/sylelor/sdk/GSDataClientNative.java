/*
 * Forwards calls from the host game to GSDataClient, with one static wrapper for each login, game,
 * casino, scene and purchase action. Every wrapper that calls GSDataClient catches and discards
 * any exception, so a failed record never reaches the caller. The casino and purchase wrappers log
 * their raw payload first.
 */
package com.sylelor.sdk;

import android.util.Log;

import com.sylelor.sdk.misc.Utils;

import java.util.Map;

public class GSDataClientNative {
	private static void setLoginAccount(String account_id){
		try{
			GSDataClient.login(account_id);
		}catch(Exception e){
		}
	}
	
	private static void setLogout(){
		try{
			// Passes true, so the logout timer opened at login closes with its elapsed time added,
			// unlike the false used during onCreate.
			GSDataClient.logout(true);
		}catch(Exception e){
		}
	}
	
	private static void setRoomID(String roomInfo){
		try{
			GSDataClient.gameStart(roomInfo);
		}catch(Exception e){
		}
	}
	
	private static void setGameFinish(String finishInfo){
		try{
			GSDataClient.gameFinish(finishInfo);
		}catch(Exception e){
		}
	}
	//-----------------Casino System-----------------
	private static void setCasinoEnter(String casinoInfo){
		try{
			Utils.Log(Log.INFO, "setCasinoScene : " + casinoInfo);
			GSDataClient.casinoEnter(casinoInfo);
		}catch(Exception e){
		}
	}
	
	private static void setCasinoReconnect(String casinoInfo){
		try{
			Utils.Log(Log.INFO, "setCasinoReconnect : " + casinoInfo);
			GSDataClient.casinoReconnect(casinoInfo);
		}catch(Exception e){
		}	
	}
	
	private static void setCasinoBet(String casinoInfo){
		try{
			Utils.Log(Log.INFO, "setCasinoBet : " + casinoInfo);
			GSDataClient.casinoBet(casinoInfo);
		}catch(Exception e){
		}
	}
	
	private static void setCasinoPatch(String casinoInfo){
		try{
			Utils.Log(Log.INFO, "setCasinoPatch : " + casinoInfo);
			GSDataClient.casinoPatch(casinoInfo);
		}catch(Exception e){
		}
	}
	
	private static void setCasinoFinish(String casinoInfo){
		try{
			Utils.Log(Log.INFO, "setCasinoFinish : " + casinoInfo);
			GSDataClient.casinoFinish(casinoInfo);
		}catch(Exception e){
		}
	}
	
	private static void setCasinoLeave(){
		try{
			Utils.Log(Log.INFO, "setCasinoLeave");
			GSDataClient.casinoLeave();
		}catch(Exception e){
		}
	}
	
	//遊戲裡面玩了Casino退出到大廳，我們要Flush CasinoCache
	private static void setCasinoToLobby(){
		try{
			Utils.Log(Log.INFO, "setCasinoToLobby");
			GSDataClient.flushCasinoCacheAll();
		}catch(Exception e){
		}		
	}
	//-----------------Scene System-----------------
	private static void setSceneStartName(String scene_name){
		try{
			GSDataClient.sceneStart(scene_name);
		}catch(Exception e){
		}
	}
	
	private static void setSceneEnd(){
		try{
			GSDataClient.sceneEnd();
		}catch(Exception e){
		}
	}
	
	public static void setLostConnection(){
	
	}
	
	public static void setPurchase(String purchaseInfo){
		try{
			Utils.Log(Log.INFO, "setPurchase : " + purchaseInfo);
			// The purchase JSON is decoded and queued as a one-shot event. A decode that does not
			// yield a map fails the cast, and the exception is discarded.
			GSDataClient.addEvent("purchase", (Map<String , Object>) Utils.JSONDecode(purchaseInfo));
		}catch(Exception e){
		}
	}
	//------------------------------------------------------------------------
	public static void setPurchaseFlag(int flag){
		// Flag 0 queues purchase_cancel and flag 1 queues purchase, both with no payload; any
		// other value records nothing.
		switch(flag){
		case 0:
			try{
				GSDataClient.addEvent("purchase_cancel");
			}catch(Exception e){
			}
			break;
		case 1:
			try{
				GSDataClient.addEvent("purchase");
			}catch(Exception e){
			}
			break; 
		}
	}
	
}

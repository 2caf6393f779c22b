/*
 * Passes incoming SMS text to one observer. Once the receiver is registered with INTENT_FILTER,
 * onReceive turns each message in the broadcast into a {"body": ...} object and hands the array's
 * JSON text to onSMSReceived.
 */
package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands received SMS to its observer as a JSON array of objects with "body".
 */
public class ZenteFenSMSReceiver extends BroadcastReceiver {
	public static final IntentFilter INTENT_FILTER = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);

	public interface ZenteFenSMSReceiverObserver {
		void onSMSReceived(String body);
	}

	private ZenteFenSMSReceiverObserver mObserver;

	public void setSMSReceiverObserver(ZenteFenSMSReceiverObserver observer) {
		mObserver = observer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With no observer set, the broadcast is ignored and nothing is parsed.
		if (mObserver == null) {
			return;
		}
		JSONArray received = new JSONArray();
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		try {
			// A message split into parts arrives as several SmsMessage entries, so each part
			// becomes its own object.
			for (int i = 0; messages != null && i < messages.length; i++) {
				if (messages[i] != null) {
					received.put(new JSONObject().put("body", messages[i].getMessageBody()));
				}
			}
		} catch (JSONException e) {
		}
		// Runs even when building the array failed part way, passing whatever objects were added;
		// a broadcast with no messages gives "[]".
		mObserver.onSMSReceived(received.toString());
	}
}

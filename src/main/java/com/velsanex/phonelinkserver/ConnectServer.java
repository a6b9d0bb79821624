/*
 * Runs one request to a remote server on its own thread and mostly reports the JSON reply to the
 * rest of the app as a broadcast Intent. A caller creates an instance, sets connect_type and the
 * values that request needs through the setters, then calls start. run dispatches on connect_type
 * to one of five private methods. Each posts form parameters through JsonUtils.post_info and reads
 * the integer "success" and the "message" string. Four of them copy reply fields into an Intent
 * whose action is one of the msg_ strings, while box_auth_success only logs. A Thread can start
 * only once, so each request needs a new instance.
 */
package com.velsanex.phonelinkserver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectServer extends Thread{
	private Context father_context;
    private DebugLogcat debug_logcat = null;
    /**
     * Values of the server's "success" field as this class reads them. request_auth and
     * request_box_auth also use EXCEPTION (4) locally when the request or parsing throws.
     */
    public static final int AUTH_RESULT_TYPE_NEW_AUTH = 0;
	public static final int AUTH_RESULT_TYPE_REAUTH_OK = 1;
	public static final int AUTH_RESULT_TYPE_NO_LICENSE = 2;
	public static final int AUTH_RESULT_TYPE_NO_REMAIN = 3;
	public static final int AUTH_RESULT_TYPE_EXCEPTION = 4;
	public static final int AUTH_RESULT_TYPE_REAUTH_DISABLE = 5;
	/**
	 * Starts at 0, which matches no CONNECT_TYPE value, so run only logs unless set_connect_type
	 * is called before start.
	 */
	private int connect_type = 0;
	public static final int CONNECT_TYPE_GET_INFO = 1;
	public static final int CONNECT_TYPE_REQUEST_AUTH = 2;
	public static final int CONNECT_TYPE_AUTH_SUCCESS = 3;
	public static final int CONNECT_TYPE_REQUEST_BOX_AUTH = 4;
	public static final int CONNECT_TYPE_BOX_AUTH_SUCCESS = 5;
	/**
	 * Request inputs, written by the setters on the caller's thread and read in run. Thread.start
	 * makes values set before it visible to the new thread; changes made after start are not
	 * guaranteed to be seen.
	 */
	private String phone_mime;
	private String license_serial;
	private String auth_uid;
	
    
    JsonUtils jsonUtils = new JsonUtils();
    /**
     * Broadcast actions. Receivers must register for these exact strings to get results.
     */
    private String msg_auth_info =  "com.velsanex.phonelinkserver.msg_auth_info";
	private String msg_return_auth_info =  "com.velsanex.phonelinkserver.msg_return_auth_info";
	private String msg_auth_feedback =  "com.velsanex.phonelinkserver.msg_auth_feedback";
	private String msg_return_box_auth_info =  "com.velsanex.phonelinkserver.msg_return_box_auth_info";
    
    // JSON Node names
    private static final String TAG_NAME = "name";
	/**
	 * Keys read from the server's JSON. getInt or getString throws JSONException when a key is
	 * missing, which lands in each method's catch.
	 */
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_REMAIN = "remain";
	private static final String TAG_USED = "used";
	private static final String TAG_ANDROID_REMAIN = "android_remain";
	private static final String TAG_ANDROID_USED = "android_used";
	private static final String TAG_LINUX_REMAIN = "linux_remain";
	private static final String TAG_LINUX_USED = "linux_used";
	private static final String TAG_LICENSE_SERIAL = "license_serial";
	private static final String TAG_PHONE_MIME = "phone_mime";
	private static final String TAG_AUTH_UID = "auth_uid";
	private static final String TAG_SUCCESS = "success";
    
    
	public ConnectServer(Context context) {
		log("ConnectServer: ConnectServer");
		father_context = context;
	}
	
	@Override
	public void run() {
		log(" ConnectServer run() start ");
		
		// Example: after set_connect_type(CONNECT_TYPE_REQUEST_AUTH), which is 2, run calls
		// request_auth, and that sends phone_mime and auth_uid.
		if (connect_type == CONNECT_TYPE_GET_INFO) {
			get_phone_info();
		} else if (connect_type == CONNECT_TYPE_REQUEST_AUTH) {
			request_auth();
		} else if (connect_type == CONNECT_TYPE_AUTH_SUCCESS) {
			auth_success();
		} else if (connect_type == CONNECT_TYPE_REQUEST_BOX_AUTH) {
			request_box_auth();
		} else if (connect_type == CONNECT_TYPE_BOX_AUTH_SUCCESS) {
			box_auth_success();
		}
		log(" ConnectServer exit ");
	}

	private void get_phone_info() {
		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone_mime", phone_mime));

			JSONObject json = jsonUtils.post_info("android_connect/get_client_info.php", params);
			int success = json.getInt(TAG_SUCCESS);
			String str_message = json.getString(TAG_MESSAGE);
			log(" get_phone_info success =" + success + " ,message =" + str_message);
			Intent intent = new Intent(msg_auth_info); 
			// The result goes under the key "success" here, whereas request_auth and
			// request_box_auth use "result". Receivers must read the key that matches the action.
			intent.putExtra(TAG_SUCCESS, success); 
			// Only result 0 carries the count fields; for any other value the Intent holds just
			// "success". A missing count key throws before sendBroadcast, so no Intent is sent at
			// all.
			if (success == AUTH_RESULT_TYPE_NEW_AUTH) {
				intent.putExtra("company_name", json.getString(TAG_NAME));
				intent.putExtra("remain_auth", json.getInt(TAG_REMAIN));
				intent.putExtra("used_auth", json.getInt(TAG_USED));
				intent.putExtra("android_remain", json.getInt(TAG_ANDROID_REMAIN));
				intent.putExtra("android_used", json.getInt(TAG_ANDROID_USED));
				intent.putExtra("linux_remain", json.getInt(TAG_LINUX_REMAIN));
				intent.putExtra("linux_used", json.getInt(TAG_LINUX_USED));
				log(" get_phone_info wince_remain =" + json.getInt(TAG_REMAIN) +
						" ,android_remain =" + json.getInt(TAG_ANDROID_REMAIN)
						 + ", linux_remain =" + json.getInt(TAG_LINUX_REMAIN) );
			}
			father_context.sendBroadcast(intent);
			
		} catch (JSONException e) {
			log(" get_phone_info JSONException ");
			e.printStackTrace();
		} catch (Exception e) {
			log(" get_phone_info Exception ");
			e.printStackTrace();
		}
	}

	
	public void log(String s) {
		if (debug_logcat == null) {
			debug_logcat = new DebugLogcat();
		}
		debug_logcat.log(s);
	}
	/**
	 * Must be called before start, since run reads connect_type once to choose the request.
	 */
	public void set_connect_type(int type) {
		connect_type = type;
	}
	public void set_phone_mime(String phone_str) {
		phone_mime = phone_str;
	}

	private void request_auth() {
		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone_mime", phone_mime));
			params.add(new BasicNameValuePair("auth_uid", auth_uid));

			JSONObject json = jsonUtils.post_info("android_connect/request_auth.php", params);
			int success = json.getInt(TAG_SUCCESS);
			String str_message = json.getString(TAG_MESSAGE);
			log(" request_auth success =" + success + " ,message =" + str_message);
			Intent intent = new Intent(msg_return_auth_info); 
			// Example: success 0 adds remain_auth, success 1 adds license_serial, and 2, 3 or 5
			// send only "result".
			intent.putExtra("result", success); 
			if (success == AUTH_RESULT_TYPE_NEW_AUTH) {
				intent.putExtra("remain_auth", json.getInt(TAG_REMAIN));
			} else if (success == AUTH_RESULT_TYPE_REAUTH_OK) {
				intent.putExtra("license_serial", json.getString(TAG_LICENSE_SERIAL));
			}
			father_context.sendBroadcast(intent);
			
		
		
		} catch (JSONException e) {
			log(" get_phone_info JSONException :" + e);
			Intent intent = new Intent(msg_return_auth_info); 
			intent.putExtra("result", AUTH_RESULT_TYPE_EXCEPTION); 
			father_context.sendBroadcast(intent);
			e.printStackTrace();
		} catch (Exception e) {
			log(" get_phone_info Exception ");
			Intent intent = new Intent(msg_return_auth_info); 
			intent.putExtra("result", AUTH_RESULT_TYPE_EXCEPTION); 
			father_context.sendBroadcast(intent);
			e.printStackTrace();
		}
	}
	
	public void set_auth_uid(String str) {
		auth_uid = str;
	}
		
		
	/**
	 * Reports a completed authorization with the stored license_serial and broadcasts the updated
	 * counts on msg_auth_feedback. It needs set_phone_mime, set_auth_uid and set_license_serial
	 * before start.
	 */
	private void auth_success() {
		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone_mime", phone_mime));
			params.add(new BasicNameValuePair("auth_uid", auth_uid));
			params.add(new BasicNameValuePair("license_serial", license_serial));

			JSONObject json = jsonUtils.post_info("android_connect/auth_success.php", params);
			int success = json.getInt(TAG_SUCCESS);
			String str_message = json.getString(TAG_MESSAGE);
			log(" auth_success success =" + success + " ,message =" + str_message);
			Intent intent = new Intent(msg_auth_feedback); 
			intent.putExtra("success", success); 
			// Compares against 0 directly, the same value as AUTH_RESULT_TYPE_NEW_AUTH.
			if (success == 0) {
				intent.putExtra("remain_auth", json.getInt(TAG_REMAIN));
				intent.putExtra("used_auth", json.getInt(TAG_USED));
				intent.putExtra("android_remain", json.getInt(TAG_ANDROID_REMAIN));
				intent.putExtra("android_used", json.getInt(TAG_ANDROID_USED));
				intent.putExtra("linux_remain", json.getInt(TAG_LINUX_REMAIN));
				intent.putExtra("linux_used", json.getInt(TAG_LINUX_USED));
				log(" auth_success wince_remain =" + json.getInt(TAG_REMAIN) +
						" ,android_remain =" + json.getInt(TAG_ANDROID_REMAIN)
						 + ", linux_remain =" + json.getInt(TAG_LINUX_REMAIN) );
			}
			father_context.sendBroadcast(intent);
			
		
		} catch (JSONException e) {
			log(" auth_success JSONException ");
			
			e.printStackTrace();
		} catch (Exception e) {
			log(" auth_success Exception ");
			e.printStackTrace();
		}
	}
	
	public void set_license_serial(String str) {
		license_serial = str;
	}
	
	/**
	 * Box variant of request_auth: it sends only auth_uid, without phone_mime. It answers on
	 * msg_return_box_auth_info with the same result and extra layout, including result 4 on any
	 * exception.
	 */
	private void request_box_auth() {
		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("auth_uid", auth_uid));

			JSONObject json = jsonUtils.post_info("android_connect/request_box_auth.php", params);
			int success = json.getInt(TAG_SUCCESS);
			String str_message = json.getString(TAG_MESSAGE);
			log(" request_auth success =" + success + " ,message =" + str_message);
			Intent intent = new Intent(msg_return_box_auth_info); 
			intent.putExtra("result", success); 
			if (success == AUTH_RESULT_TYPE_NEW_AUTH) {
				intent.putExtra("remain_auth", json.getInt(TAG_REMAIN));
			} else if (success == AUTH_RESULT_TYPE_REAUTH_OK) {
				intent.putExtra("license_serial", json.getString(TAG_LICENSE_SERIAL));
			}
			father_context.sendBroadcast(intent);
			
		
		
		} catch (JSONException e) {
			log(" get_phone_info JSONException ");
			Intent intent = new Intent(msg_return_box_auth_info); 
			intent.putExtra("result", AUTH_RESULT_TYPE_EXCEPTION); 
			father_context.sendBroadcast(intent);
			e.printStackTrace();
		} catch (Exception e) {
			log(" get_phone_info Exception ");
			Intent intent = new Intent(msg_return_box_auth_info); 
			intent.putExtra("result", AUTH_RESULT_TYPE_EXCEPTION); 
			father_context.sendBroadcast(intent);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends auth_uid and license_serial and only logs the reply; no Intent is broadcast, whatever
	 * the result.
	 */
	private void box_auth_success() {
		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("auth_uid", auth_uid));
			params.add(new BasicNameValuePair("license_serial", license_serial));

			JSONObject json = jsonUtils.post_info("android_connect/box_auth_success.php", params);
			int success = json.getInt(TAG_SUCCESS);
			String str_message = json.getString(TAG_MESSAGE);
			log(" auth_success success =" + success + " ,message =" + str_message);			
		
		} catch (JSONException e) {
			log(" auth_success JSONException ");
			e.printStackTrace();
		} catch (Exception e) {
			log(" auth_success Exception ");
			e.printStackTrace();
		}
	}
}

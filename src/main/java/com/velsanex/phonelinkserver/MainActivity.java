/*
 * Main screen of the phone-side server app. onCreate reads the Config flags and saved preferences,
 * compares installed and stored versions, wires the buttons, registers a receiver for this
 * package's broadcasts and works out three screen zones for a hidden tap sequence; onResume starts
 * the ServerManager service. The receiver drives the screen: it shows or hides the reinstall
 * notice, launches the driver app and closes on connection, and fills in authorization counts.
 * Auth mode is kept both in the "auth_mode" preference and in is_auth_mode, and while it is on, a
 * ConnectServer request is sent with this device's id.
 */
package com.velsanex.phonelinkserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends Activity  {
	
    /**
     * Menu item ids shared by onCreateOptionsMenu, which adds them, and onOptionsItemSelected,
     * which dispatches on them.
     */
    private static final int MENU_SETTING = 0;
    private static final int MENU_VERSION = 1;
    private static final int MENU_UPDATE = 2;
    private static final int MENU_QUIT = 3;
    private static final int MENU_PHONES = 4;
    
    private DebugLogcat debug_logcat = null;
    private SharedPreferences preferences;
	private Resources res;
	/**
	 * Action names built from the package name in onCreate; the receiver compares incoming actions
	 * against them, so they must be set before registration.
	 */
	private String msg_reinstall = null; 
	private String msg_connected = null; 
	/**
	 * Thresholds for the hidden tap sequence, set from the screen size in onCreate; touch_counter
	 * counts correct taps so far, from 0 up to 12.
	 */
	private int touch_point1_x = 0; 
	private int touch_point1_y = 0; 
	private int touch_point2_x = 0; 
	private int touch_point2_y = 0; 
	private int touch_point3_x = 0; 
	private int touch_point3_y = 0; 
	private int touch_counter = 0; 
	/**
	 * 1 once auth mode is on, otherwise 0; mirrors the "auth_mode" preference.
	 */
	int is_auth_mode = 0;
	/**
	 * Company name from the last auth-info broadcast, reused by auth-feedback broadcasts, which
	 * carry none; holds the string "null" until one arrives.
	 */
	private String m_company_name_str = "null";
	private String phone_mime_str;
	/**
	 * Fixed action names, unlike the two derived from the package name in onCreate.
	 */
	private String msg_auth_info = "com.velsanex.phonelinkserver.msg_auth_info";
	private String msg_auth_feedback = "com.velsanex.phonelinkserver.msg_auth_feedback";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Config is initialised first because the rest of onCreate reads its flags.
		Config.init_config();
		log("MainActivity:onCreate");
		super.onCreate(savedInstanceState);
		res = getResources();
        setContentView(R.layout.activity_main);
        
		if( Config.AUTO_OUT_AT_ONCE )
		{
			// When the activity closes as soon as it resumes, the orientation is locked so a
			// rotation does not recreate it first.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
        // Preferences must be loaded before the two version checks below, which both read them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        check_local_app_ver();
        checkVersion();

        ImageButton setting_button = ((ImageButton)findViewById(R.id.Button_setting));
        // The setting button's position comes from Config, applied by adding a rule to its
        // existing layout params; INVISIBLE still keeps its space in the layout.
        RelativeLayout.LayoutParams plist = (RelativeLayout.LayoutParams) setting_button.getLayoutParams();
        if( Config.SETTING_BOTTOM_RIGHT_TOP )
        {
        	plist.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // Right Top
        }
        else
        {
        	plist.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // Left Bottom
        }
        setting_button.setLayoutParams(plist);
        if(Config.SETTING_BOTTOM_HIDE)
        {
            setting_button.setVisibility(View.INVISIBLE);
        }

		Button manual_button = (Button) findViewById(R.id.Button_manual);
        
        
        findViewById(R.id.Button_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	openOptionsMenu();
            }
        });
        
        findViewById(R.id.Button_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	ManualWeb();
            }
        });
        if( Config.SUPPORT_UPDATE_APP )
        {
        	UmengUpdate();
        }
        
        msg_reinstall = getPackageName() + ".action.msg_reinstall";
        msg_connected = getPackageName() + ".action.msg_connected";
        IntentFilter filter = new IntentFilter(msg_reinstall);
        filter.addAction(msg_connected);
        filter.addAction(msg_auth_info);
        filter.addAction(msg_auth_feedback);
        // Only senders holding this package's BROADCAST permission reach the receiver; it stays
        // registered until onDestroy.
        registerReceiver(receiver, filter, getPackageName() + ".permission.BROADCAST", null);
        
		int srceenW = getWindowManager().getDefaultDisplay().getWidth();
	    int srceenH = getWindowManager().getDefaultDisplay().getHeight();
	    log("MainActivity onCreate srceenW="+srceenW+" ,srceenH="+srceenH);

	    // Zone edges as fractions of the screen, e.g. 1080x1920 gives point1 (270,640), point2
	    // (270,1280), point3 (810,640).
	    touch_point1_x = srceenW/4; 
	    touch_point1_y = srceenH/3; 
	    log("MainActivity onCreate touch_point1_x="+touch_point1_x+" ,touch_point1_y="+touch_point1_y);
	    touch_point2_x = srceenW/4; 
	    touch_point2_y = srceenH - srceenH/3; 
	    log("MainActivity onCreate touch_point2_x="+touch_point2_x+" ,touch_point2_y="+touch_point2_y);
	    touch_point3_x = srceenW-srceenW/4; 
	    touch_point3_y = srceenH/3; 
	    log("MainActivity onCreate touch_point3_x="+touch_point3_x+" ,touch_point3_y="+touch_point3_y);
	    
        // Auth mode survives restarts through this preference, which open_auth_mode writes.
        is_auth_mode = preferences.getInt("auth_mode",0);
	    
        if( Config.DEBUG_OPEN_AUTH_MODE )
	    {
            if( is_auth_mode == 0)
            {
               open_auth_mode();
            }
	    }

        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(Config.DEBUG_CHELIAN_4S_AUTH)
		{
			// Under this debug flag a fixed id replaces the model and device id.
			phone_mime_str = "CHELIAN.123412341234123";
		}
		else
		{
			// The device id is the model name and the telephony device id joined by a dot; it goes
			// into the auth request and the auth text.
			phone_mime_str = Build.MODEL+"."+TelephonyMgr.getDeviceId();
		}
        // phone_mime_str is already set at this point, which check_client_info and show_auth_text
        // both need.
        if( is_auth_mode == 1 )
        {
        	check_client_info();
        	show_auth_text(1,null,0,0,0);
        }
        log("MainActivity:onCreate end");
	}
	@Override
	public void onResume() {
	    super.onResume();
	    log("MainActivity: onResume");

	    MobclickAgent.onResume(this);
		// The server service is started on every resume; if AUTO_OUT_AT_ONCE is set the activity
		// then closes at once, so its only job is to start the service.
		Intent serverservice = new Intent(this,ServerManager.class);
        startService(serverservice);
        if( Config.AUTO_OUT_AT_ONCE )
        {
        	log("MainActivity: onResume AUTO_OUT_AT_ONCE");
        	this.finish();
        }
		log("MainActivity: onResume end");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SETTING, 0, R.string.action_settings);
		menu.add(Menu.NONE, MENU_VERSION, 0, R.string.version);
		if (Config.SUPPORT_UPDATE_APP )
		{
			menu.add(Menu.NONE, MENU_UPDATE, 0, R.string.update);
		}
		if( Config.SHOW_SUPPORTED_MOBILES )
		{
			menu.add(Menu.NONE, MENU_PHONES, 0, R.string.phones);
		}
		return true;
	}
	// Tapping the three screen corners in sequence unlocks the auth mode
	public  boolean onTouchEvent(MotionEvent event)
	{
		// Only touch-down events count. Three taps in the upper-left zone take the counter to 3,
		// four in the lower-left take it to 7 and five in the upper-right take it to 12; any tap
		// outside the zone expected next resets it to 0, even one in an earlier zone.
		if( event.getAction()==MotionEvent.ACTION_DOWN )
		{
			if( is_auth_mode == 1 )
			{
				return super.onTouchEvent(event);
			}
			if( touch_counter < 3 )
			{
			    if( (event.getX() < touch_point1_x) && (event.getY() < touch_point1_y) )
				{
			    	touch_counter++;
				}
			    else
			    {
			    	touch_counter = 0;
			    }
			}
			else if( touch_counter < 7 )
			{
			    if( (event.getX() < touch_point2_x) && (event.getY() > touch_point2_y) )
				{
			    	touch_counter++;
			    }
			    else
			    {
			    	touch_counter = 0;
			    }
			}
			else if( touch_counter < 12 )
			{
			    if( (event.getX() > touch_point3_x) && (event.getY() < touch_point3_y) )
				{
			    	touch_counter++;
					// The twelfth correct tap turns auth mode on, sends the client-info request
					// and shows the device id.
					if( touch_counter == 12 )
					{
						open_auth_mode();
						check_client_info();
						show_auth_text(1,null,0,0,0);
					}
			    }
			    else
			    {
			    	touch_counter = 0;
			    }
			}
			else
			{
				touch_counter = 0;
			}
		}
		return super.onTouchEvent(event);
	}
	@Override
	protected void onDestroy() {
		log("MainActivity:onDestroy");
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	/**
	 * The logger is created on first use, so log works even in onCreate before any other setup.
	 */
	public void log(String message) {
		if(debug_logcat == null )
		{
			debug_logcat = new DebugLogcat();
		}
		debug_logcat.log(message);
	}
	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails.
	 */
	public String packageVersion() {
		String version = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log("onOptionsItemSelected: " + e.getMessage());
		}
		return version;
	}
	/**
	 * Opens the preferences screen.
	 */
	public void onMenuSelect() {
		log("MainActivity: onMenuSelect");
		Intent i = new Intent(this, preferences.class);
		startActivity(i);
		log("MainActivity: onMenuSelect end");
	}
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == MENU_SETTING) {
			onMenuSelect();
		} else if (item.getItemId() == MENU_QUIT) {
			System.exit(1);
			
		} 
		else if(  item.getItemId() == MENU_VERSION ) {
			// The version dialog shows the platform and app version and the stored client version,
			// or "Unknow" when none was stored.
			String client_version = preferences.getString("client_version", "Unknow");
				new AlertDialog.Builder(this)
				.setTitle(R.string.version)
				.setMessage(Html.fromHtml(res.getString(R.string.app_version)+": "+Config.SUPPORT_PLATFORM+"."+packageVersion()+"<br>"
						+"<br>"
						+res.getString(R.string.client_version)+": "+client_version
						))
				.setPositiveButton(R.string.close, null)
				.show();
				
		}
		
		else if(item.getItemId() == MENU_UPDATE) {
			UmengUpdateAgent.forceUpdate(this);
		}
		
		else if(item.getItemId() == MENU_PHONES) {
			// Shows a fixed HTML list of phone models and their OS versions.
			new AlertDialog.Builder(this)
			.setTitle(R.string.supported_mobiles)
			.setMessage(Html.fromHtml("三星 GT-I9500 (Android 4.2.2)<br>"
					+"三星 GT-I8552 (Android 4.1.2)<br>"
					+"三星 GT-I9128I (Android 4.2.2)<br>"
					+"三星 GT-I9158 (Android 4.2.2)<br>"
					+"三星 GT-I9158P (Android 4.3)<br>"
					+"三星 GT-I9200 (Android 4.2.2)<br>"
					+"三星 GT-I9300 (Android 4.0.4)<br>"
					+"三星 GT-I9508V (Android 4.3)<br>"
					+"三星 GT-I9082 (Android 4.1.2)<br>"
					+"三星 GT-I8262D (Android 4.1.2)<br>"
					+"三星 GT-I8558 (Android 4.2.2)<br>"
					+"三星 GT-I8268 (Android 4.1.2)<br>"
					+"三星 GT-N7108 (Android 4.1.2)<br>"
					+"三星 GT-N7108D (Android 4.2.2)<br>"
					+"三星 GT-S7562 (Android 4.0.4)<br>"
					+"三星 GT-S7568 (Android 4.0.4)<br>"
					+"三星 GT-S7572 (Android 4.1.2)<br>"
					+"三星 GT-S7898 (Android 4.1.2)<br>"
					+"三星 SM-N9005 (Android 4.3)<br>"
					+"三星 SM-G3502C (Android 4.3)<br>"
					+"三星 SM-G3508J (Android 4.3)<br>"
					+"三星 SM-G900F (Android 4.4.2)<br>"
					+"三星 SM-G9008V (Android 4.4.2)<br>"
					+"三星 SM-G7106 (Android 4.3)<br>"
					+"三星 SM-G7108V (Android 4.3)<br>"
					+"三星 SCH-I739 (Android 4.1.2)<br>"
					+"三星 SCH-I869 (Android 4.1.2)<br>"
					+"三星 SCH-I939I (Android 4.3)<br>"
					+"三星 SM-G9200 (Android 5.0.2)<br>"
					+"小米 MI 1S (Android 4.0.4)<br>"
					+"小米 MI 2 (Android 4.1.1)<br>"
					+"小米 MI 2A (Android 4.1.1)<br>"
					+"小米 MI 2S (Android 4.1.1)<br>"
					+"小米 MI 3 (Android 4.2.1)<br>"
					+"小米 MI 4W (Android 4.4.4)<br>"
					+"小米 HM 1 (Android 4.2.1)<br>"
					+"小米 HM 1SW (Android 4.3)<br>"
					+"小米 HM NOTE 1TD (Android 4.2.2)<br>"
					+"小米 HM NOTE 1L TETD (Android 4.4.2)<br>"
					+"华为 HUAWEI P6-T00 (Android 4.2.2)<br>"
					+"华为 HUAWEI C8813 (Android 4.1.1)<br>"
					+"华为 HUAWEI C8813Q (Android 4.1.2)<br>"
					+"华为 HUAWEI C8815 (Android 4.1.2)<br>"
					+"华为 HUAWEI G520-5000 (Android 4.1.2)<br>"
					+"华为 HUAWEI G610-T00 (Android 4.2.1)<br>"
					+"华为 HUAWEI Y511-T00 (Android 4.2.2)<br>"
					+"华为 HUAWEI G750-T01 (Android 4.2.2)<br>"
					+"华为 HUAWEI G750-T00 (Android 4.2.2)<br>"
					+"华为 HUAWEI T8951 (Android 4.0.4)<br>"
					+"华为 H30-T00 (Android 4.2.2)<br>"
					+"华为 H30-C00 (Android 4.3)<br>"
					+"华为 HONOR H30-L01 (Android 4.4.2)<br>"
					+"华为 G606-T00 (Android 4.0.4)<br>"
					+"华为 X1 7.0 (Android 4.4.2)<br>"
					+"华为 Che1-CL20 (Android 4.4.4)<br>"
					+"中兴 ZTE U807 (Android 4.0.4)<br>"
					+"中兴 NX507J (Android 4.4.2)<br>"
					+"中兴 ZTE U9180 (Android 4.3)<br>"
					+"酷派 Coolpad 8122 (Android 4.2.2)<br>"
					+"酷派 Coolpad7295 (Android 4.1.2)<br>"
					+"酷派 Coolpad 8297 (Android 4.2.2)<br>"
					+"酷派 Coolpad8295M (Android 4.2.2)<br>"
					+"联想 Lenovo A820t (Android 4.1.2)<br>"
					+"联想 Lenovo A850 (Android 4.2.2)<br>"
					+"联想 Lenovo A630t (Android 4.0.4)<br>"
					+"联想 Lenovo A808t (Android 4.4.2)<br>"
					+"联想 Lenovo A390t (Android 4.0.3)<br>"
					+"联想 Lenovo A368t (Android 4.4.2)<br>"
					+"联想 MX2 (Flyme 2.3)<br>"
					+"OPPO R821T (Android 4.2.2)<br>"
					+"OPPO R819T (Android 4.2.1)<br>"
					+"OPPO R831T (Android 4.2.2)<br>"
					+"OPPO X909T (Android 4.2.2)<br>"
					+"SONY C6902 (Android 4.4.4)<br>"
					+"SONY L50t (Android 4.4.2)<br>"
					+"LG Nexus 4 (Android 4.4.2)<br>"
					+"vivo Y22L (Android 4.3)<br>"
					+"TCL Y910T (Android 4.2.2)"
					))
			.setPositiveButton(R.string.close, null)
			.show();
		}

		// Every item counts as handled.
		return true;
	}
	/**
	 * Keeps last_server_ver at least the installed versionCode, then offers an update when the
	 * stored server version is newer. Example: local 5, last 3, server 7 raises last to 5, then,
	 * since 5 < 7, stores 7 and shows the dialog; on the next launch 7 is not less than 7, so no
	 * dialog.
	 */
	public void checkVersion() {

		int server_ver = preferences.getInt("server_app_ver",0);
		int last_server_ver = preferences.getInt("last_server_ver",0);
		int local_ver = package_version_code();
		
		log("MainActivity:checkVersion server_ver="+server_ver+",last_server_ver="+last_server_ver+",local_ver="+local_ver);
		
		if( local_ver > last_server_ver )
		{
			last_server_ver = local_ver;
	    	SharedPreferences.Editor editor = preferences.edit();
	    	editor.putInt("last_server_ver", last_server_ver);
			editor.commit();
		}
		
		// The newer server version is stored before the dialog opens, so cancelling it does not
		// bring the dialog back for that version.
		if( last_server_ver < server_ver )
		{
			SharedPreferences.Editor editor = preferences.edit();
	    	editor.putInt("last_server_ver", server_ver);
			editor.commit();
			log("MainActivity: checkVersion last_server_ver < server_ver");
			update_app();
		}
	}
	/**
	 * Versions are compared as strings, character by character: stored "1.20" against installed
	 * "1.10" gives a positive result and shows the reinstall notice. An empty installed version
	 * also compares lower than any stored one.
	 */
	public void check_local_app_ver()
	{
		String local_app_ver = preferences.getString("local_app_version","1.00");
		String cur_app_ver = packageVersion();
		int result = local_app_ver.compareTo(cur_app_ver);
		log("check_local_app_ver local_app_version = "+local_app_ver+" cur_app_ver ="+cur_app_ver+" result ="+result);
		if( result > 0 )
		{
			log("MainActivity: check_local_app_ver show reinstall app");
			TextView reinstall_textView= ((TextView) findViewById(R.id.reinstall_app));
			reinstall_textView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Returns the installed versionCode, or 0 if the package lookup fails.
	 */
	public int package_version_code()
	{
		int version = 0;
		try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            log("onOptionsItemSelected: " + e.getMessage());
        }
		return version;
	}
	private void UmengUpdate()
	{
		// Sets the update agent to check over any network and to fetch full packages instead of
		// deltas, then starts a check.
		UmengUpdateAgent.setUpdateCheckConfig(false);
        UmengUpdateAgent.setUpdateOnlyWifi(false); 
        UmengUpdateAgent.setDeltaUpdate(false);
        UmengUpdateAgent.update(this);
	}
	private void update_app() {
		log("MainActivity: update_app");
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_update)
				.setMessage(res.getString(R.string.discover_version))
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
					    // The download name comes from the "server_app_name" preference and is
					    // passed to UpdateService with a fixed app name.
					    String file_name = preferences.getString("server_app_name", "NULL");
					    if( file_name != "NULL" )
					    {
							Intent updateIntent = new Intent(MainActivity.this, UpdateService.class);  
								updateIntent.putExtra("app_name", "PhoneLinkServer_update");
								updateIntent.putExtra("file_name", file_name);
							startService(updateIntent);
					    }
					}
				})
		.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener(){
			    @Override
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
		alert.create().show();
	}
	/**
	 * Starts a ConnectServer with connection type 1 and this device's id; phone_mime_str must be
	 * set first.
	 */
	void check_client_info() {
		ConnectServer connect_server_thread = new ConnectServer(this);
        connect_server_thread.set_connect_type(1);
        connect_server_thread.set_phone_mime(phone_mime_str);
		connect_server_thread.start();
	}
	void open_auth_mode()
	{
		log("MainActivity open_auth_mode open auth mode");
    	// The preference is written before the field, so a restart also comes back in auth mode.
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt("auth_mode", 1);
		editor.commit();
		is_auth_mode = 1;
	}
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For the reinstall action, the notice is shown only when display_str is "show"; a
			// missing or other value hides it.
			if (msg_reinstall.equals(intent.getAction())) {

				TextView reinstall_textView= ((TextView) findViewById(R.id.reinstall_app));

				String msg = intent.getStringExtra("display_str");
				if("show".equals(msg))
				{
					log("MainActivity BroadcastReceiver msg_reinstall show");
					reinstall_textView.setVisibility(View.VISIBLE);
				}
				else
				{
					log("MainActivity BroadcastReceiver msg_reinstall hide");
					reinstall_textView.setVisibility(View.INVISIBLE);
				}
				
			}
			else if (msg_connected.equals(intent.getAction())) {
				log("MainActivity BroadcastReceiver msg_connected");

			    // The connect action is acted on only when the stored auth mode is not 1; in auth
			    // mode the screen stays open to show the counts.
			    if( preferences.getInt("auth_mode",0) != 1)
			    {
					if( !Config.START_UP_OTHER_APP )
					{
						// When both flags call for it, the driver app starts only if the
						// broadcast's start_flag is "true"; otherwise it starts on every
						// connection. The activity closes either way.
						if (Config.RECONNECT_NOT_START_DRIVER && !Config.ONLY_SHOW_PERMIT_APP) {
							String start_flag = intent.getStringExtra("start_flag");
							if ("true".equals(start_flag)) {
								startAPP("com.velsanex.driver");
								log("MainActivity BroadcastReceiver msg_connected start flag true");
							}
						} else {
							startAPP("com.velsanex.driver");
						}
					}
					finish();
			    }
			}
			else if (msg_auth_info.equals(intent.getAction())) {
				log("MainActivity BroadcastReceiver msg_auth_info");
				// A missing "success" extra defaults to 1, which is treated as failure; only 0
				// updates the auth text.
				int result = intent.getIntExtra("success",1);
				m_company_name_str = intent.getStringExtra("company_name");
				int remain_auth = intent.getIntExtra("remain_auth",0);
				int android_remain = intent.getIntExtra("android_remain",0);
				int linux_remain = intent.getIntExtra("linux_remain",0);
				
				if( result == 0 )
	    		{
	    			show_auth_text(0,m_company_name_str,remain_auth,android_remain,linux_remain);
	    		}
				
			}
			else if (msg_auth_feedback.equals(intent.getAction())) {
				log("MainActivity BroadcastReceiver msg_auth_feedback");
				int result = intent.getIntExtra("success",1);
				int remain_auth = intent.getIntExtra("remain_auth",0);
				int android_remain = intent.getIntExtra("android_remain",0);
				int linux_remain = intent.getIntExtra("linux_remain",0);
				
				if( result == 0 )
	    		{
	    			show_auth_text(0,m_company_name_str,remain_auth,android_remain,linux_remain);
	    		}
			}
			
		}
	};
	/**
	 * With result 0 it shows the customer name and the remaining Wince, Android and Linux
	 * authorizations, adding the device id unless the debug auth flag is set; any other result
	 * shows just a label and the device id.
	 */
	void show_auth_text(int result, String name, int remain,int android_remain,int linux_remain)
	{
		TextView auth_textView = ((TextView) findViewById(R.id.auth_text));
		if( result == 0 )
		{
			if(Config.DEBUG_CHELIAN_4S_AUTH)
			{
				auth_textView.setText(Html.fromHtml("<br> <br>客户: " + name + "<br>Wince授权:"+remain+"<br>Android授权:"+android_remain+"<br>Linux授权:"+linux_remain));
			}
			else
			{
				auth_textView.setText(Html.fromHtml("手机ID: " + phone_mime_str + "<br>客户: " + name + "<br>Wince授权:"+remain+"<br>Android授权:"+android_remain+"<br>Linux授权:"+linux_remain));
			}
		}
		else
		{
			auth_textView.setText(Html.fromHtml("\ufffd\u05bb\ufffdID: "+phone_mime_str));
		}
		auth_textView.setVisibility(View.VISIBLE);
	}
	/**
	 * The package lookup checks that the app is installed and returns quietly if it is not; any
	 * exception from the launch is logged, not thrown.
	 */
	public void startAPP(String appPackageName) {
		PackageInfo packageinfo = null;
		try {
			packageinfo = getPackageManager().getPackageInfo(appPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			log("startAPP() Exception:"+e.getMessage());
		}
		if (packageinfo == null)
			return;

		try {
	        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
			startActivity(intent);
		} catch (Exception e) {
			log("startAPP not install phonelink driver ");
		}
	}
	/**
	 * Opens the manual page in whatever app handles VIEW for web links.
	 */
	void ManualWeb()
	{
		Intent intent= new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse("http://vendor.example/manual");
		intent.setData(content_url);
		startActivity(intent);
	}
}

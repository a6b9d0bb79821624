package com.velsanex.phonelinkserver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is started, and can also be bound. onCreate does all of the setup. onStartCommand
 * only enables the accessory and may open the usage-access settings screen. onDestroy tears
 * everything down and ends the whole process.
 */
public class ServerManager extends Service {
    /**
     * Created lazily by log() on its first call, so every method and thread logs through the same
     * instance.
     */
    private DebugLogcat debug_logcat = null;
    
    /**
     * Starts true, so SendScreenThread parks in wait() on its first pass. RECEIVE_RET_SCREEN_START
     * clears it and notifies the thread. SCREEN_STOP and READ_EXCEPTION set it again, and the
     * thread parks on its next loop pass.
     */
    private boolean m_screen_pause = true;
    private Display mDisplay; 
    /**
     * Shared by both check_rotation methods and by the READY and connected handlers. A new value
     * is passed to SetRotation only after it has stayed different for several polls in a row.
     */
    private int last_rotation = 0;
    
    private boolean m_jni_init = false;    // for jni debug init flag
    
    /**
     * Parsed from the "displaymode" preference string. check_setting may reset it when mode 2 is
     * requested on a device without graphic support.
     */
    private int m_display_method; // 0 == 3D, 1== surface trans, 2==fb trans
    private boolean m_landscape; 
    private boolean m_power_save;    // low the light at landscape
    
    /**
     * Default shared preferences, assigned in onCreate before check_initial_info and
     * get_preferences_value, which both read and write through it.
     */
    SharedPreferences preferences;
    /**
     * Each per-device flag from here down starts at 0 (or false). check_initial_info or one of the
     * get_* probes in onCreate raises it when Build.MODEL matches a table entry exactly.
     * set_JNI_flags or the READY handler then forwards most of them to native code.
     */
    private int m_get_display_wait = 0; // if need wait 30ms, set 1
    private int m_agent_auto_out = 0;   // enter driver or other app at once, set 1
    private int m_use_graphic = 0;      // enable graphic compress mode
    private int m_use_surface_graphic = 0;      // enable surface graphic compress mode
    private int m_FB_update_offset = 0; // for graphic in some phone, the sdk_17 update is not in first line, need offset
    private int m_pipe_in_sd = 0;       // 0 pipe in data/data, 1 pipe in android/data/
    private int m_use_socket = 0;       // 0 do not use socket transfer
    private int m_monkey_touch = 0;     // 1 use monkey touch to send touch
    private int m_use_usb_driver = 0;   // 0 use adb tcpip, 1 use usb adb driver
    private int m_send_system_key = 0;  // 1 send system key code to driver
    private int m_flinger_Hwin_size = 0;  // 1 not use Hwin, use win instead
    private int m_flinger_flash = 0;  // 1 get screen buffer, and flash to Android device
    private int m_wait_two_sighup = 0;  // quit not use otherthread system exit
    /**
     * When true on the accessory path, onCreate schedules check_close_app, which ends the process
     * 30 seconds later if no link has been made by then.
     */
    private boolean m_disconnect_close_app = false;
    /**
     * Parsed from Build.VERSION.SDK in check_initial_info. Code that runs before that call sees 0,
     * which is why get_is_use_socket and get_is_use_usb_driver parse the SDK string themselves.
     */
    private int m_sdk_num = 0;
    
    /**
     * Queried by start_nav. The first column of the first row names the navigation package to
     * launch, or holds "system" to fire a geo intent instead.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.hhy.dalink.main.util/phonelink_save_map");
    /**
     * Stays null when Config.DEBUG_NO_BT is set. The READY, connected, disconnected and
     * read-exception branches check for null before calling it.
     */
    private BTManager bt_manager = null;
    List<String> homePackageNames;
    
    private static final byte AGENT_GENERNAL_COMMAND = (byte)0;    
    private static final byte AGENT_PACK_DATA_END = (byte)-2; // 0xFE
    private static final byte AGENT_PACK_DATA_HEAD = (byte)-3; // 0xFD
    
    
    /**
     * The 'what' code handed to USBAccessoryManager at construction. handler's outer switch
     * handles only this code and ignores every other.
     */
    private static final int USBAccessoryWhat = 0;
    
    private static final int DEFAULT_IPC_RECV_PORT = 13135;
    private static final int DEFAULT_IPC_SEND_PORT = 13136;

    /**
     * Values stored in m_save_permit_app_show_flag. PERMIT_APP_NULL is the reset state, so after
     * disconnect_uninit the next SHOW or HIDE always passes the change check in
     * control_show_permit_app.
     */
    private static final int PERMIT_APP_NULL = 0;
    private static final int PERMIT_APP_SHOW = 1;
    private static final int PERMIT_APP_HIDE = 2;
    
    /**
     * Result codes of the native UnpackData, dispatched in unpack_data_process. Codes that have no
     * branch there, such as RECEIVE_RET_DEFAULT, cause no action.
     */
    private static final int RECEIVE_RET_DEFAULT = 0;
    private static final int RECEIVE_RET_SEND_DATA = 1;
    private static final int RECEIVE_RET_VERIFY_INFO = 2;
    private static final int RECEIVE_RET_PW_STATE = 3;
    private static final int RECEIVE_RET_SEND_MMAP = 4;
    private static final int RECEIVE_RET_SCREEN_START = 5;
    private static final int RECEIVE_RET_SCREEN_STOP = 6;
    private static final int RECEIVE_RET_CHG_LANDSCAPE = 7;
    private static final int RECEIVE_RET_REQUEST_TIME = 8;
    private static final int RECEIVE_RET_BT_ADDRESS = 9;
    private static final int RECEIVE_RET_CONNECT_OK = 10;
    private static final int RECEIVE_RET_START_DRIVER = 11;
    private static final int RECEIVE_RET_DATA_TO_PHONE = 12;
    private static final int RECEIVE_RET_EXTERNAL_FUN1 = 13; // start up other app, instead of driver
    private static final int RECEIVE_RET_HOME_KEY = 14;   
    private static final int RECEIVE_RET_REQUEST_AUTH = 15; 
    private static final int RECEIVE_RET_START_NAV = 16; 
       
    /**
     * Selectors passed to GetStringData to fetch one string field that native code has collected
     * from the vehicle.
     */
    private static final int F_GET_STR_UID = 0;
    private static final int F_GET_STR_UPW = 1; 
    private static final int F_GET_STR_UCP = 2;
    private static final int F_GET_STR_MID = 3 ; 
    private static final int F_GET_STR_APP_VER = 4 ; 
    private static final int F_GET_STR_SOFT_VER = 5 ; 
    private static final int F_GET_STR_CLIENT = 6 ; 
    private static final int F_GET_STR_PLATFORM = 7 ; 
    private static final int F_GET_STR_ACC_PRO = 8 ; 
    private static final int F_GET_STR_USB_PRO = 9 ; 
    private static final int F_GET_STR_SYS = 10 ;
    private static final int F_GET_STR_NEW_CP = 11 ;
    private static final int F_GET_STR_BT_ADDRESS = 12 ;
    private static final int F_GET_STR_START_PACKAGE = 13 ;
    private static final int F_GET_STR_REQUEST_AUTH = 14 ; 
    
    /**
     * Type argument to SetPhoneInfo: the model string is sent in box builds from
     * check_initial_info, and the 32-character serial from get_product_serial.
     */
    private static final int PHONE_INFO_MODEL = 0;
    private static final int PHONE_INFO_SERIAL = 1;
           
    /**
     * 'what' codes for check_info_handler, posted by CheckInfoThread, control_show_permit_app and
     * the temporary-landscape timer.
     */
    private static final int MESSAGE_CONNECTED = 0;
    private static final int MESSAGE_DISCONNECT = 1;
    private static final int MESSAGE_CHG_LANDCAPE = 2;
    private static final int MESSAGE_DISABLE_LANDCAPE = 3;
    private static final int MESSAGE_ENABLE_LANDCAPE = 4;
    
    /**
     * Returned from onBind. getService gives in-process clients the service object itself, so they
     * can call its public methods directly.
     */
    private final IBinder mBinder = new MyBinder();
    
    /**
     * Window parameters for a zero-size overlay whose screenOrientation forces landscape while the
     * view is attached. It reads m_landscape and m_power_save once, at construction. Callers must
     * therefore update those fields before change_orientation builds a new instance.
     */
    public class CustomLayout extends LayoutParams{
        public CustomLayout(){
            // The type given here is replaced right after the super call, so the window is
            // actually added as TYPE_TOAST, not as a system overlay.
            super(0, 0, TYPE_SYSTEM_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_FULLSCREEN, 
                    PixelFormat.RGBX_8888);
            gravity = Gravity.TOP;
            type = LayoutParams.TYPE_TOAST;
            log("  CustomLayout change  screenOrientation");
            if(m_landscape)
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

            // 10/255f is about 0.039 of full brightness, and applies while the overlay is attached
            // in power-save mode.
            if(m_power_save)
                screenBrightness = 10/255f;
        }
    }
    
    /**
     * An empty View created in onCreate and attached or detached through mWindow. viewAdded
     * records whether it is attached, so remove_orientation never calls removeView on a detached
     * view.
     */
    private View orientation_view = null;
    private WindowManager mWindow = null;
    private boolean viewAdded = false;
    
    // =============== Controlled by the client ====================
    private USBAccessoryManager accessoryManager = null;
    /**
     * Created only on the accessory path (m_use_usb_driver == 0) and null otherwise. Its monitor
     * also serializes GetSendInfo and accessoryManager.write across threads, which is why several
     * callers check it for null before locking it.
     */
    private SendScreenThread m_SendScreenThread = null;
    
    /**
     * The send thread sets this to SEND_DATA_PAUSE while it holds its own monitor, just before
     * wait(). unpack_data_process reads it under the same monitor to decide whether a notify is
     * needed.
     */
    private int send_data_state = SEND_DATA_IDLE;
    private int CPU_core_num = 1;
    /**
     * Target length of one send cycle in milliseconds. onCreate sets it to 100 for one core, 50
     * for two and 40 for more, and SendScreenThread waits out whatever part of it the send did not
     * use.
     */
    private int send_wait_time = 50;
    private static final int SEND_DATA_IDLE = 0; 
    private static final int SEND_DATA_PAUSE = 1; 
    
    private Resources res;
    private Handler m_message_handler;
    
    /**
     * Static, so the wake lock reference survives across service instances within one process.
     * set_screen_always_on(false) releases it only when it is held.
     */
    private static PowerManager.WakeLock wakeLock=null;
    
    /**
     * Read by get_driver_add_app_list to build m_driver_permit_apps, which then replaces
     * show_app_list in is_permit_app_running.
     */
    public static final Uri DRIVER_ADD_APPS_URI = Uri.parse("content://com.hhy.dalink.main.util/permit_addapp_list");
    
    /**
     * The setup order matters. The transport probes come before init_JNI_fb, preferences come
     * before check_initial_info, the action strings come before registerReceiver, and the flags
     * are pushed to native only after all probes have run.
     */
    @Override
    public void onCreate() {
        // Runs first, because every later step reads Config fields.
        Config.init_config();
        log("ServerManager:onCreate");
        super.onCreate();

        // These three probes run before init_JNI_fb because init_JNI_fb picks its chmod paths from
        // m_pipe_in_sd. get_is_use_usb_driver also decides m_use_usb_driver, which the rest of
        // onCreate branches on.
        get_pipe_save_type();
        get_is_use_socket();
        get_is_use_usb_driver();
        
        init_JNI_fb();
        
    	res = getResources();
    	
    	// A Handler on the main looper, so that showTextOnScreen can be called from any worker
    	// thread and still create its Toast on a looper thread.
    	m_message_handler = new Handler(Looper.getMainLooper());
    	
    	// Must be set before check_initial_info, which writes displaymode, landscape and init_flag
    	// through preferences.edit().
    	preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
      //check some info for phonelink   
        check_initial_info();

        // Runs after check_initial_info so that it reads the displaymode and landscape values that
        // were just committed.
        get_preferences_value();
        
        // Only the accessory transport needs a USBAccessoryManager. On the driver path it stays
        // null, and enable_accessory and send_info check for that.
        if(m_use_usb_driver == 0)
            accessoryManager = new USBAccessoryManager(handler,USBAccessoryWhat,this);
        
    	  if(!Config.DEBUG_NO_BT)
    	      bt_manager= new BTManager(this);
        
        // The core count feeds native code through SetCoreNum and also picks send_wait_time. For
        // example, 4 cores falls into the else branch and gives 40 ms per frame cycle.
        CPU_core_num = getNumCores();
        SetCoreNum(CPU_core_num);
        if(CPU_core_num == 1){
            send_wait_time = 100;           
        }else if(CPU_core_num == 2){
            send_wait_time = 50;      
        }else{
            send_wait_time = 40;      
        }
        
        log(" ServerManager onCreate() CPU_core_num= " + CPU_core_num );
        
        if(Config.DEBUG_LOG_TO_SD)
            set_write_log_to_SD();
        
        // Debug builds only. su blocks until the root shell exits, so it runs on its own thread to
        // keep onCreate from stalling.
        if(Config.ROOT_DEBUG){
           try {
               new Thread() {         
                   @Override
                   public void run() {
                       log(" execRootCmd run() ");
                       execRootCmd();
                       log(" execRootCmd run() exit ");
                   }
               }.start();                     
           }catch (Exception ex) {
               log("onCreate():" + ex.getMessage());
           }
           log(" start Running as root...end");
       }
        
        // The thread starts before mDisplay is set a few steps below. This is safe because
        // m_screen_pause starts true, so its first pass parks in wait() and reaches check_rotation
        // only after a notify.
        if(m_use_usb_driver == 0){
            m_SendScreenThread = new SendScreenThread();
            // Process.setThreadPriority with one argument changes the calling thread, which here
            // is the one running onCreate. SendScreenThread sets its own priority again at the top
            // of run().
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);       
            m_SendScreenThread.setPriority(Thread.MAX_PRIORITY);
            m_SendScreenThread.start();
        }       
        
        // Read by both check_rotation methods and by the connect handlers, to compare the current
        // display rotation with last_rotation.
        mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mWindow = (WindowManager) getSystemService(WINDOW_SERVICE);
        orientation_view = new View(this);
        
        // The receiver compares incoming actions against these fields, so they must all be
        // assigned before registerReceiver below.
        MsgString = getPackageName() + ".action.set_end";
        agent_start_string = getPackageName() + ".action.agent_start";
        screen_off_string = "android.intent.action.SCREEN_OFF"; 
        screen_on_string = "android.intent.action.SCREEN_ON";
        // Box builds use a different pair of action names and extra keys for vehicle data. Both
        // directions go through the same receiver and get_data_from_vehicle code.
        if(Config.USE_IN_ANDROID_BOX){
            msg_vehicle_to_phone = "xy.android.senddatatoy";
            msg_phone_to_vehicle = "xy.android.senddatatox";
            vehicle_to_phone_data_str = "sendtoy_value";
            phone_to_vehicle_data_str = "sendtox_value";
        }else{
            msg_vehicle_to_phone = "com.velsanex.datacommunication.datatophone";
            msg_phone_to_vehicle = "com.velsanex.datacommunication.datatovehicle";
            vehicle_to_phone_data_str = "senddata";
            phone_to_vehicle_data_str = "senddata";
        }
        msg_trans_control_keys = "com.velsanex.datacommunication.controlkeys";
        msg_trans_control_show = "com.velsanex.datacommunication.controlshow";
        msg_quit_to_wince = "com.velsanex.phonelinkserver.action.msg_quit_to_wince";
        msg_acc_off = "xy.android.acc.off.ensure";
        
        IntentFilter filter = new IntentFilter(MsgString);
        filter.addAction(agent_start_string);
        filter.addAction(screen_off_string);
        filter.addAction(screen_on_string);
        filter.addAction(msg_phone_to_vehicle);
        filter.addAction(msg_trans_control_keys);
        filter.addAction(msg_trans_control_show);
        filter.addAction(msg_quit_to_wince);
        filter.addAction(msg_acc_off);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); 
        filter.addAction(msg_return_auth_info);
        filter.addAction(msg_return_box_auth_info);
        filter.addAction(msg_driver_start);
        filter.addAction(msg_driver_stop);
        // Delivery is restricted to senders holding the package's BROADCAST permission. The
        // receiver stays registered until onDestroy unregisters it.
        registerReceiver(receiver, filter, getPackageName() + ".permission.BROADCAST", null);
        
        // These actions are only sent, never received, so they can be assigned after registration.
        msg_reinstall = getPackageName() + ".action.msg_reinstall";
        msg_connected = getPackageName() + ".action.msg_connected";
        msg_disconnect = getPackageName() + ".action.msg_disconnect";
        msg_box_reset_usb = "com.velsanex.phonelinkserver.msg_box_reset_usb";
        msg_to_home = "com.velsanex.phonelinkserver.DFSOURCEOFF";
        
        // Runs after every probe, so native code receives the final values of the core count, SDK
        // level and per-model flags.
        set_JNI_flags();
        
        // Needed by check_top_running_app, is_open and is_permit_app_running, which the check
        // thread started next may call.
        m_activity_manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // The driver path polls native flags with CheckInfoThread. The accessory path uses
        // Jni1CheckInfoThread alongside SendScreenThread.
        if(m_use_usb_driver == 1){
            m_CheckInfoThread = new CheckInfoThread();            
            m_CheckInfoThread.start();     
        }else{
              m_Jni1CheckInfoThread = new Jni1CheckInfoThread();            
              m_Jni1CheckInfoThread.start();     
        }
        
        if(Config.USE_IN_ANDROID_BOX)
            box_refresh_connect_state();
        
        if(m_disconnect_close_app && m_use_usb_driver == 0)
            check_close_app();
        
        // Restores the alternate-launch choice that get_external_fun1 saved, so
        // RECEIVE_RET_START_DRIVER and set_send_connectd can launch that package after a restart.
        if(Config.START_UP_OTHER_APP){
            m_is_start_other_app = preferences.getInt("is_start_other_app", 0);             
            m_start_app_package = preferences.getString("start_app_package", "null");     
            log(" ServerManager: onCreate m_is_start_other_app=" + m_is_start_other_app + "m_start_app_package ="+ m_start_app_package);     
        }
        
        // Builds phone_mime_str, which request_auth and send_server_auth_success send with
        // authorization requests.
        get_phone_mime();
        set_connect_flag();
        
        // Fills m_driver_permit_apps from the content provider. If the query yields no cursor, the
        // built-in show_app_list stays in effect.
        if(Config.ONLY_SHOW_PERMIT_APP)
            get_driver_add_app_list();
        
        // Asks the web service for the latest app version. It does this only when a mobile or
        // Wi-Fi network reports CONNECTED.
        check_server_app_version();
        log("ServerManager:onCreate end");
    }

    /**
     * Runs on every start request. The service is not recreated after being killed unless a new
     * start intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("ServerManager:onStartCommand");
        enable_accessory();
        
        open_permission_for_blocking();
        
        log("ServerManager:onStartCommand end");
        return START_NOT_STICKY;
    }
   
    /**
     * Stops the send thread, releases native and UI state, and then ends the process outright.
     */
    @Override
    public void onDestroy() {
        log("ServerManager:onDestroy");
        super.onDestroy();
        if(m_use_usb_driver == 0){
            // cancel clears the loop flag, and notify wakes the thread if it is parked in an
            // untimed wait(). Without the notify, a paused thread would never see the flag.
            synchronized(m_SendScreenThread){
                m_SendScreenThread.cancel();
                m_SendScreenThread.notify();
            }           
            // Only the accessory path has an accessoryManager to disable.
            accessoryManager.disable(this);
        }
        
        disconnect_uninit();
        
        uninit_JNI_fb(); 
        
        // Need to unregister the Intent receiver
        log("ServerManager:onDestroy, before unregisterReceiver");
        unregisterReceiver(receiver);
        log("ServerManager:onDestroy, before System.exit");
        // System.exit ends the whole process, so the check threads, the send thread and any delay
        // threads stop with it.
        System.exit(0);
        log("-ServerManager:onDestroy");
    }

    /**
     * Safe to call from any thread. The shown code only creates the DebugLogcat and forwards the
     * string to it.
     */
    public void log(String s){
        if(debug_logcat == null)
            debug_logcat = new DebugLogcat();
        debug_logcat.log(s);
    }    

    /**
     * Uses the old Notification constructor and setLatestEventInfo. Tapping the notification opens
     * MainActivity. disconnect_uninit undoes this with stopForeground(true).
     */
    public void set_Foreground(){
        Notification notification = new Notification(R.drawable.ic_launcher, "Server Start", 
                System.currentTimeMillis());
        PendingIntent  p_intent = PendingIntent.getActivity(this, 0, new Intent(this, 
                MainActivity.class), 0);
        notification.setLatestEventInfo(this, res.getString(R.string.app_name), 
            "Server Start", p_intent);
        // 6530 is the notification id for this foreground notification.
        startForeground(6530, notification);
    }
    
    /**
     * Forwards the probed fields to native code. The READY branch of handler repeats most of these
     * calls and also sends SetAgentAutoOut and SetUseGraphic.
     */
    public void set_JNI_flags(){
        SetCoreNum(CPU_core_num);
        SetSdkNum(m_sdk_num);
        SetNeedWaitFlag(m_get_display_wait);
        SetUseSurfaceGraphic(m_use_surface_graphic);
        SetUpdateOffset(m_FB_update_offset);
        SetMonkeyTouch(m_monkey_touch);
        SetSendSysKey(m_send_system_key);
        SetFlingerHwinSize(m_flinger_Hwin_size); 
        SetFlingerFlash(m_flinger_flash);
    }
    
    /**
     * A non-zero InitRFB result is logged and followed by UninitRFB. The method then continues to
     * the chmod steps either way.
     */
    public void init_JNI_fb(){
        int init_sate = InitRFB();
        if(init_sate !=0 ){
            log("init_JNI_fb() fail init_sate =" + init_sate);
            UninitRFB();
        }   
        
        // Each exec starts a separate process without waiting for it. One try block covers all of
        // them, so the first exec that throws skips the rest.
        try{
           log("init_JNI_fb() chmod 777 PLbuf, 755 libplagent"); 
           Runtime.getRuntime().exec("chmod 755 /data/data/"+getPackageName()+"/files");
           Runtime.getRuntime().exec("chmod 777 /data/data/"+getPackageName()+"/files/PLbuf");
           Runtime.getRuntime().exec("chmod 777 /data/data/"+getPackageName()+"/files/PLinfobuf");
           Runtime.getRuntime().exec("chmod 755 /data/data/"+getPackageName()+"/files/libplagent"); 
           Runtime.getRuntime().exec("chmod 755 /data/data/"+getPackageName()+"/files/libplagent2"); 
           log("chmod 755 /data/data/"+getPackageName()+"/files/libplagent"); 
           // The PLPAR and PLPAW files live on external storage for models listed in
           // phones_pipe_sd, and in the app's data directory otherwise.
           if(m_pipe_in_sd == 1){
               Runtime.getRuntime().exec("chmod 777 /sdcard/Android/data/"+getPackageName()+"/files/PLPAR"); 
               Runtime.getRuntime().exec("chmod 777 /sdcard/Android/data/"+getPackageName()+"/files/PLPAW");                
           }else{
               Runtime.getRuntime().exec("chmod 777 /data/data/"+getPackageName()+"/files/PLPAR"); 
               Runtime.getRuntime().exec("chmod 777 /data/data/"+getPackageName()+"/files/PLPAW");  
           }
       }catch(Exception e){
           log("chmod 777 PLbuf Exception:" + e.getMessage());
       }
    }
    
    public void uninit_JNI_fb(){
        
        log("uninit_JNI_fb");
        UninitRFB();
       
    }
    
    /**
     * Attaches the orientation view only when Config.USE_LANDSCAPE_SAVE_POWER is set. Callers run
     * remove_orientation first, because adding a view that is already attached makes WindowManager
     * throw.
     */
    public void change_orientation(){
      	
        if(Config.USE_LANDSCAPE_SAVE_POWER){
            mWindow.addView(orientation_view, new CustomLayout());
            viewAdded = true;        
        }                     
    }

    /**
     * Guarded by viewAdded, so calling this twice, or before any add, does nothing.
     */
    public void remove_orientation(){
        if(viewAdded)
        {
            mWindow.removeView(orientation_view);
            viewAdded = false;
        }
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        log("ServerManager:onBind");
        return mBinder;
    }
    
    /**
     * Lets a bound client in the same process get the service instance; getService is
     * package-private.
     */
    public class MyBinder extends Binder{
        ServerManager getService(){
        log("MyBinder:getService");
            return ServerManager.this;
        }
    }
           

    /**
     * Appends a newline and sends the command as ASCII bytes to a shell's stdin. Write errors
     * propagate to the caller.
     */
    static void writeCommand( OutputStream os, String command ) throws Exception
    {
          os.write((command + "\n" ).getBytes("ASCII"));
    }
      
    /**
     * Counts the entries cpu0 to cpu9 under the sysfs CPU directory. For example, cpu0 to cpu3
     * next to cpufreq and cpuidle gives 4, because only "cpu" plus a single digit matches. Any
     * exception, including a null listing, yields 1.
     */
    private int getNumCores() {
    int coreCount = 1;
        try{
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");

            //Filter to allow counting of CPU cores (common to all CPUs)
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a single digit number
                if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                return false;
                }      
            }
            //Get directory listing of files that match the filter
            File[] files = dir.listFiles(new CpuFilter());
    
            //Set Core count to the amount of matches
            coreCount = files.length;

        }catch(Exception e){
            //Since there was an error count the core as one as there will always be at least one core
            coreCount = 1;
        }
    return coreCount;
    }

    /*--------------------------------------------------------
     * 
     * unpack_data_process()
     *    get data from phone, like user namle ,password , phone info, ect. 
     *
     *-------------------------------------------------------   
     * */
    private void unpack_data_process() {

         int receive_ret = UnpackData();
         if(receive_ret == RECEIVE_RET_SEND_DATA){
             send_info();  
         }else if(receive_ret == RECEIVE_RET_VERIFY_INFO){
             // The vehicle has sent its identity. The method sends any queued info packets, stores
             // the versions, and starts a background server check when VerifyInfoState returns 0
             // and a network is up.
             send_info();               
             get_client_version();
             get_local_app_version();
             int info_state = VerifyInfoState();
             if(info_state == 0){            //get_info_ok
                 if(check_network_state()){
                     ConnectServerThread connect_server_thread= new ConnectServerThread();
                     connect_server_thread.set_connect_type(ConnectServerThread.CONNECT_TYPE_CHECK);
                     connect_server_thread.start();  
                 }    
             }  
         }else if(receive_ret == RECEIVE_RET_SCREEN_START){
             // The pause flag is cleared before notify, so a woken send thread finds it false and
             // goes straight to sending.
             log(" accessoryManager receive_ret == RECEIVE_RET_SCREEN_START");
             m_screen_pause = false;    
             // The send thread sets SEND_DATA_PAUSE under this monitor and releases the monitor
             // only inside wait(). So when the state reads PAUSE here, the thread is parked and
             // the notify will reach it.
             synchronized(m_SendScreenThread){
                 if(send_data_state == SEND_DATA_PAUSE){
                     log(" accessoryManager send_data_state == SEND_DATA_PAUSE");
                     m_SendScreenThread.notify();
                 }
             }
         }else if(receive_ret == RECEIVE_RET_SCREEN_STOP){
             // No notify is needed here. The send thread sees the flag at the top of its next loop
             // pass and parks itself.
             m_screen_pause = true;
         }else if(receive_ret == RECEIVE_RET_CHG_LANDSCAPE){
             // With Config.TEMP_CHANGE_LANDSCAPE, landscape is forced for 3 seconds. Otherwise the
             // landscape setting toggles until the next request.
             if(Config.TEMP_CHANGE_LANDSCAPE)
                 temp_change_landscape();
             else
                 change_landscape();
         }else if(receive_ret == RECEIVE_RET_REQUEST_TIME){        
             // Sends the phone's local date and time back to the vehicle.
             get_time();
         }else if(receive_ret == RECEIVE_RET_BT_ADDRESS){    
             // The vehicle's Bluetooth address comes from native code and is paired with a fixed
             // PIN string. bt_manager is not null-checked on this path.
             String str_bt_address = GetStringData(F_GET_STR_BT_ADDRESS);
             log(" accessoryManager RECEIVE_RET_BT_ADDRESS str_bt_address:" + str_bt_address);
             bt_manager.pair(str_bt_address,  "1234");
         }else if(receive_ret == RECEIVE_RET_CONNECT_OK){
             log(" accessoryManager receive_ret == RECEIVE_RET_CONNECT_OK");
             // Broadcasts the connected action after a 1-second delay and may launch the driver or
             // an alternate app.
             set_send_connectd();            
         }else if(receive_ret == RECEIVE_RET_START_DRIVER){
             log(" accessoryManager receive_ret == RECEIVE_RET_START_DRIVER");
             // A package saved by get_external_fun1 replaces the fixed driver package only when
             // Config.START_UP_OTHER_APP is set and the saved choice is 1.
             if(Config.START_UP_OTHER_APP && m_is_start_other_app == 1)
                 startAPP(m_start_app_package);
             else
                 startAPP("com.velsanex.driver");
         }else if(receive_ret == RECEIVE_RET_DATA_TO_PHONE){
             get_data_from_vehicle();
         }else if(receive_ret == RECEIVE_RET_EXTERNAL_FUN1){
             // Reads and saves whether the vehicle wants another app launched in place of the
             // driver.
             get_external_fun1();
         }else if(receive_ret == RECEIVE_RET_HOME_KEY){
             log(" accessoryManager receive_ret == RECEIVE_RET_HOME_KEY");
             send_to_home();
         }else if(receive_ret == RECEIVE_RET_REQUEST_AUTH){ 
             // Kept in m_auth_uid because the later msg_return_auth_info broadcast is answered by
             // building a serial from this same uid.
             m_auth_uid = GetStringData(F_GET_STR_REQUEST_AUTH); 
             request_auth(m_auth_uid);
         }else if(receive_ret == RECEIVE_RET_START_NAV){
             log(" accessoryManager receive_ret == RECEIVE_RET_START_NAV");
             // Launches the navigation app named by the content provider, or the system geo
             // handler.
             start_nav();
         }
     }    

    /**
     * Runs su twice, each time writing the agent binary's path as a shell command line followed by
     * "exit". The second run uses the app's files directory as its working directory, so the
     * relative path in permission_string1 resolves from there.
     */
    protected void execRootCmd()
    {
        String permission_string1 = "data/data/" + getPackageName() + "/files/libplagent\n";
        try
        {
            Process suProcess = Runtime.getRuntime().exec("su"); //以root权限执行应用程序
            OutputStream processOutput = suProcess.getOutputStream();
            DataOutputStream commandWriter = new DataOutputStream(processOutput);
            commandWriter.writeBytes(permission_string1);
            commandWriter.flush();
            commandWriter.writeBytes("exit\n");
            commandWriter.flush();                
            // Blocks until the root shell exits. The exit code is read but not used.
            suProcess.waitFor();
            suProcess.exitValue();  
            String files_dir = this.getFilesDir().getAbsolutePath();
            
            Process sh = Runtime.getRuntime().exec("su", null, new File(files_dir));
            OutputStream os = sh.getOutputStream();
            // permission_string1 already ends in a newline, and writeCommand adds another, so the
            // shell also receives an empty line.
            writeCommand( os,  permission_string1);
            writeCommand( os,  "exit" );
            os.close();
            sh.waitFor();
            log("Running as root...end");
      }
        catch (Exception localException) {
           localException.printStackTrace();
           log("root  (Exception localException)/r/n");
      }
        
    }
    
    /**
     * Posts to m_message_handler so it can be called from worker threads. long_disp picks
     * LENGTH_LONG over LENGTH_SHORT.
     */
    public void showTextOnScreen(final String t,final boolean long_disp) {
        m_message_handler.post(new Runnable() {
            public void run() {
                if(long_disp)
                    Toast.makeText(getApplicationContext(), t, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getApplicationContext(), t, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Passing true creates and acquires a new SCREEN_DIM wake lock. Passing false releases it only
     * if it is held, so a release without a prior acquire does nothing.
     */
    private void set_screen_always_on(boolean flag){
        
        if(flag){
            wakeLock=((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PhoneLink");
            wakeLock.acquire();                
        }else{
            if (wakeLock!=null && wakeLock.isHeld()) {
                wakeLock.release();  
            }       
        }
    }
    
    /**
     * Undoes what READY or MESSAGE_CONNECTED set up: the overlay view, the wake lock and the
     * foreground notification.
     */
    private void disconnect_uninit(){
        log("disconnect_uninit");
        remove_orientation();   
        set_screen_always_on(false);
        stopForeground(true);
        // Returns the show state to PERMIT_APP_NULL so that the first SHOW or HIDE after the next
        // connection is forwarded to the vehicle.
        m_save_permit_app_show_flag = 0;
    }
   
    private void get_preferences_value(){
        
        m_landscape = preferences.getBoolean("landscape", false);
        String disp_mode = preferences.getString("displaymode", "1");
        // displaymode is stored as a string. It defaults to "1", and a non-numeric value makes
        // parseInt throw NumberFormatException.
        m_display_method = Integer.parseInt(disp_mode);
        m_power_save = preferences.getBoolean("power_save", false);
        SetDisplayMethod(m_display_method);
        log("get_preferences_value m_landscape =" + m_landscape + ",m_display_method =" + m_display_method + ",m_power_save =" + m_power_save);
    }
    
    /**
     * Does nothing on the USB driver path, where accessoryManager is null.
     */
    private void enable_accessory(){
        if(accessoryManager != null)
            accessoryManager.enable();  
    }
        
 
   /**
    * Reply action for request_auth. Its "result" extra selects a branch in the receiver.
    */
   private static final String msg_return_auth_info = "com.velsanex.phonelinkserver.msg_return_auth_info";
   private static final String msg_return_box_auth_info = "com.velsanex.phonelinkserver.msg_return_box_auth_info";
   /**
    * Assigned in onCreate from the two action-name sets. The receiver and get_data_from_vehicle
    * must use the pair that matches the build.
    */
   private String msg_vehicle_to_phone = null;
   private String msg_phone_to_vehicle = null;
   private String vehicle_to_phone_data_str = null;
   private String phone_to_vehicle_data_str = null;
   private String msg_trans_control_keys = null;
   private String msg_trans_control_show = null;
   private String msg_quit_to_wince = null;
   private String msg_box_reset_usb = null;
   private String MsgString = null;
   /**
    * Set true by MESSAGE_CONNECTED or by the JNI1 display-info flag. Set false by
    * MESSAGE_DISCONNECT and READ_EXCEPTION. Each change is mirrored into the connect_flag
    * preference by set_connect_flag.
    */
   private boolean m_connected = false;
   private String agent_start_string = null;
   private String screen_off_string = null;
   private String screen_on_string = null;
   private static final String msg_driver_start = "com.velsanex.phonelinkserver.msg_driver_start";
   private static final String msg_driver_stop = "com.velsanex.phonelinkserver.msg_driver_stop";
   
   /**
    * Assigned in onCreate before either check thread starts. It supplies the running-process list
    * for the permitted-app checks.
    */
   private ActivityManager m_activity_manager = null;
   /**
    * Tick counters for check_top_running_app, which is called about every 100 ms. The first
    * throttles how often a check runs, and the other two count consecutive matching results.
    */
   private int m_check_running_app_couter = 0;
   private int m_check_app_show_couter = 0;
   private int m_check_app_hide_couter = 0;
   private String msg_reinstall = null;
   private String msg_connected = null;
   private String msg_disconnect = null; 
   private String msg_to_home = null; 
   private CheckInfoThread m_CheckInfoThread = null;
   private Jni1CheckInfoThread m_Jni1CheckInfoThread = null;
   /**
    * A 32-character serial built by get_product_serial in box builds. It is the uid for box
    * authorization and is compared with the stored license string.
    */
   private String m_box_IMEI = null;
   private String m_auth_uid = null;
   private String msg_acc_off = null;
   private boolean m_server_exit = false;
   /**
    * True while a box has no valid license. CheckInfoThread then shows a warning every 150 ticks
    * and, at tick 3000, sends SERVER_CONTROL_BOX_NO_LICENSE.
    */
   private boolean check_box_license_flag = false;
   /**
    * Set once the server has given a definite box-auth answer. While it is true, the periodic
    * warning stops sending request_box_auth.
    */
   private boolean server_check_box_license_flag = false;
   /**
    * Becomes 1 once a license is accepted, which ends the unlicensed countdown.
    */
   private int m_license_result = 0;
   /**
    * 1 means the vehicle asked for m_start_app_package to be launched in place of the driver.
    * Loaded from preferences in onCreate and updated by get_external_fun1.
    */
   private int m_is_start_other_app = 0;
   private String m_start_app_package = null; 
   private String m_chelian_start_app = "cn.cltx.mobile.dongfeng";
   private String phone_mime_str = null;
   /**
    * Last show state sent by control_show_permit_app, one of the PERMIT_APP_* values. It stops the
    * same request from being sent twice.
    */
   private int m_save_permit_app_show_flag = 0;
   /**
    * Stays null until get_driver_add_app_list reads the provider. While it is null,
    * is_permit_app_running falls back to show_app_list.
    */
   private String[] m_driver_permit_apps = null;
   /**
    * Set when a show request is forwarded to the vehicle. chelian_resend_request_show reads it,
    * and disconnects clear it.
    */
   private boolean m_is_get_request_show = false;
      
     /**
      * Each action is matched against the action strings assigned in onCreate, in order. Most
      * branches do nothing unless m_connected is true.
      */
     private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A settings change signal. check_setting rereads the display method and, when
            // connected, the landscape and power-save preferences.
            if (MsgString.equals(intent.getAction())) {   
                log("ServerManager BroadcastReceiver check_setting");
                check_setting();
            } else if (agent_start_string.equals(intent.getAction())) {   
                log("ServerManager BroadcastReceiver agent_start_string");
            } else if (screen_off_string.equals(intent.getAction())) {
                log("ServerManager BroadcastReceiver screen_off_string");
                if(m_connected)
                    send_screen_offon(0);   
            } else if (screen_on_string.equals(intent.getAction())) {
                 log("ServerManager BroadcastReceiver screen_on_string");
                 if(m_connected)
                     send_screen_offon(1);     
            } else if (msg_phone_to_vehicle.equals(intent.getAction())) {
                log("ServerManager BroadcastReceiver msg_phone_to_vehicle");
                if(m_connected){
                   // A missing extra is ignored. The accessory path calls send_data_to_vehicle,
                   // which also writes the resulting packet. The driver path only hands the bytes
                   // to native code.
                   byte[] value = intent.getByteArrayExtra(phone_to_vehicle_data_str);
                   if(value != null){
                       if(m_use_usb_driver == 0){
                           send_data_to_vehicle(value);  
                       }else{
                           SendDataToVehicle(value, value.length);
                       }   
    
                   }           
                }
               
            }else if (msg_trans_control_keys.equals(intent.getAction())) {
                if(m_connected){
                    // -1 is the default used when the extra is absent, and such intents are
                    // dropped.
                    int key_id = intent.getIntExtra("keyid", -1);
                    log("ServerManager BroadcastReceiver msg_trans_control_keys key_id = " + key_id);
                    if(key_id != -1)
                        SetControlKey(key_id);
                }
            }else if (msg_trans_control_show.equals(intent.getAction())) {
                log("ServerManager BroadcastReceiver msg_trans_control_show ");
                if(m_connected){
                    // A flag of 0 asks the vehicle to hide. Any other value except the -1 default
                    // asks it to show and records that a show request was forwarded.
                    int show_flag = intent.getIntExtra("flag", -1);
                    log("ServerManager BroadcastReceiver msg_trans_control_show show_flag = " + show_flag );
                    if(show_flag != -1){
                        if(m_use_usb_driver == 0){
                            if(show_flag == 0)
                                send_control_show(SERVER_CONTROL_REQUEST_HIDE);
                            else{
                                send_control_show(SERVER_CONTROL_REQUEST_SHOW);
                                m_is_get_request_show = true;
                            }
                        }else{
                            if(show_flag == 0)
                                SendControlShow(SERVER_CONTROL_REQUEST_HIDE);
                            else{
                                SendControlShow(SERVER_CONTROL_REQUEST_SHOW);
                                m_is_get_request_show = true;
                            }
                        }          
                    }              
                }
            }else if (msg_quit_to_wince.equals(intent.getAction())) {
                // Asks the vehicle to leave the phone display, over whichever transport is active.
                if(m_connected){
                    log("ServerManager BroadcastReceiver msg_quit_to_wince ");
                    if(m_use_usb_driver == 0){
                        send_control_show(SERVER_CONTROL_REQUEST_EXIT);
                    }else{
                        SendControlShow(SERVER_CONTROL_REQUEST_EXIT);
                    }
                }                
            }else if (msg_acc_off.equals(intent.getAction())) {
                if(m_connected){
                    log("ServerManager BroadcastReceiver msg_acc_off ");
                    // Forwarded only in box builds.
                    if(Config.USE_IN_ANDROID_BOX)
                        MsgAccOff(1);           
                }
            }else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) { 
                if(m_connected){
                    // The system sends this broadcast with a "reason" extra. Home and recent-apps
                    // reasons hide the permitted-app display, while lock and assist are only
                    // logged.
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY); 
                    log("reason: " + reason); 
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) { 
                       log("homekey"); 
                       if(Config.ONLY_SHOW_PERMIT_APP)
                           control_show_permit_app(PERMIT_APP_HIDE);
                    
                    } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) { 
                       log("long press home key or activity switch"); 
                       if(Config.ONLY_SHOW_PERMIT_APP)
                           control_show_permit_app(PERMIT_APP_HIDE);
                    
                    } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) { 
                       log("lock"); 
                    
                    } else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) { 
                       log("assist"); 
                    }  
                }  
            }else if (msg_return_auth_info.equals(intent.getAction())) {
                log("ServerManager BroadcastReceiver msg_return_auth_info ");
                // A missing result defaults to 5, which lands in the branch for a machine code
                // that is already taken. Each branch shows a toast.
                int auth_result = intent.getIntExtra("result", 5);
                // For a new authorization, a serial is created and reported only while remain_auth
                // is positive. With none remaining, the vehicle gets no result packet.
                if(auth_result == 0){
                  int remain_auth = intent.getIntExtra("remain_auth", 0);
                  if(remain_auth > 0){
                      // Built from the uid saved when the request was made. It goes to the vehicle
                      // through SetAuthResult and to the server as a success report.
                      String get_serial = CreateLicenseSerial(m_auth_uid);
                      log("ServerManager BroadcastReceiver NEW_AUTH");
                      send_return_auth(auth_result, get_serial);
                      send_server_auth_success(m_auth_uid, get_serial);
                  }
                  showTextOnScreen("授权成功!", true);
                }else if(auth_result == 1){
                    // Re-authorization passes the existing serial back unchanged. Codes 3, 4, 5
                    // and any other code send "null" as the serial.
                    String license_serial = intent.getStringExtra("license_serial");
                    log("ServerManager BroadcastReceiver REAUTH_OK");
                    send_return_auth(auth_result, license_serial);
                    showTextOnScreen("重新获得授权!", true);
                }else if(auth_result == 3){
                    showTextOnScreen("授权码已经用完!", true);
                    send_return_auth(auth_result, "null");
                }else if(auth_result == 4){
                    showTextOnScreen("授权超时，请确认手机联网正常!", true);
                    send_return_auth(auth_result, "null");
                }else if(auth_result == 5){
                    showTextOnScreen("机器唯一码占用，不能重复授权!", true);
                    send_return_auth(auth_result, "null");
                }else{
                    showTextOnScreen("授权失败!", true);
                    send_return_auth(auth_result, "null");
                }            
            }else if (msg_return_box_auth_info.equals(intent.getAction())) {
                log("ServerManager BroadcastReceiver msg_return_box_auth_info ");
                // The box variant of the reply also defaults to 5. It stores licenses in
                // preferences rather than sending them to the vehicle.
                int auth_result = intent.getIntExtra("result", 5);
                if(auth_result == 0){ // new auth
                  // Clearing the flag stops CheckInfoThread's warning countdown.
                  check_box_license_flag = false;
                  int remain_auth = intent.getIntExtra("remain_auth", 0);
                  if(remain_auth > 0){
                      String get_serial = CreateLicenseSerial(m_box_IMEI);
                      log("ServerManager BroadcastReceiver NEW_AUTH");
                      save_box_license(get_serial);
                      send_server_box_auth_success(m_box_IMEI, get_serial);                      
                  }
                  // Marks the box as licensed and stops further requests, even when no serial was
                  // saved because remain_auth was 0.
                  m_license_result = 1;
                  server_check_box_license_flag = true;
                  showTextOnScreen("授权成功!", true);
                }else if(auth_result == 1){ // exist auth
                    // An existing authorization: the serial from the extra is saved, so the next
                    // check_box_license can validate it locally.
                    String license_serial = intent.getStringExtra("license_serial");
                    log("ServerManager BroadcastReceiver REAUTH_OK");
                    save_box_license(license_serial);
                    check_box_license_flag = false;   
                    m_license_result = 1;
                    server_check_box_license_flag = true;
                    showTextOnScreen("重新获得授权!", true);
                }else if(auth_result == 3){ // auth count over
                    // Codes 3, 5 and 2 are definite refusals. Setting
                    // server_check_box_license_flag stops re-requests, while m_license_result
                    // stays 0 so the warnings continue.
                    showTextOnScreen("授权码已经用完!", true);
                    server_check_box_license_flag = true;
                }else if(auth_result == 4){ // time out
                    // A timeout leaves server_check_box_license_flag unchanged, so the next
                    // 150-tick warning in CheckInfoThread requests again if no answer had been
                    // recorded.
                    showTextOnScreen("授权超时，请确认盒子联网正常!", true);
                }else if(auth_result == 5){ // unique code exist
                    showTextOnScreen("机器唯一码占用，不能重复授权!", true);
                    server_check_box_license_flag = true;
                }else if(auth_result == 2){ // auth account not bind ip
                    showTextOnScreen("授权账户未绑定路由器IP地址!", true);
                    server_check_box_license_flag = true;
                }else{
                    showTextOnScreen("授权失败!", true);
                }            
            }else if (msg_driver_start.equals(intent.getAction())) {
                log("ServerManager BroadcastReceiver msg_driver_start ");
                // Waits 1 second on a helper thread and then sends SHOW for the permitted apps.
                if(Config.ONLY_SHOW_PERMIT_APP)
                    delay_send_permit_app_show();
            }else if (msg_driver_stop.equals(intent.getAction())) {
                log("ServerManager BroadcastReceiver msg_driver_stop ");
                if(Config.ONLY_SHOW_PERMIT_APP)
                    control_show_permit_app(PERMIT_APP_HIDE);
            }
        }
    };
    
   
   /**
    * Values of the "reason" extra on ACTION_CLOSE_SYSTEM_DIALOGS that the receiver compares
    * against.
    */
   private static final String SYSTEM_DIALOG_REASON_KEY = "reason"; 
   private static final String SYSTEM_DIALOG_REASON_LOCK = "lock"; 
   private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist"; 
   private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"; 
   private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps"; 

   /**
    * Matches Build.MODEL against each model table in turn and sets the matching per-device flag or
    * native setting. It then writes display-mode and landscape defaults to preferences. Each
    * lookup is an exact, case-sensitive equals on the whole model string.
    */
   public void check_initial_info(){
       SharedPreferences.Editor editor = preferences.edit();
       String phone_model = Build.MODEL;
       String phone_manufacturer = Build.MANUFACTURER;
       log(" ServerManager check_initial_info() phone_manufacturer= " + phone_manufacturer );
       
       log("+check_initial_info() ");
       // Build.VERSION.SDK is the older string form of the API level. It is parsed once into
       // m_sdk_num for the numeric checks below.
       log("Product Model: " + Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE);
       String sdk_string = Build.VERSION.SDK;
       m_sdk_num = Integer.parseInt(sdk_string);
       if(Config.USE_IN_ANDROID_BOX)
           SetPhoneInfo(PHONE_INFO_MODEL,phone_model);
       
       // Linear scan that stops at the first match. A model missing from the table leaves the flag
       // at its default of 0.
       int array_len = phones_need_wait.length;       
       log("check_initial_info() phones_need_wait array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_need_wait[i])){
               log("check_initial_info() phone =" +  phones_need_wait[i] +", need wait in get display data" );
               m_get_display_wait = 1;
               break;
           }
       }
       
       array_len = phones_agent_auto_out.length;
       log("check_initial_info() phones_agent_auto_out array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_agent_auto_out[i])){
               log("check_initial_info() phone =" +  phones_agent_auto_out[i] +", need agent_auto_out" );
               m_agent_auto_out = 1;
               break;
           }
       }
       
       // The graphic tables apply only at the SDK level named in the table. A listed model on
       // another level breaks out without setting anything, so a model listed for level 17 and
       // running 18 gets graphic mode only if phones_use_graphic_18 also lists it.
       array_len = phones_use_graphic_17.length;
       log("check_initial_info() phones_use_graphic_17 array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_use_graphic_17[i])){
               if(sdk_string.equals("17")){
                   log("check_initial_info() phone =" +  phones_use_graphic_17[i] +", API17 use graphic");
                   m_use_graphic = 1;
               }
               break;
           }
       }
       
       // Surface graphic mode sets both m_use_graphic and m_use_surface_graphic.
       array_len = phones_use_surface_graphic_17.length;
       log("check_initial_info() phones_use_surface_graphic_17 array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_use_surface_graphic_17[i])){
               if(sdk_string.equals("17")){
                   log("check_initial_info() phone =" +  phones_use_surface_graphic_17[i] +", API17 use graphic");
                   m_use_graphic = 1;
                   m_use_surface_graphic = 1;
               }
               break;
           }
       }
       
       array_len = phones_use_surface_graphic_18.length;
       log("check_initial_info() phones_use_surface_graphic_18 array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_use_surface_graphic_18[i])){
               if(sdk_string.equals("18")){
                   log("check_initial_info() phone =" +  phones_use_surface_graphic_18[i] +", API18 use graphic");
                   m_use_graphic = 1;
                   m_use_surface_graphic = 1;
               }
               break;
           }
       }
       
       array_len = phones_use_surface_graphic_19.length;
       log("check_initial_info() phones_use_surface_graphic_19 array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_use_surface_graphic_19[i])){
               if(sdk_string.equals("19")){
                   log("check_initial_info() phone =" +  phones_use_surface_graphic_19[i] +", API19 use graphic");
                   m_use_graphic = 1;
                   m_use_surface_graphic = 1;
               }
               break;
           }
       }
       
       array_len = phones_use_graphic_18.length;
       log("check_initial_info() phones_use_graphic_18 array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_use_graphic_18[i])){
               if(sdk_string.equals("18")){
                   log("check_initial_info() phone =" +  phones_use_graphic_18[i] +", API18 use graphic");
                   m_use_graphic = 1;
               }
               break;
           }
       }
       
       // Applied after every graphic table, so turning off Config.USE_GRAPHIC_DISPLAY overrides
       // any table match.
       if(!Config.USE_GRAPHIC_DISPLAY){
           m_use_graphic = 0;   
           m_use_surface_graphic = 0;   
       }
       
       // Matched at any SDK level, unlike the graphic tables.
       array_len = phones_fb_update_offset.length;
       log("check_initial_info() phones_fb_update_offset array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_fb_update_offset[i])){
               log("check_initial_info() phone =" +  phones_fb_update_offset[i] +", fb update offset");
               m_FB_update_offset = 1;
               break;
           }
       }
       
       array_len = phones_monkey_touch.length;
       log("check_initial_info() phones_monkey_touch array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_monkey_touch[i])){
               log("check_initial_info() phone =" +  phones_monkey_touch[i] +", phones monkey touch");
               m_monkey_touch = 1;
               break;
           }
       }
       
       array_len = phones_send_sys_key.length;
       log("check_initial_info() phones_send_sys_key array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_send_sys_key[i])){
               log("check_initial_info() phone =" +  phones_send_sys_key[i] +", phones send system key");
               m_send_system_key = 1;
               break;
           }
       }
       m_send_system_key = 1; // default all send key
       
       // From level 21 the model table can enable the setting, and the next check then enables it
       // for every model from level 23.
       if(m_sdk_num >= 21){
           array_len = phones_flinger_Hwin_size_21.length;
           log("check_initial_info() phones_flinger_Hwin_size_21 array_len =" + array_len);
           for(int i =0 ; i<array_len; i++){
               if(phone_model.equals(phones_flinger_Hwin_size_21[i])){
                   log("check_initial_info() phone =" +  phones_flinger_Hwin_size_21[i] +", API21 phones_flinger_Hwin_size_21");
                   m_flinger_Hwin_size = 1;
                   break;
               }
           }  
       }
       
       if(m_sdk_num >= 23)
           m_flinger_Hwin_size = 1; // default on for API 23 and later
       
       // Checked only at exactly level 19.
       if(m_sdk_num == 19){
           array_len = phones_flinger_flash_19.length;
           log("check_initial_info() phones_flinger_flash_19 array_len =" + array_len);
           for(int i =0 ; i<array_len; i++){
               if(phone_model.equals(phones_flinger_flash_19[i])){
                   log("check_initial_info() phone =" +  phones_flinger_flash_19[i] +", API19 phones_flinger_flash_19");
                   m_flinger_flash = 1;
                   break;
               }
           }
       }
       
       array_len = phones_wait_two_SIGHUP.length;
       log("check_initial_info() phones_wait_two_SIGHUP array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_wait_two_SIGHUP[i])){
               log("check_initial_info() phone =" +  phones_wait_two_SIGHUP[i] +",  phones_wait_two_SIGHUP");
               m_wait_two_sighup = 1;
               // Sent to native code at once, unlike the fields that set_JNI_flags forwards later
               // in onCreate.
               SetWaitTwoSighup(m_wait_two_sighup);
               break;
           }
       }
       
       // These lookups call native setters directly and keep no field on the Java side.
       array_len = phones_not_use_monkey.length;
       log("check_initial_info() phones_not_use_monkey array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_not_use_monkey[i])){
               log("check_initial_info() phone =" +  phones_not_use_monkey[i] +",  phones_not_use_monkey");
               SetNotUseMonkey(1);
               break;
           }
       }
       
       array_len = phones_display_invert.length;
       log("check_initial_info() phones_display_invert array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_display_invert[i])){
               log("check_initial_info() phone =" +  phones_display_invert[i] +",  phones_display_invert");
               SetDisplayInvert(1);
               break;
           }
       }
       
       array_len = phones_agent_wait_accessory_out.length;
       log("check_initial_info() phones_agent_wait_accessory_out array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_agent_wait_accessory_out[i])){
               log("check_initial_info() phone =" +  phones_agent_wait_accessory_out[i] +",  phones_agent_wait_accessory_out");
               SetAgentWaitAccessoryOut(1);
               break;
           }
       }
       
       // A manufacturer match turns on the same setting as the model table above, whatever the
       // model string is.
       if(phone_manufacturer.equals("HUAWEI")){
           log("check_initial_info() phone_manufacturer is HUAWEI, SetAgentWaitAccessoryOut" );
           SetAgentWaitAccessoryOut(1);
       }
       
       array_len = phones_disconnect_close_app.length;
       log("check_initial_info() phones_disconnect_close_app array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_disconnect_close_app[i])){
               log("check_initial_info() phone =" +  phones_disconnect_close_app[i] +",  phones_disconnect_close_app");
               m_disconnect_close_app = true;
               break;
           }
       }
       
       array_len = phones_not_check_touch_direct.length;
       log("check_initial_info() phones_not_check_touch_direct array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phones_not_check_touch_direct[i])){
               log("check_initial_info() phone =" +  phones_not_check_touch_direct[i] +",  phones_not_check_touch_direct");
               SetNotCheckTouchDirect(1);
               break;
           }
       }
       
       // Only model strings longer than four characters have their first four characters compared
       // with the fixed prefix. A match enables closing the app after a disconnect.
       if(phone_model.length() > 4){
           String phone_model_first4 = phone_model.substring(0, 4);
           log("check_initial_info() phone_model_first4 =" + phone_model_first4);
           if(phone_model_first4.equals("vivo")){
               log("check_initial_info() is vivo, phones_disconnect_close_app");
               m_disconnect_close_app = true;
           }
       }
       
       // Graphic-capable devices advertise mode 2 and select it as the display mode.
       if(m_use_graphic == 1){
           editor.putBoolean("support_disp2", true);
           editor.putString("displaymode","2");
       }else{
           editor.putBoolean("support_disp2", false);
       }

       // phone_data holds flat triples: model, mode code, default landscape. With no match, the
       // for-loop step plus the two increments at the bottom advance by 3, so the index only lands
       // on model slots.
       array_len = phone_data.length;
       log("check_initial_info() array_len =" + array_len);
       for(int i =0 ; i<array_len; i++){
           if(phone_model.equals(phone_data[i])){
               log("check_initial_info() phone =" +  phone_data[i] +", displaymode=" + phone_data[i+1] +", landscape =" + phone_data[i+2]);
               // Graphic mode wins over the table. Otherwise code "3" selects "0" and any other
               // code selects "1". For example, a row with code "0" gets displaymode "1" and
               // support_disp0 true.
               if(m_use_graphic == 1){
                   editor.putString("displaymode","2");
               }else if(phone_data[i+1].equals("3"))
                    editor.putString("displaymode","0");
               else
                    editor.putString("displaymode","1");
               
               if(phone_data[i+1].equals("1"))
                   editor.putBoolean("support_disp0", false);
               else 
                   editor.putBoolean("support_disp0", true);
               
               // The landscape default is applied only on the first run, before init_flag is
               // stored, so a value the user later chose is not overwritten.
               if(!preferences.getBoolean("init_flag", false)){
                   log("check_initial_info() init_flag = false,  config landscape" );
                   // Skipped when the app launches the driver at once, or when per-phone landscape
                   // defaults are turned off in Config.
                   if(!Config.AUTO_OUT_AT_ONCE && Config.SOME_PHONES_DEFAULT_LANDSCAPE){
                       if(phone_data[i+2].equals("1")){ 
                           editor.putBoolean("landscape", true);
                           editor.putBoolean("support_landscape", true);
                       }else{
                           editor.putBoolean("landscape", false);
                           editor.putBoolean("support_landscape", false);
                       }
                   }
               }

               break;
           }
           i++;
           i++;
       }
       
       // The collected values are committed first. init_flag is written in a second commit, and
       // the first-run check above read it before either commit.
       editor.commit();
       if(!preferences.getBoolean("init_flag", false)){
           editor.putBoolean("init_flag", true);
           editor.commit();
       }
       
       // Tells native code it is running in a box build.
       if(Config.USE_IN_ANDROID_BOX)
           SetAndroidBox(1);
       
       log("-check_initial_info() set info ");
   }
   
   
   /**
    * The string "NULL" is the native marker for a missing value. Any other string is saved as the
    * client version.
    */
   private void get_client_version(){
    
       String str_client_ver = GetStringData(F_GET_STR_SOFT_VER);
       if(!"NULL".equals(str_client_ver)){
           SharedPreferences.Editor editor = preferences.edit();
           editor.putString("client_version", str_client_ver);
           editor.commit();
       }
   }

    /**
     * Saves the app version string the vehicle reports and compares it with this package's
     * versionName. The reinstall action is broadcast with "show" only when the vehicle's string is
     * greater.
     */
    private void get_local_app_version(){
        
        String str_APP_ver = GetStringData(F_GET_STR_APP_VER);
        int result = str_APP_ver.compareTo("NULL");
        if(result != 0){
            log("get_local_app_version str_APP_ver:" + str_APP_ver);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("local_app_version", str_APP_ver);
            editor.commit();
            String cur_app_ver = packageVersion();
            // String.compareTo compares character by character, not numerically. For example,
            // "2.1" against "2.0" gives a positive result and selects "show".
            int str_result = str_APP_ver.compareTo(cur_app_ver);
            log("get_local_app_version str_APP_ver = " + str_APP_ver +" cur_app_ver =" + cur_app_ver + " result ="+ result);
            Intent intent = new Intent(msg_reinstall );
            
            if(str_result > 0){
                log("get_local_app_version send reinstall app show");
                intent.putExtra("display_str", "show");
            }else{
                log("get_local_app_version send reinstall app hide");
                intent.putExtra("display_str", "hide");
            }
            sendBroadcast(intent);
        } 
    }

    /**
     * Started only when a network is up. The reply is stored as server_app_ver and
     * server_app_name.
     */
    private void check_server_app_version(){
        if(check_network_state()){
            ConnectServerThread return_pw_thread = new ConnectServerThread();
            return_pw_thread.set_connect_type(ConnectServerThread.CONNECT_TYPE_CHECK_APP);
            return_pw_thread.start(); 
        }
    }
    
    /**
     * Applies preference changes made while the service runs. The display method takes effect at
     * once, and landscape and power-save changes apply only while connected.
     */
    private void check_setting(){
        boolean temp_landscape  = false;
        String disp_mode = preferences.getString("displaymode", "1");
        int temp_display_method = Integer.parseInt(disp_mode);
        
        // Mode 2 without graphic support is refused. The preference is rewritten to the current
        // method: "0" stays "0", and anything else becomes "1".
        if(temp_display_method != m_display_method
                && temp_display_method == 2 && m_use_graphic != 1){
            log("check_setting() but not support graphic ");
            temp_display_method = m_display_method;
            SharedPreferences.Editor editor = preferences.edit();
            if(temp_display_method == 0)
                editor.putString("displaymode","0");
            else
                editor.putString("displaymode","1");
            editor.commit();           
        }
        if(temp_display_method != m_display_method){
            m_display_method = temp_display_method;
            log("check_setting() m_display_method change m_use_usb_driver == 1");
            SetDisplayMethod(m_display_method);
        }   
        
        // A landscape or power-save change rebuilds the overlay view, so a new CustomLayout picks
        // up the new values.
        if(m_connected){
            temp_landscape = preferences.getBoolean("landscape", false);
            boolean temp_power_save = preferences.getBoolean("power_save", false);
            if(temp_landscape != m_landscape || temp_power_save != m_power_save){
                m_landscape = temp_landscape;
                m_power_save = temp_power_save;
                log("check_setting() m_landscape or power_save change ");
                remove_orientation();
                change_orientation();
            }
            
            if(m_use_usb_driver == 0 && temp_display_method != m_display_method){
                m_display_method = temp_display_method;
                log("check_setting() m_display_method change ");
            }
        }    
    }

    private void send_disconnect(){
        Intent intent = new Intent(msg_disconnect );
        sendBroadcast(intent);
        log("-send_disconnect");
    }
    
    /**
     * Flips m_landscape only when connected and landscape power saving is enabled. The lock or
     * unlock toast is shown only when the SDK level is below 25.
     */
    private void change_landscape(){
        if(m_connected && Config.USE_LANDSCAPE_SAVE_POWER){
          m_landscape = !m_landscape;
          log("change_landscape ");

          if(m_sdk_num < 25){
              if(m_landscape)
                  showTextOnScreen(res.getString(R.string.landscape_lock), false);   
              else
                  showTextOnScreen(res.getString(R.string.landscape_unlock), false);                  
          }
          remove_orientation();   
          change_orientation();
        } 
    }
    
    /**
     * Forces landscape and, 3 seconds later, posts MESSAGE_DISABLE_LANDCAPE. The timer runs even
     * when landscape was already on, so it always ends in portrait unless another request comes
     * first.
     */
    private void temp_change_landscape(){
        if(m_connected){
            log("temp_change_landscape ");           
            if(!m_landscape){
                m_landscape = true;
                remove_orientation();   
                change_orientation();
            }   
            try{
                new Thread() {         
                    @Override
                    public void run() {
                        log(" temp_change_landscape run() ");
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // The message goes through check_info_handler, so the overlay change
                        // happens on that handler's thread rather than on this timer thread.
                        Message message = new Message();
                        message.what = MESSAGE_DISABLE_LANDCAPE; 
                        check_info_handler.sendMessage(message);
                        log(" temp_change_landscape run() exit ");
                    }
                }.start();                     
            }catch (Exception ex) {
                log("temp_change_landscape():" + ex.getMessage());
            }
        }  
    }
    
    /**
     * Returns this package's versionName. If the package lookup fails, it returns an empty string.
     */
    public String packageVersion()
    {
        String version = "";  // 版本名
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        } 
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            log("onOptionsItemSelected: " + e.getMessage());
        }
        return version;
    }
    
    /**
     * Reports true when either the mobile or the Wi-Fi network reports CONNECTED. Only these two
     * types are checked, so other network types count as offline here.
     */
    private boolean check_network_state(){
        boolean connected = false;
        ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo mobile_info = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi_info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // devices without a mobile or wifi radio return no info for that type
        NetworkInfo.State mobile = mobile_info != null ? mobile_info.getState() : null;
        NetworkInfo.State wifi = wifi_info != null ? wifi_info.getState() : null;
        // With both states null, both comparisons hold and the result is false.
        if (mobile != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTED){  
            log("check_network_state disconnect");
        } else {  
            log("check_network_state connect");
            connected = true;
        }
        return connected;
    }
    
    /**
     * Copies "logcat -s PHONELINK" output into PL_log.txt on external storage until the stream
     * ends or an error occurs. It never returns during normal operation, which is why it runs on
     * its own thread.
     */
    public void write_log_to_SD(){     
       try { 
           String shell = "logcat -s PHONELINK";
            Process process = Runtime.getRuntime().exec(shell);  


            final InputStream inputStream = process.getInputStream();

            File log_file = null;

            // When external storage is not mounted, log_file stays null. The FileOutputStream
            // below then throws and the generic catch logs it.
            if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){   
                          
                log_file = new File(Environment.getExternalStorageDirectory().toString()+File.separator+"PL_log.txt");
                
                if(!log_file.exists())
                    log_file.createNewFile();
            }
            
            int len = 0;
            byte[] buffer = new byte[1024];
            final FileOutputStream fos = new FileOutputStream(log_file);
            
            try {
                for(;;) {
                    // The loop sleeps 5 seconds whenever the previous read returned less than a
                    // full 1024-byte buffer, including the first pass, when len is 0. Full buffers
                    // are read back to back, and partial reads are throttled.
                    if (len < 1024)
                        Thread.sleep(5000);

                    
                    len = inputStream.read(buffer, 0, buffer.length);

                    // End of stream is turned into an EOFException, which leaves the loop through
                    // the finally block that closes both streams.
                    if (len == -1) 
                        throw new EOFException("Unexpected end of data");

                    if (len > 0) 
                        fos.write(buffer, 0, len);
                }
            } finally {
                try {
                    fos.close();
                } finally {
                    inputStream.close();
                }
            }

          } catch (IOException e) {
              e.printStackTrace();           
          } catch (InterruptedException e) {
              e.printStackTrace();
          } catch (final Exception e) {
              log("write_log_to_SD() Exception:" + e.getMessage());       
          }
    }

    /**
     * Runs write_log_to_SD on a new thread so that its endless read loop does not block onCreate.
     */
    private void set_write_log_to_SD(){
        new Thread() {
            @Override
            public void run() {
                log(" set_write_log_to_SD run() ");
                write_log_to_SD();
                log(" set_write_log_to_SD run() exit ");
            }
        }.start();
    }
    
    /**
     * Models in phones_pipe_sd keep the PLPAR and PLPAW files under external storage. init_JNI_fb
     * uses this choice for its chmod paths.
     */
    private void get_pipe_save_type(){
        String phone_model = Build.MODEL;
        int array_len = phones_pipe_sd.length;
        log("get_pipe_save_type() phones_pipe_sd array_len =" + array_len);
        for(int i =0 ; i<array_len; i++){
            if(phone_model.equals(phones_pipe_sd[i])){
                log("get_pipe_save_type() phone =" +  phones_pipe_sd[i] +", pipe in sdcard");
                m_pipe_in_sd = 1;
                break;
            }
        }
    }
    
    /**
     * Socket transfer comes from the model table first, and then the SDK level can override it. At
     * level 18 socket is forced unless the model appears in phone_data. Above 18 it is always on,
     * and below 18 only the table decides.
     */
    private void get_is_use_socket(){
        String phone_model = Build.MODEL;
        int array_len = phones_use_socket.length;
        log("get_is_use_socket() phones_use_socket array_len =" + array_len);
        for(int i =0 ; i<array_len; i++){
            if(phone_model.equals(phones_use_socket[i])){
                log("get_is_use_socket() phone =" +  phones_use_socket[i] +",  use socket");
                m_use_socket = 1;
                break;
            }
        }
        
        int sdk_num = Integer.parseInt(Build.VERSION.SDK);
        if(sdk_num == 18){
            boolean phone_in_list = false;
            array_len = phone_data.length;
            log("get_is_use_socket() phone_data array_len =" + array_len);
            // Steps by 3 so that only the model column of the phone_data triples is compared.
            for(int i =0 ; i<array_len; i += 3){
                if(phone_model.equals(phone_data[i])){
                    log("get_is_use_socket() phone =" +  phone_data[i] +",  in phone list");
                    phone_in_list = true;
                    break;
                }
            }
            if(!phone_in_list){
                log("get_is_use_socket() phone is 4.3, not in list,  m_use_socket = 1");
                m_use_socket = 1;
            }
            return;
        }
        // At level 18 the early return above skips this check.
        if(sdk_num > 18)
            m_use_socket = 1;
    }
    
    /**
     * The rules apply in order, and each later rule overrides the earlier ones. The final choice
     * is stored in m_use_usb_driver, shown to other processes as a marker file, and passed to
     * native code.
     */
    private void get_is_use_usb_driver(){
        String phone_model = Build.MODEL;
        // In auto-check mode, ADB_DRIVER_PERMISS switches the driver on and the exclusion table
        // switches it back off. Otherwise only the inclusion table can switch it on.
        if(Config.AUTO_CHECK_USE_ADB_DRVIER){
            if(Config.ADB_DRIVER_PERMISS)
                m_use_usb_driver = 1;
            int array_len = phones_not_use_usb_driver.length;
            log("get_is_use_usb_driver() phones_not_use_usb_driver array_len =" + array_len);
            for(int i =0 ; i<array_len; i++){
                if(phone_model.equals(phones_not_use_usb_driver[i])){
                    log("get_is_use_usb_driver() phone =" +  phones_not_use_usb_driver[i] +", phones_not_use_usb_driver");
                    m_use_usb_driver = 0;
                    break;
                }
            }
        }else{
            int array_len = phones_use_usb_driver.length;
            log("get_is_use_usb_driver() phones_use_usb_driver array_len =" + array_len);
            for(int i =0 ; i<array_len; i++){
                if(phone_model.equals(phones_use_usb_driver[i])){
                    log("get_is_use_usb_driver() phone =" +  phones_use_usb_driver[i] +", phones_use_usb_driver");
                    m_use_usb_driver = 1;
                    break;
                }
            }
        }
        
        // Debug builds and box builds force the driver path.
        if(Config.DEBUG_ALL_USE_ADB_DRIVER || Config.USE_IN_ANDROID_BOX)
            m_use_usb_driver = 1;
        
        // Applied last, so at level 21 and above the accessory path is always used, whatever the
        // earlier rules chose.
        if(Integer.parseInt(Build.VERSION.SDK) >= 21)
            m_use_usb_driver = 0;
        
        log("get_is_use_usb_driver() m_use_usb_driver =" + m_use_usb_driver);
        // The agentusbdriver file exists exactly when the driver path is chosen.
        if(m_use_usb_driver == 1)
            create_files("/data/data/"+getPackageName()+"/files/agentusbdriver");
        else
            delete_file("/data/data/"+getPackageName()+"/files/agentusbdriver");
        SetUseUsbDriver(m_use_usb_driver);
    }
    
    /**
     * Flat triples of model, display-mode code ("0", "1" or "3") and default landscape ("1" for
     * on). Readers step through it in threes, so every row must keep exactly three entries or
     * every later row is misread.
     */
    private static final String[] phone_data = 
    {
         "GT-I8262D",  "1", "1",
         "GT-I8268", "1", "1",
         "GT-I8552", "1", "1",
         "GT-I8558", "1", "1",
         "GT-I9082L", "0", "1",
         "GT-I9082", "1", "1",
         "GT-I9100", "1", "1",
         "GT-I9152", "1", "1",
         "GT-I9158", "1", "1",
         "GT-I9200", "0", "1",
         "GT-I9300", "1", "1",
         "GT-I9500", "1", "0",
         "GT-N7000", "0", "1",
         "GT-N7100", "1", "0",
         "GT-N7102", "1", "0",
         "GT-N7108", "1", "0",
         "GT-N7108D","1", "0",
         "GT-S7562", "0", "0",
         "GT-S7568", "0", "0", 
         "GT-S7572", "1", "1",
         "GT-S7898", "1", "0",
         "SCH-N719", "1", "0",
         "SCH-I739", "1", "1",
         "SCH-I869", "1", "0",
         "SM-N900", "1", "0",
         "SM-N9002", "1", "0",
         "SM-N9005", "1", "0",
         "SM-N9008V","1", "0",
         "SM-G3502C","1", "1",
         "SM-G900F", "1", "0",
         "Nexus 4", "1", "1",
         "LG-P880", "1", "1",
         "LG-P990", "1", "1",
         "LG-F160L", "1", "1",
         "HTC One X", "1", "1",
         "HTC T528d", "0", "1",
         "HTC Z560e", "0", "1",
         "HTC One 801e","1", "0",
         "HTC T320e", "0", "1",
         "HTC EVO 3D X515m", "1", "0",
         "HTC 608t", "0", "0",
         "HTC T328d", "0", "1",
         "HTC S720e", "1", "1",
         "HTC S720t", "1", "1",
         "HTC 802d", "1", "0",
         "LT26ii",   "0", "1",
         "LT26i",   "0", "1",
         "LT29i",  "0", "1",
         "L36h",   "1", "1",
         "S39h", "1", "1",
         "XT910", "0", "1",
         "HUAWEI P6-T00", "1", "0",
         "HUAWEI U8825D", "0", "1",
         "HUAWEI T8950", "0", "1",
         "HUAWEI T8951", "1", "0",
         "HUAWEI C8813", "1", "0",
         "HUAWEI C8813D", "1", "0",
         "HUAWEI C8813Q", "1", "0",
         "HUAWEI C8815", "0", "0",
         "HUAWEI G520-0000", "0", "0",
         "HUAWEI G520-5000", "0", "0",
         "HUAWEI A199", "0", "0",
         "HUAWEI G610-U00", "1", "0",
         "HUAWEI G610-T00", "1", "0",
         "HUAWEI Y500-T00", "1", "1",
         "HUAWEI Y511-T00", "1", "0",
         "HUAWEI G700-T00", "1", "0",
         "HUAWEI G750-T01", "1", "0",
         "HUAWEI G750-T00", "1", "0",  
         "HUAWEI HN3-U01",  "1", "0",
         "H30-T00"   ,  "1", "0",
         "HONOR H30-L01" ,   "1", "0",
         "Lenovo A390t", "0", "0",
         "Lenovo A670t", "0", "0",
         "Lenovo A656", "1", "0",
         "Lenovo S780e",  "0", "1",
         "Lenovo A820t", "1", "0",
         "Lenovo A850",  "1", "0",
         "Lenovo S870e",    "3", "0",
         "MI one plus", "0", "0",
         "MI 1SC",  "0", "0",
         "MI-ONE",  "0", "0",
         "MI 1S",  "0", "0",  
         "MI 2",  "1", "0",  
         "MI 2A", "1", "0",  
         "MI2SC", "1", "0",  
         "MI 2SC", "1", "0",  
         "MI 2S", "1", "0",  
         "MI 3", "1", "0",  
         "MI 3C", "1", "0",   
         "MI 3W", "1", "0",  
         "2013022", "1", "0",  
         "HM 1",  "1", "0",  
         "HM 1W", "1", "0", 
         "HM 1SC", "1", "0", 
         "HM 1SW", "1", "0",   
         "HM NOTE 1TD", "1", "0",
         "Coolpad 5890", "0", "0",
         "Coolpad 8122", "1", "0",
         "Coolpad7295", "1", "0",
         "Coolpad 8297", "1", "0",
         "Coolpad 8190Q", "0", "0",
           
         "ZTE U807",  "0", "0",    
         "ZTE U950",  "1", "1",
         "GiONEE E5",  "1", "0",
         "GiONEE X805",  "1", "0",  
         "GiONEE E6mini",  "1", "0",  
         "vivo X510t",  "1", "0",
         "vivo Y22L",  "1", "0",
         "DOOV S1",  "1", "0",
         "R821T", 	"1", "0",
         "K-Touch T780",	"0", "1",
    };
    
// return get display data need wait some mill second.
   private static final String[] phones_need_wait  = 
    {
         "MX4",
         "MI 3",
    };
   
   /**
    * Models whose agent should leave at once. The flag reaches native code through SetAgentAutoOut
    * in the READY branch.
    */
   private static final String[] phones_agent_auto_out  = 
   {
        "GT-N7000",
   };
// if(Config.USE_GRAPHIC_DISPLAY) use the need surface graphic model    
   private static final String[] phones_use_graphic_17  = 
   {
       "GT-I9500",
       "HUAWEI P6-T00",
       "SCH-I959",
       "MI 3",
   };
    
   /**
    * Used only when the SDK string is "17". A match turns on both graphic and surface graphic
    * mode.
    */
   private static final String[] phones_use_surface_graphic_17  = 
  {
       "XYAUTO",
       "H30-T00",
       "HUAWEI Y511-T00",
       "Coolpad 8122",
  };

    /**
     * Same as the 17 table, but applied at SDK "18".
     */
    private static final String[] phones_use_surface_graphic_18  = 
   {
        "HM 1SW",
        "MI 3C",
   };
    
    /**
     * Same as the 17 table, but applied at SDK "19".
     */
    private static final String[] phones_use_surface_graphic_19  = 
      {
        "Nexus 4",
      };
   
   /**
    * At SDK "18" these models get graphic mode without surface graphic mode.
    */
   private static final String[] phones_use_graphic_18  = 
   {
         "GT-I9300",
         "GT-I9500",
         "SCH-N719",
         "GT-N7100",
         "GT-N7102",
         "GT-N7108",
   };
   
   /**
    * Matched at any SDK level. A match sets m_FB_update_offset, which goes to native code through
    * SetUpdateOffset.
    */
   private static final String[] phones_fb_update_offset  = 
   {
        "GT-N7100",
        "GT-N7102",
        "SCH-N719",
        "GT-N7108",
        "HUAWEI C8815",
        "GT-I9300",
        "GT-N7000",
   };
   
   /**
    * pipe in sd
    */
   private static final String[] phones_pipe_sd  = 
   {
        "MI 3C",
        "MI 3W",
        "HM 1SW",
        "MI 2",
        "HM 1SC",
   };
    
   /**
    * use socket mode
    */
   private static final String[] phones_use_socket  = 
   {
        "SM-N9002",
        "X9007",
        "vivo Y22L",
        "vivo X3L",
        "ZTE Grand S II LTE",
        "MI 2SC",
        "MI 2S",
        "MI 2A",
        "SM-G3502C",
   };
      
   /**
    * open touch process by monkey event
    */
   private static final String[] phones_monkey_touch  = 
   {
        "ATH-AL00",
        "ATH-AL00H",
        "KIW-TL00",
        "KIW-AL10",
        "SM-A3000",
        "GT-N7105",
        "GT-N7102",
        "Redmi 3S",
        "X1 7.0",
        "vivo X3t",
        "vivo X3L",
        "vivo X3S W",
        "vivo Y11i T",
        "vivo X3S(W)",
        "vivo S7t",
        "vivo Y11",
        "vivo Y13",
        "vivo Y13L",
        "vivo Y14",
        "vivo Y15",
        "vivo Y15T",
        "vivo Y17",
        "vivo Y22",
        "vivo S7i(t)",
   };
   
   /**
    * phones that use the usb driver instead of adb tcpip
    */
   private static final String[] phones_use_usb_driver  = 
   {
        "MI 2SC",
        "MI 3C",
        "MI 2A",
        "MI 1S",
        "HM 1SW",
        "HM 1W",
        "2013022",
        "2013023",
        "GT-I9158P",
        "GT-I8262D",
        "GT-I8558",
        "GT-I8552",  
        "GT-I9082",
        "GT-S7572",
        "GT-S7898",
        "GT-S7568",
        "SCH-I739",
        "SCH-I869",
        "SM-G7106",
         "SM-G3502C",
        "HUAWEI C8815",
        "HUAWEI C8813",
        "HUAWEI C8813Q",
        "HUAWEI T8951",
           "vivo X3t",
           "vivo X3L",
           "vivo X3S W",
           "vivo Y11i T",
           "vivo X3S(W)",
           "vivo S7t",
           "vivo Y11",
           "vivo Y13",
           "vivo Y14",
           "vivo Y15",
           "vivo Y15T",
            "vivo Y17",
            "vivo Y22",
            "vivo S7i(t)",
           "vivo Y22L",
        "HTC T528d",
        "X909T",
        "R831T",
        "R821T",
        "U705T",
        "Nexus 4",
        "HUAWEI G750-T00",
        "HUAWEI G750-T01",
        "HUAWEI G610-T00",
        "HUAWEI G520-5000",
        "HUAWEI Y511-T00",
        "HONOR H30-L01",
        "Coolpad 8705",
        "Coolpad 8122",
        "Coolpad7295",
        "Coolpad 8297",
        "Lenovo A390t",
        "Lenovo A630t",
        "Lenovo A820t",
        "Lenovo A850",
        "R819T",
   };
   
   /**
    * phones that never use the usb driver
    */
   private static final String[] phones_not_use_usb_driver  = 
   {
       "LT26i",
       "GT-S7562",
       "Lenovo K860",
       "Lenovo K860i",
       "HTC T328w",
       "HTC Z560e",
       "HM 2A",
       "Che2-TL00",
       "MI 4LTE",
       "GT-I8268",
   };
    
   /**
    * Matches set m_send_system_key, and check_initial_info then sets it to 1 for every model.
    */
   private static final String[] phones_send_sys_key  = 
   {
       "M040",  
       "Lenovo A670t",
       "HUAWEI G525-U00",
       "HUAWEI G520-0000",
       "Coolpad8295M",
       "H60-L01"
   };
    
   /**
    * Consulted only at level 21 and above, and from level 23 the flag is on for every model.
    */
   private static final String[] phones_flinger_Hwin_size_21  = 
   {
       "Sony Z3",
       "HTC M8w",
       "Nexus 5"
   };

   /**
    * Consulted only at exactly level 19.
    */
   private static final String[] phones_flinger_flash_19  = 
   {
       "HUAWEI P6-U06",
       "HUAWEI P6-T00",
   };
   
   /**
    * Exact, case-sensitive match against Build.MODEL, so entries must match the reported model
    * string exactly, including case.
    */
   private static final String[] phones_wait_two_SIGHUP  = 
   {
       "htc x920e",
       "HTC 9088",
       "HTC 802w",
       "GT-S7562i",
       
       "HUAWEI G606-T00",
       "HUAWEI U8825D",
       "HUAWEI U9508",
   };
   
   /**
    * A match calls SetNotUseMonkey(1) directly. The Java side keeps no field for it.
    */
   private static final String[] phones_not_use_monkey  = 
   {
       "MI 4LTE",
       "1505-A01",
       "Coolpad8295M"
   };   
   
   /**
    * A match calls SetDisplayInvert(1) directly.
    */
   private static final String[] phones_display_invert  = 
   {
       "SM-W2014",
       "HUAWEI G606-T00"
   };
   
   /**
    * phones where the agent waits for the accessory to go out
    */
   private static final String[] phones_agent_wait_accessory_out  = 
   {
       "C8817D",
       "ATH-AL00",
       "HUAWEI Y635-CL00",
       "ATH-AL00H",
       "ATH-TL00H",
       "Che1-CL20",
       "KIW-TL00",
       "KIW-AL10",
   };
   
   /**
    * Listed models set m_disconnect_close_app. check_initial_info also sets it for one model-name
    * prefix.
    */
   private static final String[] phones_disconnect_close_app  = 
   {
       "HTC M8St",
   };
   
   private static final String[] phones_get_all_pixels  = 
      {
        "m1 note",
        "M463C",
        "M463U",
        "M463M",
        "m2 note",
        "MX4 Pro",
        "MX4",
        "MX5",
      };
   
   /**
    * Default packages that count as permitted when m_driver_permit_apps is null. The foreground
    * process's first package, or the usage-stats result, is compared with each entry.
    */
   private static final String[] show_app_list = 
   {
    "com.baidu.BaiduMap",
    "com.baidu.navi",
    "com.autonavi.xmgd.navigator",   
    "com.autonavi.minimap",  
    "com.google.android.apps.maps",    
    "com.sogou.map.android.maps",    
    "com.tencent.map",    
    "com.tigerknows",    
    "cld.navi.mainframe",    
    "com.mapbar.android.mapbarmap",    
    "com.mapbar.android.mapbarmap1",    
    "cn.com.tiros.android.navidog",    
    "com.autonavi.cmccmap",    
    "com.pdager",    
    "com.mapbar.android.trybuynavi",   
    "com.raxtone.flynavi",   
    "com.autonavi.xmgd.navigator4x",   
    "cld.navi.cm",   
    "com.baidu.navi.hd",   
    "com.sygic.aura",   
    
    "com.kugou.android",   
    "com.kugou.fm",   
    "fm.qingting.qtradio",   
    "com.douban.radio",
    "fm.xiami.main",
    "com.ting.mp3.android",
    "com.tencent.qqmusic",
    "com.itings.myradio",
    "com.netease.cloudmusic",
    "com.sds.android.ttpod",
    "com.ximalaya.ting.android",
    "com.duomi.android",
    
    "com.android.settings",
    "com.velsanex.driver",   
   };
   
   /**
    * A match calls SetNotCheckTouchDirect(1) directly.
    */
   private static final String[] phones_not_check_touch_direct  = 
   {
       "C6902", 
       "KIW-TL00",
       "KIW-AL10",
   };
   
    /**
     * Tells native code the screen state. On the accessory path it then writes one packet from
     * GetSendInfo under the send-thread monitor, so it does not interleave with a frame.
     */
    private void send_screen_offon(int on_flag){
        SetScreenOffOn(on_flag);
        // On the driver path m_SendScreenThread is null, so only the native call happens.
        if(m_SendScreenThread != null){
            synchronized(m_SendScreenThread){
                byte[] write_screen_data = GetSendInfo();
                if(accessoryManager != null)
                    accessoryManager.write(write_screen_data);
            }
        }
    }
    
    /**
     * Passes the local date and time to native code and writes the resulting packet on the
     * accessory path.
     */
    private void get_time(){
        Calendar calendar = Calendar.getInstance();
        int Year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March reads as 2 and is sent as 3. HOUR_OF_DAY runs
        // from 0 to 23.
        int Month = calendar.get(Calendar.MONTH)+1;
        int Day = calendar.get(Calendar.DATE);
        
        int Hour = calendar.get(Calendar.HOUR_OF_DAY);
        int Minute = calendar.get(Calendar.MINUTE);
        int Second = calendar.get(Calendar.SECOND);
        log("get_time Year:"+Year +" Month:"+Month +" Day:"+Day +" Hour:"+Hour +" Minute:"+Minute +" Second:"+Second);

        ServerTime(Year, Month,Day, Hour, Minute, Second);
        if(m_SendScreenThread != null){
            synchronized(m_SendScreenThread){
                byte[] write_screen_data = GetSendInfo();
                if(accessoryManager != null)
                    accessoryManager.write(write_screen_data);
            }
        }
    }
    
    private static  String intToIp(int i) {
       
        return (i & 0xFF ) + "." +
      ((i >> 8 ) & 0xFF) + "." +
      ((i >> 16 ) & 0xFF) + "." +
      ( i >> 24 & 0xFF)  ;
    }
    
    /**
     * Tries getDeviceId up to six times in a row with no delay and returns the first non-null
     * value, or null if every try fails.
     */
    public String get_imei(){
        String temo_imei = "n";
        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        for(int i=0; i<6;i++){
           log("get_imei counter:"+ i);
            temo_imei = TelephonyMgr.getDeviceId();
            if(temo_imei != null)
                break;
        }
        log("get_imei temo_imei = " + temo_imei);
        if(temo_imei == null)
            temo_imei = null;
        return temo_imei;
    }
    
    /**
     * Box builds only. It builds m_box_IMEI by overlaying the device id onto the right end of a
     * fixed 32-character template and registers it with native code. The Bluetooth MAC is fetched
     * only for the log line.
     */
    private void get_product_serial(){
        if(Config.USE_IN_ANDROID_BOX){
            log("Product SERIAL: " + Build.SERIAL);
             String temp_MacAddress = bt_manager.get_BT_mac();
             String szImei = get_imei();
            log("Product szImei SERIAL: " + szImei+ ", temp_MacAddress:"+temp_MacAddress);
            String temp_szImei = "S3000000000000000000000000000000";
            byte[] temp_szImei_byte = temp_szImei.getBytes();
            if(szImei == null)
                log("get_product_serial szImei = null");
            else{
                byte[] szImei_byte = szImei.getBytes();
                int szImei_len = szImei.length();
                // Right-aligned copy. A 15-character id fills positions 17 to 31 and keeps
                // template characters 0 to 16. The id must be at most 32 bytes, or the index goes
                // below 0.
                for(int i= 0; i< szImei_len;i++)               
                    temp_szImei_byte[32 -szImei_len+i] = szImei_byte[i];
            }
          
            // With a null device id, the unchanged template becomes m_box_IMEI.
            m_box_IMEI = new String(temp_szImei_byte);
            SetPhoneInfo(PHONE_INFO_SERIAL,m_box_IMEI);
            log("BOX  szImei m_box_IMEI: " + m_box_IMEI);
        }
  
    }
    
    /**
     * Creates the file empty, or truncates an existing file to zero length. Failures are only
     * logged.
     */
    public void create_files(String path)
    {
        try 
        {
            FileOutputStream fos = new FileOutputStream(path); 
            fos.close();
        } catch (Exception e) {
            log("public void createBinary() error! : "+e.getMessage());
        }
    }
    
    /**
     * Deletes only a regular file. A missing path or a directory is logged and left alone.
     */
    public void delete_file(String path)
    {
        File file = new File(path);
        if(file.exists() && file.isFile()){
            file.delete();
            log("deleteFile ok!");
        }else
            log("deleteFile no file!");    
    }
    
    /**
     * The permitted package last seen in front, or the string "null" when none is known. While it
     * is set, the check only looks for that one package.
     */
    private String last_top_app = "null";
    /**
     * Called about every 100 ms from a check thread, but it evaluates only on every sixth call. It
     * toggles show or hide after four results in a row agree. For example, four "not running"
     * results take 24 calls, about 2.4 seconds, before HIDE is sent.
     */
    public void check_top_running_app(){
        if(m_check_running_app_couter <5)
            m_check_running_app_couter ++;
        else{
            m_check_running_app_couter = 0;
            // With no remembered app, the whole permitted list is scanned. With one, only that
            // package is checked, and losing it resets the memory so the next round scans the list
            // again.
            if(last_top_app.equals("null")){
                if(is_permit_app_running()){
                    m_check_app_show_couter ++;
                    m_check_app_hide_couter = 0;
                }else{
                    m_check_app_hide_couter ++;
                    m_check_app_show_couter = 0;
                }
            }else{
                if(is_open(last_top_app)){
                    m_check_app_show_couter ++;
                    m_check_app_hide_couter = 0;
                }else{
                    m_check_app_hide_couter ++;
                    m_check_app_show_couter = 0;
                    last_top_app = "null";
                }
            }
    
            // The counters reset after firing, so a steady state sends its request again only
            // after four more agreeing rounds. control_show_permit_app drops repeats anyway.
            if(m_check_app_show_couter >3){
                m_check_app_show_couter = 0;
                control_show_permit_app(PERMIT_APP_SHOW);
            }else if(m_check_app_hide_couter >3){
                m_check_app_hide_couter = 0;
                control_show_permit_app(PERMIT_APP_HIDE);
            }
        }      
    }
    
    /**
     * Returns true when the package is a foreground process with importanceReasonCode 0. A null or
     * empty name returns false. The first entry of pkgList counts as the process's package, with
     * processName used when pkgList is null.
     */
    public boolean is_open(String packageName) {
        boolean found = false;
        if(!(packageName==null||packageName.equals(""))){
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = m_activity_manager.getRunningAppProcesses();
            for (RunningAppProcessInfo runinfo : runningAppProcesses) {
                String pn;
        
                if(runinfo.pkgList!=null){
                    pn = runinfo.pkgList[0];
                }else{
                    pn =runinfo.processName;
                }
                if(runinfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && 
                        runinfo.importanceReasonCode == 0 &&       
                        pn.equals(packageName)){
                    found  = true;
                    break;
                }
            }
            // From level 21 the usage-stats query is also tried. It needs the usage-access
            // permission that open_permission_for_blocking sends the user to grant.
            if(!found && m_sdk_num >= 21)
                found = packageName.equals(getForegroundApp());
        }  
        return found;
    }
    
    /**
     * Returns true when any permitted package is in front and remembers it in last_top_app. The
     * provider list replaces the built-in list once it has been loaded.
     */
    public boolean is_permit_app_running(){
        boolean ret_val = false;
        String[] temp_show_app_list = null;
        if(m_driver_permit_apps == null)
            temp_show_app_list = show_app_list;
        else
            temp_show_app_list = m_driver_permit_apps;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = m_activity_manager.getRunningAppProcesses();
        for (RunningAppProcessInfo runinfo : runningAppProcesses) {
            String pn;            
            if(runinfo.pkgList!=null){
                pn = runinfo.pkgList[0];
            }else{
                pn =runinfo.processName;
            }
            // Only processes at foreground importance with reason code 0 are compared with the
            // list.
            if(runinfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && 
                    runinfo.importanceReasonCode == 0){
                int array_len = temp_show_app_list.length;      
                for(int i =0 ; i<array_len; i++){
                    if(pn.equals(temp_show_app_list[i])){
                        log("is_permit_app_running() app =" + temp_show_app_list[i] );
                        last_top_app = pn;
                        ret_val = true;
                        break;
                    }
                }
            }
            if(ret_val)
                break;
        }
        // From level 21 the most recently used package from usage stats is also checked when the
        // process scan found nothing.
        if(m_sdk_num >= 21){
            String foreground_app = getForegroundApp();
            log("getForegroundApp() =" + foreground_app);            
            if(!ret_val && Arrays.asList(temp_show_app_list).contains(foreground_app)){
                last_top_app = foreground_app;
                ret_val = true;
            }
        }
        return ret_val;
    }
    
    /**
     * A debug helper that logs foreground processes on every eleventh call, since the counter runs
     * from 0 to 10 before a scan.
     */
    public void debug_open_app(){
        if(m_check_running_app_couter <10)
            m_check_running_app_couter ++;
        else{
            m_check_running_app_couter = 0;
            log("+open_app()--------------------");
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = m_activity_manager.getRunningAppProcesses();
            for (RunningAppProcessInfo runinfo : runningAppProcesses) {
                String pn = runinfo.processName;           
                if(runinfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
                        && runinfo.importanceReasonCode == 0){  
                    log("open_app() pn =" + pn );
                    log("open_app() pkgList =" + runinfo.pkgList[0] );
                }
            }	
        }      
    }
    
    /**
     * Sends SHOW_APP or HIDE_APP only when the state changes. It then posts a landscape enable or
     * disable to check_info_handler, so the overlay change runs on that handler's thread and not
     * on the calling check thread.
     */
    public void control_show_permit_app(int show_flag){
        if(m_save_permit_app_show_flag != show_flag){
            m_save_permit_app_show_flag = show_flag;
            Message message = new Message();
            if(show_flag == PERMIT_APP_SHOW){
                if(m_use_usb_driver == 0)
                    send_control_show(SERVER_CONTROL_SHOW_APP);
                else
                    SendControlShow(SERVER_CONTROL_SHOW_APP);
                message.what = MESSAGE_ENABLE_LANDCAPE; 
            }else{
                if(m_use_usb_driver == 0)
                    send_control_show(SERVER_CONTROL_HIDE_APP);
                else
                    SendControlShow(SERVER_CONTROL_HIDE_APP);
                message.what = MESSAGE_DISABLE_LANDCAPE; 
            }     
            check_info_handler.sendMessage(message);
            
        }
    }
    
    /**
     * Unlike control_show_permit_app, this sends every time and touches no state, so repeated
     * native flags send repeated packets.
     */
    public void control_support_display(boolean show_flag){
        if(show_flag){
            if(m_use_usb_driver == 0)
                send_control_show(SERVER_CONTROL_SHOW_APP);
            else
                SendControlShow(SERVER_CONTROL_SHOW_APP);
        }else{
            if(m_use_usb_driver == 0)
                send_control_show(SERVER_CONTROL_HIDE_APP);
            else
                SendControlShow(SERVER_CONTROL_HIDE_APP);
      }
    }
    
    /**
     * Accessory path only, since it locks m_SendScreenThread without a null check. Native code
     * takes the bytes, and one outgoing packet is written under the monitor.
     */
    private void send_data_to_vehicle(byte[] vehicle_data){
        log("send_data_to_vehicle " + 1);
        synchronized(m_SendScreenThread){
            SendDataToVehicle(vehicle_data,vehicle_data.length);
            byte[] write_screen_data = GetSendInfo();
            accessoryManager.write(write_screen_data);
        }
    }
    
    /**
     * A missing package shows the not_found toast. An installed package is launched through its
     * launch intent, and any failure to start it is caught and logged.
     */
    public void startAPP(String appPackageName){
            PackageInfo packageinfo = null;
            try {
            packageinfo = getPackageManager().getPackageInfo(appPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                showTextOnScreen(res.getString(R.string.not_found),false);
                log("startAPP() Exception:" + e.getMessage());
              }
            if(packageinfo != null){
                try {
                Intent  intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
               startActivity(intent);
              } catch (Exception localException) {                
                log("startAPP not install phonelink driver ");
              }
             } 
     }  
   
    /**
     * Queues a control value in native code and writes one packet while holding the send-thread
     * monitor. The accessory path is the only caller.
     */
    private void send_control_show(final int value_num){
        log("send_control_show " + 1);
        synchronized(m_SendScreenThread){
            SendControlShow(value_num);
            byte[] write_screen_data = GetSendInfo();
            accessoryManager.write(write_screen_data);
        }
    } 
    
    /**
     * After a 1-second delay, broadcasts the connected action. It then launches the alternate app
     * or, when Config.AUTO_OUT_AT_ONCE is set, the fixed driver package.
     */
    public void set_send_connectd(){
        try{
            new Thread() {         
                @Override
                public void run() {
                    log(" set_send_connectd run() ");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    Intent intent = new Intent(msg_connected);
                    if(Config.RECONNECT_NOT_START_DRIVER){
                        Time t = new Time();
                        t.setToNow();
                        int cur_date = t.monthDay;
                        // Seconds since midnight. For example, a disconnect saved at 10:00:00 is
                        // 36000 and a reconnect at 10:00:12 is 36012. The gap of 12 is within 15,
                        // so start_flag is "false". A reconnect on another day of the month gets
                        // "true".
                        int cur_second = t.hour * 3600 + t.minute * 60 + t.second;
                        int last_date = preferences.getInt("last_disconnect_date", 0);
                        int last_second = preferences.getInt("last_disconnect_second", 0);
                        log(" set_send_connectd run() cur_date = " + cur_date + "cur_second =" + cur_second
                                + "last_date = " + last_date + "last_second =" + last_second);
                        // a reconnect within 15 seconds does not start the driver again
                        if(cur_date == last_date && cur_second - last_second <= 15){
                            log("set_send_connectd start_flag false");
                            intent.putExtra("start_flag", "false");
                        }else{
                            log("set_send_connectd start_flag true");
                            intent.putExtra("start_flag", "true");
                        }
                    }
                    sendBroadcast(intent);
                    // Runs on the delay thread, so launches happen about 1 second after the
                    // connect signal.
                    if(Config.START_UP_OTHER_APP && m_is_start_other_app == 1)
                        startAPP(m_start_app_package);
                    else if(Config.AUTO_OUT_AT_ONCE)
                        startAPP("com.velsanex.driver");
                    log(" set_send_connectd run() exit ");
                }
            }.start();                     
        }catch (Exception ex) {
            log("set_send_connectd() Exception:" + ex.getMessage());
        }
    }
    
    /**
     * Native code supplies the vehicle's bytes, which are rebroadcast under the action and extra
     * key chosen in onCreate for this build.
     */
    private void get_data_from_vehicle(){
        byte[] get_data = GetDataFromVehicle();
        Intent intent = new Intent(msg_vehicle_to_phone);
        log("accessoryManager RECEIVE_RET_DATA_TO_PHONE");
        intent.putExtra(vehicle_to_phone_data_str, get_data);
        sendBroadcast(intent);
    }
    
    static{
        // Loads the native library when the class initializes, before any native method can be
        // called. If loading fails, class initialization throws UnsatisfiedLinkError.
        System.loadLibrary("phonelinkRFB"); 
    }
    
    /**
     * Returns a bitmask of RET_FLAG_* values. CheckInfoThread polls it every 100 ms on the driver
     * path.
     */
    public native int CheckInfoProcess();
    
    /**
     * Returns a bitmask of RET_FLAG_JNI1_* values. Jni1CheckInfoThread polls it on the accessory
     * path.
     */
    public native int GetInfoProcess();
    
    public native int InitRFB();
    
    public native String  CreateLicenseSerial(String UID);
     
    public native int   CheckStringLicense(String Code);
    
    public native int ServerResult(int result);
    
    public native int  ServerLicense(String UID,String UPass, String NewPass);

    public native int ServerTime(int year,int month, int day,int hour, int minute, int second);
    
    public native int CheckScreenBuf();  
    
    public native int ExtractScreenFIFO();
    
    public native int IsScreenDataEmpty(); 
    
    public native int IsReadyDataEmpty(); 
    
    /**
     * Returns the next screen chunk, while IsScreenDataEmpty reports 0. DataSendFinish closes the
     * batch after the last chunk.
     */
    public native byte[] GetScreen();
    
    /**
     * Each shown caller writes this result to accessoryManager inside a synchronized block on
     * m_SendScreenThread.
     */
    public native byte[] GetSendInfo();
    
    public native int DataSendFinish();
    
    public native int USBRemoveUninit();
    
    public native int USBComeInit();
    
    /**
     * Feeds raw accessory bytes in. The decoded results are taken out one by one through
     * IsUnpackDataEmpty and UnpackData.
     */
    public native int ReceiveData(byte[] buf,int length);
    
    public native byte[] GetInfoData();
    
    public native int IsInfoDataEmpty(); 
    
    public native int IsUnpackDataEmpty(); 
    
    public native int UnpackData();
    
    public native int VerifyInfoState();
    
    public native int IsNewCPok();
    
    public native String GetStringData(int type);
    
    public native byte[] GetDataFromVehicle();
    
    public native void UninitRFB();
    
    public native int SendDataToVehicle(byte[] data,int length);
    
    public native void SendControlShow(int value);
    
    public native void SetControlKey(int keyid);
    
    public native int SetAuthResult(int result,String license_serial);
    
    public native void SetRotation(int rotation);
    
    public native void SetCoreNum(int coreNum);
    
    public native void SetDisplayMethod(int method);
    
    public native void SetScreenOffOn(int on_flag);
    
    public native void SetNeedWaitFlag(int flag);
    
    public native void SetAgentAutoOut(int value);
    
    public native void SetUseGraphic(int value);
    
    public native void SetUseSurfaceGraphic(int value);
    
    public native void SetUpdateOffset(int value);
    
    public native void SetAndroidBox(int value);
    
    public native void SetMonkeyTouch(int value);
    
    public native void SetUseUsbDriver(int value);
    
    public native void SetAgentWaitAccessoryOut(int value);
    
    public native void SetNotCheckTouchDirect(int value);
    
    public native void SetSdkNum(int SdkNum);
    
    public native void SetSendSysKey(int value);
    
    public native void SetFlingerHwinSize(int value);
    
    public native void SetWaitTwoSighup(int value);
    
    public native void SetNotUseMonkey(int value);
    
    public native void SetGetAllPixels(int value);
    
    public native void SetDisplayInvert(int value);
    
    public native void SetFlingerFlash(int value);
    
    public native int SetPhoneInfo(int type,String str_info);
    
    public native void MsgAccessoryOut(int flag);
    
    public native int IsStartupOtherApp();
    
    public native void MsgAccOff(int flag);
    
    /**
     * Created when the service object is constructed, so it runs on that thread's looper.
     * USBAccessoryManager posts read, ready, disconnect and read-exception events to it.
     */
    private Handler handler = new Handler() {
       @Override
        public void handleMessage(Message msg) {
          // A fresh 250-byte buffer for each message. Each read fills at most that many bytes.
          byte[] commandPacket = new byte[250];
           int read_num;
           switch (msg.what) {
           case USBAccessoryWhat:
               USBAccessoryManagerMessage accessoryMsg = (USBAccessoryManagerMessage) msg.obj;
               switch (accessoryMsg.type) {
               case READ:
                   if (accessoryManager.isConnected()){
                       // Keeps reading while bytes are available. After each chunk goes to native
                       // code, the inner loop dispatches every complete message it produced before
                       // the next read.
                       while(accessoryManager.available() >= 1){      
                           read_num = accessoryManager.read(commandPacket) ;
                           ReceiveData(commandPacket,read_num); 
                           while(IsUnpackDataEmpty() == 0){
                               unpack_data_process();
                           }
                       }
                   }
                   break;
               // The accessory link is up. The method reloads preferences, pushes all device
               // flags, and sets up the foreground notification, overlay, wake lock, Bluetooth and
               // rotation. USBComeInit runs last, after all of that.
               case READY:
                   log("Handler:Handler:READY");
                   get_preferences_value();
                   SetSdkNum(m_sdk_num);
                   SetNeedWaitFlag(m_get_display_wait);
                   SetAgentAutoOut(m_agent_auto_out);
                   SetUseGraphic(m_use_graphic);
                   SetUseSurfaceGraphic(m_use_surface_graphic);
                   SetUpdateOffset(m_FB_update_offset);
                   SetMonkeyTouch(m_monkey_touch);
                   SetSendSysKey(m_send_system_key);
                   SetFlingerHwinSize(m_flinger_Hwin_size);
                   SetFlingerFlash(m_flinger_flash);
                   set_Foreground();
                   change_orientation();
                   set_screen_always_on(true);
                   if(bt_manager != null)
                       bt_manager.enable();
                   last_rotation = mDisplay.getRotation();
                   SetRotation(last_rotation);
                   USBComeInit();
                   log("Handler:Handler:READY end");
                   break;
               case DISCONNECTED:
                   log("Handler:Handler:DISCONNECTED");
                   break;
               // A read failure is treated as a disconnect. The method clears the flags, pauses
               // sending, releases native and UI state, records or broadcasts the disconnect, and
               // stops the service, whose onDestroy ends the process.
               case READ_EXCEPTION:
                   log("Handler:Handler:READ_EXCEPTION");
                   m_connected = false;
                   set_connect_flag();
                   // The send thread sees this on its next pass and parks, so no further frames
                   // are written to the failed link.
                   m_screen_pause = true;   
                   USBRemoveUninit();
                   disconnect_uninit();
                   // With Config.RECONNECT_NOT_START_DRIVER, the disconnect time is saved for
                   // set_send_connectd's 15-second check and no disconnect broadcast is sent.
                   if(Config.RECONNECT_NOT_START_DRIVER)
                       disconnect_set_start_driver_flag();
                   else
                       send_disconnect();
                  
                   if(bt_manager != null)
                       bt_manager.disable();
                   m_is_get_request_show = false;
                   log("Handler:Handler:READ_EXCEPTION, before stopSelf");
                   stopSelf();
                   break;
               default:
                   break;
               }// inner switch
               break;
           default:
               break;
           }
       }  
    };
   
    /**
     * Handles connection state and orientation messages from the check threads.
     */
    final Handler check_info_handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
          switch (msg.what) {
	        // The driver-path link came up. It performs the same UI and native setup as READY,
	        // marks the link connected, saves the versions, and may start a server check. In box
	        // builds that check waits until m_box_IMEI is set.
	        case MESSAGE_CONNECTED: 
	            log("handleMessage  MESSAGE_CONNECTED");
                get_preferences_value();
                SetScreenOffOn(1);
	            set_Foreground();
	            change_orientation();
	            set_screen_always_on(true);
            if(bt_manager != null)
	            bt_manager.enable();
	            last_rotation = mDisplay.getRotation();
	            SetRotation(last_rotation);
	            m_connected = true;
                        set_connect_flag();
	            get_client_version();
	            get_local_app_version();
                int info_state = VerifyInfoState();
	            if(info_state == 0){            //get_info_ok
	                if(check_network_state()){
                        if(Config.USE_IN_ANDROID_BOX && m_box_IMEI == null)
                            log("handleMessage USE_IN_ANDROID_BOX, m_box_IMEI = null");
                        else{
	                    ConnectServerThread connect_server_thread= new ConnectServerThread();
	                    connect_server_thread.set_connect_type(ConnectServerThread.CONNECT_TYPE_CHECK);
	                    connect_server_thread.start();  
                        }
	                }    
	            }  
	            // Broadcasts the connected action a second later and may launch the driver or
	            // alternate app.
	            set_send_connectd();     

	            // The copyagent marker file is removed once a connection has been made.
	            delete_file("/data/data/"+getPackageName()+"/files/copyagent");
	            break;
	            
	        // Undoes the connected state: UI cleanup, disconnect record or broadcast, Bluetooth
	        // off, and reset of the connected and show-request flags.
	        case MESSAGE_DISCONNECT: 
	            log("handleMessage MESSAGE_DISCONNECT");
                disconnect_uninit();
                if(Config.RECONNECT_NOT_START_DRIVER)
                    disconnect_set_start_driver_flag();
                else
                    send_disconnect();
	            if(bt_manager != null)
	                bt_manager.disable();
	            m_connected = false;
                        set_connect_flag();
                m_is_get_request_show = false;
	            break;
                 
	        // A landscape change request that arrived through the check thread's flag bit. It is
	        // handled here, on the handler's thread.
	        case MESSAGE_CHG_LANDCAPE: 
                if(Config.TEMP_CHANGE_LANDSCAPE)
                    temp_change_landscape();
                else
                    change_landscape();
	            break;
                 
	        // Only acts when landscape is on. The view is removed and added again so that a new
	        // CustomLayout reads the cleared flag.
	        case MESSAGE_DISABLE_LANDCAPE: 
	            if(m_landscape){
	                m_landscape = false;
                    remove_orientation();   
	                change_orientation();  
	            }
	            break;
                 
	        // The opposite of the case above. It only acts when landscape is off.
	        case MESSAGE_ENABLE_LANDCAPE: 
	            if(!m_landscape){
	                m_landscape = true;
                    remove_orientation();  
	                change_orientation();  
	            }
	            break;       
          }
      }
    };
    
    /**
     * Writes every queued info packet until IsInfoDataEmpty reports non-zero. This writer does not
     * take the send-thread monitor.
     */
    private void send_info(){
        log(" +send_info()  ");
        while(IsInfoDataEmpty() == 0){
            byte[] send_info_data = GetInfoData();
            if(accessoryManager != null)
                accessoryManager.write(send_info_data);     
        } 
    }

    /**
     * Bit values in CheckInfoProcess's result. One result can carry several bits, and check_info
     * handles each set bit in a fixed order. For example, 17 (1 + 16) posts CONNECTED and then
     * answers a time request in the same pass.
     */
    private static final int RET_FLAG_CONNECTED = 1;
    private static final int RET_FLAG_DISCONNECT = 2;
    private static final int RET_FLAG_BT_ADD = 4;
    private static final int RET_FLAG_CHG_LANDSCAPE = 8;
    private static final int RET_FLAG_REQUEST_TIME = 16;
    private static final int RET_FLAG_START_DRIVER = 32;
    private static final int RET_FLAG_CH_TO_PHONE = 64;
    private static final int RET_FLAG_EXTERNAL_FUN1 = 128;
    private static final int RET_FLAG_TO_HOME = 256;
    private static final int RET_FLAG_REQUEST_AUTH = 512;
    private static final int RET_FLAG_START_NAV = 1024;
    private static final int RET_FLAG_SUPPORT_DISP = 2048;
    private static final int RET_FLAG_NOT_SUPPORT_DISP = 4096;
    
    /**
     * Bit values in GetInfoProcess's result on the accessory path.
     */
    private static final int RET_FLAG_JNI1_DISP_INFO = 1;
    private static final int RET_FLAG_JNI1_CONNECTED = 2;
    private static final int RET_FLAG_JNI1_SUPPORT_DISP = 4;
    private static final int RET_FLAG_JNI1_NOT_SUPPORT_DISP = 8;
    
        
    /**
     * Arguments to SendControlShow, sent through send_control_show on the accessory path or
     * directly on the driver path.
     */
    private static final int SERVER_CONTROL_REQUEST_HIDE = 0;
    private static final int SERVER_CONTROL_REQUEST_SHOW = 1;
    private static final int SERVER_CONTROL_REQUEST_EXIT = 2;
    private static final int SERVER_CONTROL_SHOW_APP = 3;
    private static final int SERVER_CONTROL_HIDE_APP = 4;
    private static final int SERVER_CONTROL_BOX_NO_LICENSE = 5;
    
    /**
     * Driver-path poller. Every 100 ms it handles native flags, and while connected it also
     * debounces rotation, runs the box license countdown, and checks the permitted apps.
     */
    private class CheckInfoThread extends Thread {
        private boolean continueRunning = true;
        private int rotation_counter = 0;
        /**
         * Counts 100 ms ticks while a box is unlicensed. It warns when the count is a multiple of
         * 150, about every 15 seconds. At 3000, about 5 minutes, it also sends BOX_NO_LICENSE
         * once; 3000 is a multiple of 150, so a warning shows then too.
         */
        private int check_license_counter = 0;
        /**
         * True while check_box_license_thread's delayed check is running.
         */
        private  boolean check_box_license_falg = false;
        
        @Override
        public void run() {
            log("+CheckInfoThread run() ");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (continueRunning) {
                try{
                    check_info();
                    if(m_connected){
                        check_rotation();
                        if(check_box_license_flag && m_license_result == 0){
                            // The server request is made together with the warning, but only until
                            // a definite server answer has set server_check_box_license_flag.
                            if(check_license_counter % 150 == 0){
                                showTextOnScreen("没有授权，只能连接5分钟，请联网授权!", true);
                                if(!server_check_box_license_flag)
                                    request_box_auth(m_box_IMEI);
                            }
                            if(check_license_counter == 3000)
                                SendControlShow(SERVER_CONTROL_BOX_NO_LICENSE);
                            check_license_counter ++;
                        }
                        if(Config.ONLY_SHOW_PERMIT_APP)
                            check_top_running_app();
                    }
                    // The 100 ms sleep paces every counter in this thread, so the tick counts
                    // above convert to time at roughly that rate, plus the time each pass takes.
                    sleep(100);
                }catch(InterruptedException e1){
                    e1.printStackTrace();
                }
            }
            log(" CheckInfoThread exit ");
        }
        
        public void cancel() {
            continueRunning = false;
        }
        
        /**
         * Forwards a rotation only after three polls in a row, about 300 ms, differ from
         * last_rotation. A single matching poll resets the count.
         */
        private void check_rotation(){
            int temp_rotation = mDisplay.getRotation();
            if(last_rotation != temp_rotation){
                rotation_counter ++;
                
                if(rotation_counter > 2){
                    last_rotation = temp_rotation;
                    rotation_counter = 0;
                    SetRotation(temp_rotation);
                }
            }else
                rotation_counter = 0;
        }
        
        /**
         * Each flag bit is tested on its own, so several events from one poll are all handled.
         * Connect and disconnect go through check_info_handler, and the other events run here on
         * the check thread.
         */
        private void check_info(){
          int ret_flags = CheckInfoProcess();
          if((ret_flags & RET_FLAG_CONNECTED) !=0){
              log("check_info get connect!");
              send_message(MESSAGE_CONNECTED);
          }
          if((ret_flags & RET_FLAG_DISCONNECT) !=0 ){
              log("check_info get DISCONNECT!");
              send_message(MESSAGE_DISCONNECT);
              // A disconnect resets the box license state so that the next connection starts its
              // countdown from zero.
              if(Config.USE_IN_ANDROID_BOX){
                  check_box_license_flag = false;
                  server_check_box_license_flag = false;
                  check_license_counter = 0;
              }
              
          }
          if((ret_flags & RET_FLAG_BT_ADD) !=0){
              String str_bt_address = GetStringData(F_GET_STR_BT_ADDRESS);
              log(" check_info RECEIVE_RET_BT_ADDRESS str_bt_address:" + str_bt_address);
              bt_manager.pair(str_bt_address,  "1234");
          }
          if((ret_flags & RET_FLAG_CHG_LANDSCAPE) !=0){  
              send_message(MESSAGE_CHG_LANDCAPE);
          }
          if((ret_flags & RET_FLAG_REQUEST_TIME) !=0){  
              get_time();
          }
          if((ret_flags & RET_FLAG_START_DRIVER) !=0){  
              log("check_info get RET_FLAG_START_DRIVER");
              if(Config.START_UP_OTHER_APP && m_is_start_other_app == 1)
                  startAPP(m_start_app_package);
              else
                  startAPP("com.velsanex.driver");
          }
          if((ret_flags & RET_FLAG_CH_TO_PHONE) !=0){  
              get_data_from_vehicle();
          }
          if((ret_flags & RET_FLAG_EXTERNAL_FUN1) !=0){  
              get_external_fun1();
          }  
          if((ret_flags & RET_FLAG_TO_HOME) !=0){  
              log("check_info get RET_FLAG_TO_HOME");
              send_to_home();
          }    
          if((ret_flags & RET_FLAG_REQUEST_AUTH) !=0){ 
              m_auth_uid = GetStringData(F_GET_STR_REQUEST_AUTH); 
              log(" check_info RET_FLAG_REQUEST_AUTH str_auth_uid:" + m_auth_uid);
              request_auth(m_auth_uid);
          }   
          if((ret_flags & RET_FLAG_START_NAV) !=0){ 
              log(" check_info RET_FLAG_START_NAV");
              start_nav();
          }         
          if((ret_flags & RET_FLAG_SUPPORT_DISP) !=0){ 
              control_support_display(true);
          }         
          if((ret_flags & RET_FLAG_NOT_SUPPORT_DISP) !=0){ 
              control_support_display(false);
          }         
        }
        
        private void send_message(int message_type){
            Message message = new Message();
            message.what = message_type;
            check_info_handler.sendMessage(message);
        }
        
        /**
         * Builds m_box_IMEI if needed, then validates the saved license natively. Only a
         * 32-character license whose first 16 characters equal m_box_IMEI's last 16 is passed to
         * CheckStringLicense. Anything else leaves the result at 0 and starts the unlicensed
         * countdown.
         */
        private void check_box_license(){
            if(m_box_IMEI == null)
                get_product_serial();
            if(m_license_result == 0){
                String get_license_string = preferences.getString("license_string", "null");
                if(get_license_string.length() == 32){
                    // Characters 16 to 31 of the 32-character serial, which is where
                    // get_product_serial placed the device id.
                    String uid_last16 = m_box_IMEI.substring(16, 32);
                    String license_str_first16 = get_license_string.substring(0, 16);
                    log("check_box_license() uid_last16 ="+ uid_last16+"license_str_first16 =" + license_str_first16);
                    if( uid_last16.equals(license_str_first16)){
                        m_license_result = CheckStringLicense(get_license_string);
                    }
                }
                log("check_box_license() m_license_result =" + m_license_result);
                if(m_license_result ==0){
                    check_box_license_flag = true;
                    check_license_counter = 0;
                    server_check_box_license_flag = false;
                }
            }
        }
        
        /**
         * Runs check_box_license on a helper thread after an 8-second delay.
         */
        private void check_box_license_thread(){
           try{
               new Thread() {         
                   @Override
                   public void run() {
                       check_box_license_falg = true;
                       log(" check_box_license_thread run() ");
                       try {
                           Thread.sleep(8000);
                       } catch (InterruptedException e1) {
                           e1.printStackTrace();
                       }
                       check_box_license();
                       check_box_license_falg = false;
                   }
               }.start();                     
           }catch (Exception ex) {
               log("check_box_license_thread() Exception:" + ex.getMessage());
           }
           log("-check_box_license_thread");
        }
    }

    /**
     * Accessory-path poller. It turns native display-info and display-support flags into actions
     * every 100 ms and checks the permitted apps while connected.
     */
    private class Jni1CheckInfoThread extends Thread {
        private boolean continueRunning = true;        
        @Override
        public void run() {
            log("+Jni1CheckInfoThread run() ");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (continueRunning) {
                try{
                    check_info();
                    if(m_connected && Config.ONLY_SHOW_PERMIT_APP){
                        check_top_running_app();
                    }
                    sleep(100);
                }catch(InterruptedException e1){
                    e1.printStackTrace();
                }
            }
            log(" Jni1CheckInfoThread exit ");
        }
        
        public void cancel() {
            continueRunning = false;
        }
        
        private void check_info(){
            int ret_flags = GetInfoProcess();
            // Display info ready: queued info packets are sent, the copyagent marker is removed,
            // and the link is marked connected. No MESSAGE_CONNECTED is posted here, because the
            // READY branch of handler does this path's setup.
            if((ret_flags & RET_FLAG_JNI1_DISP_INFO) !=0){
                send_info();
                delete_file("/data/data/"+getPackageName()+"/files/copyagent");
                m_connected = true;
                set_connect_flag();
            }   
            if((ret_flags & RET_FLAG_JNI1_SUPPORT_DISP) !=0){ 
                control_support_display(true);
            }         
            if((ret_flags & RET_FLAG_JNI1_NOT_SUPPORT_DISP) !=0){ 
                control_support_display(false);
            }         
        }
    }
    
    /**
     * Byte lengths that check_uid and check_upw require. Any other length fails the check before
     * any arithmetic runs.
     */
    private static final int CONNECTED_UID_NUM_LEN = 20;
    private static final int CONNECTED_UPW_NUM_LEN = 20;
        
    /**
     * A one-shot worker. The caller must call set_connect_type before start(), and run() performs
     * only the request for that type. Results go back to native code or preferences, or appear as
     * toasts.
     */
    private class ConnectServerThread extends Thread {
        /**
         * One of the CONNECT_TYPE_* values, default CONNECT_TYPE_CHECK. A value matching no type
         * makes run() do nothing.
         */
        private int connect_type = 0;  
        private static final int CONNECT_TYPE_CHECK = 0;
        private static final int CONNECT_TYPE_RET_PW = 1;
        private static final int CONNECT_TYPE_GET_LICENSE = 2;
        private static final int CONNECT_TYPE_CHECK_APP = 4;
        private static final String TAG_SUCCESS = "success";
        private static final String TAG_UCODE = "ucode";
        private static final String TAG_CLIENT_MID = "client_mid";
        private static final String TAG_CLIENT_SOFT_VER = "client_soft_ver";
        private static final String TAG_UCLIENT = "uclient";
        private static final String TAG_PLATFORM = "platform";
        private static final String TAG_CLIENT_SYS = "client_sys";
        private static final String TAG_SERVER_SYS = "server_sys";
        private static final String TAG_SERVER_MODEL = "server_model";
        private static final String TAG_SERVER_SOFT_VER = "server_soft_ver";
        private static final String TAG_MESSAGE = "message";
        private static final String TAG_NEW_CP = "ret_new_cp";
        private static final String TAG_CP_STATE = "cp_state";
        private static final String TAG_APP_VERSION = "app_version";
        private static final String TAG_APP_NAME = "app_name";
        private static final String TAG_NEW_PW = "new_pw";
        
        JsonUtils jsonUtils = new JsonUtils();
        @Override
        public void run() {
            log(" ConnectServerThread run() start ");
            // The verify request waits 2 seconds before posting.
            if(connect_type == CONNECT_TYPE_CHECK){
                try {                    
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    log(" ConnectServerThread sleep InterruptedException ");
                    e1.printStackTrace();
                }
                get_server_verify();
            }else if(connect_type == CONNECT_TYPE_RET_PW){
                return_pw_state();  
            }else if(connect_type == CONNECT_TYPE_GET_LICENSE){
                get_server_license();
            }else if(connect_type == CONNECT_TYPE_CHECK_APP){
                get_app_version();
            }
            
            log(" ConnectServerThread exit ");
        }

        /**
         * Posts the vehicle's identity, versions and this phone's model and SDK. A non-zero
         * success is passed to ServerResult and the resulting packet is written. JSON or other
         * errors are only logged.
         */
        private void get_server_verify(){
            log("+get_server_verify() ");
            String str_uid;
            String str_mid;
            try{
                // Box builds identify themselves by m_box_IMEI rather than by the uid the vehicle
                // sent.
                if(Config.USE_IN_ANDROID_BOX)
                    str_uid = m_box_IMEI;
                else
                    str_uid = GetStringData(F_GET_STR_UID);
                str_mid = GetStringData(F_GET_STR_MID);
                
                String str_client_ver = GetStringData(F_GET_STR_SOFT_VER);              
                String str_client_id = GetStringData(F_GET_STR_CLIENT);
                String str_platform = GetStringData(F_GET_STR_PLATFORM);
                String str_sys_id = GetStringData(F_GET_STR_SYS);
                String phone_model = Build.MODEL;
                String phone_sys = Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
                String str_server_ver = packageVersion();
                
                log(" get_server_verify str_uid: " + str_uid);
                log(" get_server_verify str_mid: " + str_mid);
                log(" get_server_verify str_client_ver: " + str_client_ver);
                log(" get_server_verify str_client_id: " + str_client_id);
                log(" get_server_verify str_platform: " + str_platform);
                log(" get_server_verify str_sys_id: " + str_sys_id);
                log(" get_server_verify phone_model: " + phone_model);
                log(" get_server_verify phone_sys: " + phone_sys);
                log(" get_server_verify str_server_ver: " + str_server_ver);
                
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair(TAG_UCODE, str_uid));
                params.add(new BasicNameValuePair(TAG_CLIENT_MID, str_mid));
                params.add(new BasicNameValuePair(TAG_CLIENT_SOFT_VER, str_client_ver));
                params.add(new BasicNameValuePair(TAG_UCLIENT, str_client_id));
                params.add(new BasicNameValuePair(TAG_PLATFORM, str_platform));
                params.add(new BasicNameValuePair(TAG_CLIENT_SYS, str_sys_id));
                params.add(new BasicNameValuePair(TAG_SERVER_SYS, phone_sys));
                params.add(new BasicNameValuePair(TAG_SERVER_MODEL, phone_model));
                params.add(new BasicNameValuePair(TAG_SERVER_SOFT_VER, str_server_ver));
                    
                // getting JSON Object
                JSONObject json = jsonUtils.post_info("android_connect/verify_user.php",params); 
                
                // check for success tag
                int success = json.getInt(TAG_SUCCESS);
                String str_message = json.getString(TAG_MESSAGE);
                              
                if (success == 0) {
                    log(" get_server_verify fail  :" + success+", message:"+str_message);
                } else {
                    log(" get_server_verify success :" + success+", message:"+str_message);
                    // Only a non-zero success reaches native code. On failure the vehicle is told
                    // nothing.
                    ServerManager.this.ServerResult(success);
                    if(m_SendScreenThread != null){
                        synchronized(m_SendScreenThread){
                            byte[] write_screen_data = GetSendInfo();
                            if(accessoryManager != null)
                                accessoryManager.write(write_screen_data);
                        }
                    }
                }

            }catch (JSONException e) {
                log(" get_server_verify JSONException ");
                e.printStackTrace();
            }catch (Exception e){
                log(" get_server_verify Exception ");
                e.printStackTrace();               
            }
        }       

        /**
         * Reports whether native code accepted the new code, sending IsNewCPok's result as a
         * decimal string.
         */
        private void return_pw_state(){
            try{
                String str_uid = GetStringData(F_GET_STR_UID);
                String str_new_cp = GetStringData(F_GET_STR_NEW_CP);
                
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                int temp_state = IsNewCPok();
                String temp_state_str = String.valueOf(temp_state); 
                params.add(new BasicNameValuePair(TAG_UCODE, str_uid));
                params.add(new BasicNameValuePair(TAG_NEW_CP, str_new_cp));
                params.add(new BasicNameValuePair(TAG_CP_STATE, temp_state_str));
                   
                // getting JSON Object
                JSONObject json = jsonUtils.post_info("android_connect/return_pw_state.php",params); 
                
                // check for success tag
                int success = json.getInt(TAG_SUCCESS);
                String str_message = json.getString(TAG_MESSAGE);
                              
                if (success == 1) {
                    log(" return_pw_state success "+str_message);
                } else {
                    log(" return_pw_state fail  :" + success+"message:"+str_message);
                }
            }catch (JSONException e) {
                log(" return_pw_state JSONException ");
                e.printStackTrace();
            }catch (Exception e){
                log(" return_pw_state Exception ");
                e.printStackTrace();  
            }
        }
       
        /**
         * Requests a license for the stored userid and userpw. result picks the final toast: 0 for
         * a connection or JSON error, 1 for success, 2 when the local format check fails, and 3
         * when the server refuses.
         */
        private void get_server_license(){
            int result = 0;
            try{
                String str_uid = ServerManager.this.preferences.getString("userid", "");
               String str_upw = ServerManager.this.preferences.getString("userpw", "");
                // Both values must pass their check-digit test before any request is sent, so
                // malformed input makes no network call.
                if(check_uid(str_uid) && check_upw(str_upw)){
               
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair(TAG_UCODE, str_uid));
                
                // getting JSON Object
                JSONObject json = jsonUtils.post_info("android_connect/get_license.php",params); 
                
                // check for success tag
                int success = json.getInt(TAG_SUCCESS);
                String str_message = json.getString(TAG_MESSAGE);
                String str_new_pw = json.getString(TAG_NEW_PW);
                              
                if (success == 1) {
                    result = 1;
                    log(" get_server_license success "+str_message);
                    // The new password from the reply goes to native code, and a result of 1
                    // produces a packet for the vehicle.
                    if(ServerLicense(str_uid,str_upw,str_new_pw) == 1){
                        if(m_SendScreenThread != null){
                            synchronized(m_SendScreenThread){
                                byte[] write_screen_data = GetSendInfo();
                                if(accessoryManager != null)
                                    accessoryManager.write(write_screen_data);
                            }
                        }
                    }
                } else {
                    result = 3;
                    log(" get_server_license fail  :" + success+"message:"+str_message);
                }
                }else
                    result = 2; 
            }catch (JSONException e) {
                result = 0;
                log(" get_server_license JSONException ");
                e.printStackTrace();
            }catch (Exception e){
                result = 0;
                log(" get_server_license Exception ");
                e.printStackTrace();  
            }
            switch(result){
              case 0:
                 ServerManager.this.showTextOnScreen("Can not connect server!",true);
                 break;
              case 1:
                  ServerManager.this.showTextOnScreen("success!get license!",true);
                  break;
              case 2:
                  ServerManager.this.showTextOnScreen("wrong user ID or password! error: 2",true);
                  break;
              case 3:
                  ServerManager.this.showTextOnScreen("wrong user ID or password! error: 3",true);
                  break;
            }
        }

        /**
         * Must be called before start(), because run() reads connect_type only once.
         */
        public void set_connect_type(int type){
            connect_type = type;
        }
        
        /**
         * Checks a 20-byte uid against its last four bytes. Each group of four bytes is summed,
         * mapped through (sum + a) * b - c, reduced mod 16 and turned into an ASCII hex digit.
         */
        private boolean check_uid(String uid){
            boolean ret_val = false;
            int[] temp_array = new int[4];
            byte[] b_uid =  uid.getBytes();
            log(" check_uid  length :" + b_uid.length);
            if(b_uid.length == CONNECTED_UID_NUM_LEN){
                temp_array[0] = (int)b_uid[0]+ (int)b_uid[1]+ (int)b_uid[2]+ (int)b_uid[3];
                temp_array[1] = (int)b_uid[4]+ (int)b_uid[5]+ (int)b_uid[6]+ (int)b_uid[7];
                temp_array[2] = (int)b_uid[8]+ (int)b_uid[9]+ (int)b_uid[10]+ (int)b_uid[11];
                temp_array[3] = (int)b_uid[12]+ (int)b_uid[13]+ (int)b_uid[14]+ (int)b_uid[15];
                // A worked case for the first group: sixteen '0' bytes sum to 192, then (192 + 5)
                // * 13 - 3 = 2558, and 2558 % 16 = 14, which becomes 'E'.
                temp_array[0] = temp_array[0] + 5;
                temp_array[0] *= 13;
                temp_array[0] -= 3;
                temp_array[1] = temp_array[1] + 7;
                temp_array[1] *= 11;
                temp_array[1] -= 5;
                temp_array[2] = temp_array[2] + 3;
                temp_array[2] *= 19;
                temp_array[2] -= 1;
                temp_array[3] = temp_array[3] + 1;
                temp_array[3] *= 7;
                temp_array[3] -= 2;
                // Values 0 to 9 become '0' to '9' (48 upward), and 10 to 15 become 'A' to 'F' (65
                // upward).
                for(int i =0; i<4; i++){
                    temp_array[i] %= 16;
                    if(temp_array[i] < 10)
                        temp_array[i] += 48;
                    else{
                        temp_array[i] -= 10;
                        temp_array[i] += 65;
                    }
                }
                if( temp_array[0] == (int)b_uid[16]
                      && temp_array[1] == (int)b_uid[17]
                      && temp_array[2] == (int)b_uid[18]
                      && temp_array[3] == (int)b_uid[19])
                     ret_val = true;

            }
            return ret_val;
        }
        
        /**
         * Uses the same scheme as check_uid with different constants. A 20-byte value passes only
         * when its last four bytes match the digits computed from the first sixteen.
         */
        private boolean check_upw(String upw){
            boolean ret_val = false;
            int[] temp_array = new int[4];
            byte[] b_upw =  upw.getBytes();
            log(" check_uid  length :" + b_upw.length);
            if(b_upw.length == CONNECTED_UPW_NUM_LEN){
                temp_array[0] = (int)b_upw[0]+ (int)b_upw[1]+ (int)b_upw[2]+ (int)b_upw[3];
                temp_array[1] = (int)b_upw[4]+ (int)b_upw[5]+ (int)b_upw[6]+ (int)b_upw[7];
                temp_array[2] = (int)b_upw[8]+ (int)b_upw[9]+ (int)b_upw[10]+ (int)b_upw[11];
                temp_array[3] = (int)b_upw[12]+ (int)b_upw[13]+ (int)b_upw[14]+ (int)b_upw[15];
                temp_array[0] = temp_array[0] + 1;
                temp_array[0] *= 15;
                temp_array[0] -= 3;
                temp_array[1] = temp_array[1] + 1;
                temp_array[1] *= 23;
                temp_array[1] -= 5;
                temp_array[2] = temp_array[2] + 1;
                temp_array[2] *= 9;
                temp_array[2] -= 1;
                temp_array[3] = temp_array[3] + 1;
                temp_array[3] *= 17;
                temp_array[3] -= 2;
                for(int i =0; i<4; i++){
                    temp_array[i] %= 16;
                    if(temp_array[i] < 10)
                        temp_array[i] += 48;
                    else{
                        temp_array[i] -= 10;
                        temp_array[i] += 65;
                    }
                }
                if( temp_array[0] == (int)b_upw[16]
                      && temp_array[1] == (int)b_upw[17]
                      && temp_array[2] == (int)b_upw[18]
                      && temp_array[3] == (int)b_upw[19])
                     ret_val = true;

            }
            return ret_val;
        }
        
        /**
         * Fetches the server's latest app version and name and saves them to preferences when
         * success is 1.
         */
        private void get_app_version(){
            try{
                log("+get_app_version ");
               
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // A placeholder pair, so the post carries at least one parameter.
                params.add(new BasicNameValuePair("unuse", "unuse"));
                JSONObject json = jsonUtils.post_info("android_connect/app_update.php",params); 
                
                // check for success tag
                int success = json.getInt(TAG_SUCCESS);
                String str_message = json.getString(TAG_MESSAGE);
                int server_app_ver = json.getInt(TAG_APP_VERSION);
                String server_app_name = json.getString(TAG_APP_NAME);
                              
                if (success == 1) {
                    log(" get_app_version server_app_ver  :" + server_app_ver +"server_app_name:"+server_app_name);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("server_app_ver", server_app_ver);
                    editor.putString("server_app_name", server_app_name);
                    editor.commit();
                } else {
                    log(" get_app_version fail  :" + success+"message:"+str_message);
                }
            }catch (JSONException e) {
                log(" get_app_version JSONException ");
                e.printStackTrace();
            }catch (Exception e){
                log(" get_app_version Exception ");
                e.printStackTrace();  
            }
        }
    }
    
    /**
     * Accessory-path frame pump. It pulls captured screen data from native code and writes it to
     * the accessory, paced by send_wait_time, and parks while m_screen_pause is set.
     */
    private class SendScreenThread extends Thread {
        private boolean continueRunning = true;
        int rotation_counter = 0;
        /**
         * run() holds this thread's own monitor for its whole life and releases it only inside
         * wait(). That is what makes wait() legal, and it means other threads' synchronized writes
         * happen only while this thread is waiting.
         */
        @Override
        public synchronized void run() {
            log("+SendScreenThread run() ");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);         
            while (continueRunning) {
                try{
                    CheckScreenBuf();
                    // Records the pause state before waiting, so the SCREEN_START branch knows a
                    // notify is needed. After waking, it discards frames captured during the
                    // pause.
                    if(m_screen_pause){     //outside of agent, not send screen
                        send_data_state = SEND_DATA_PAUSE;
                        if(Config.DEBUG_LONG_RUN_TEST)
                            log(" SendScreenThread -pause; ");
                        wait();
                        if(Config.DEBUG_LONG_RUN_TEST)
                            log(" SendScreenThread after SEND_DATA_PAUSE wait(); " );
                        send_data_state = SEND_DATA_IDLE;
                        CheckScreenBuf();
                        clear_old_screen_data();
                    }else{
                        // A non-zero result means a frame batch is ready. All its chunks are
                        // written, and DataSendFinish closes the batch.
                        int is_empty = ExtractScreenFIFO();
                        if(is_empty != 0){
                            long startTime = System.currentTimeMillis();
                            while(IsScreenDataEmpty() == 0){
                                send_data();
                            }
                            DataSendFinish();
                            long endTime = System.currentTimeMillis();
                            // Time already spent is subtracted from the frame budget. For example,
                            // with 50 ms and a 12 ms send the thread waits 38 ms, and a 60 ms send
                            // waits only 3 ms. If the clock moved backward, the elapsed time
                            // counts as 0 and the full budget is waited.
                            long timeout = 0;
                            if (endTime > startTime)
                                timeout = endTime - startTime;
                            
                            if(Config.DEBUG_LONG_RUN_TEST)
                                log("SendScreenThread send timeout = " + timeout );
                            
                            if(timeout < send_wait_time)
                                wait(send_wait_time - timeout);
                            else
                                wait(3);
                        }else{
                            if(Config.DEBUG_LONG_RUN_TEST)
                                log(" SendScreenThread -FIFO empty; ");
                            // With no frame ready, it polls again after 3 ms.
                            wait(3);
                        }
                        
                    }
                    // Runs after every pass, including the one right after a pause.
                    check_rotation();
                }catch(InterruptedException e1){
                    log("SendScreenThread InterruptedException ");
                    e1.printStackTrace();
                }
            }
            log(" SendScreenThread exit ");
        }
        
        public void cancel() {
            continueRunning = false;
        }
        
        /**
         * Frames are always taken from native code, but they are written only while connected.
         * Frames taken while disconnected are dropped.
         */
        private void send_data(){
            byte[] write_screen_data = GetScreen();
            if(m_connected)
                accessoryManager.write(write_screen_data);
        }       
        /**
         * Slower to react than CheckInfoThread's version: six passes in a row must differ before
         * SetRotation.
         */
        private void check_rotation(){
            int temp_rotation = mDisplay.getRotation();
            
            if(last_rotation != temp_rotation){
                rotation_counter ++;
                if(rotation_counter > 5){
                    last_rotation = temp_rotation;
                    rotation_counter = 0;
                    SetRotation(temp_rotation);
                }
            }
            else
                rotation_counter = 0;
        }
        
        /**
         * Drains every batch queued during the pause without writing any of it, so the vehicle
         * receives only frames captured after the resume.
         */
        private void clear_old_screen_data(){
            log("+SendScreenThread:clear_old_screen_data");
            while(ExtractScreenFIFO() != 0){
                while(IsScreenDataEmpty() == 0){
                    byte[] write_screen_data = GetScreen();
                    log("SendScreenThread:clear_old_screen_data write_screen_data = " +write_screen_data);
                    DataSendFinish();
                }
            }
        }
    } 

    /**
     * After 1 second, broadcasts the current link state so box-side listeners learn it after a
     * service start.
     */
    private void box_refresh_connect_state(){
        try{
            new Thread() {
                @Override
                public void run() {
                    log(" box_refresh_connect_state run() ");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    Intent intent;
                    if(m_connected )
                        intent = new Intent(msg_connected );
                    else
                        intent = new Intent(msg_disconnect );
                    sendBroadcast(intent);
                    log(" box_refresh_connect_state run() exit ");
                }
            }.start();                     
        }catch (Exception ex) {
            log("box_refresh_connect_state() Exception:" + ex.getMessage());
        }
        log("-box_refresh_connect_state");
    }
    
    private void send_to_home(){
        Intent intent = new Intent(msg_to_home);
        sendBroadcast(intent);
        log("-send_to_home");
    }
    
    /**
     * Launches the navigation package named in the first column of the provider's first row. The
     * value "system" opens a geo intent instead. A null cursor returns without launching, and an
     * empty result keeps the single-space default, which startAPP reports as not found.
     */
    private void start_nav(){
        String nav_package = " ";
        log("+start_nav");
        ContentResolver contentResolver = getContentResolver();
        try{
            Cursor cursor = contentResolver.query(CONTENT_URI, null, null, null, null);
            if(cursor == null)
                return;
            if(cursor.moveToFirst())
                nav_package = cursor.getString(0);
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        log("start_nav, nav_package = " + nav_package);
        if(nav_package != null){
            if(nav_package.equals("system"))
                start_system_nav();
            else
                startAPP(nav_package);
        }
    }
    
    private void send_send_box_reset_usb(){
        Intent intent = new Intent(msg_box_reset_usb);
        sendBroadcast(intent);
        log("-send_send_box_reset_usb");
    }
    
    /**
     * Saves the day of the month and the seconds since midnight. For example, 10:00:00 is saved as
     * 36000. set_send_connectd compares a reconnect against these values.
     */
    public void disconnect_set_start_driver_flag(){
        if(Config.RECONNECT_NOT_START_DRIVER){
            Time t = new Time();
            t.setToNow();
            int date = t.monthDay;
            int second = t.hour * 3600 + t.minute * 60 + t.second;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("last_disconnect_date", date);
            editor.putInt("last_disconnect_second", second);
            editor.commit();
        }
    }
    
    /**
     * After 30 seconds, ends the process if no connection has been made. This keeps the service
     * from lingering on models flagged to close after disconnect.
     */
    public void check_close_app(){
        log("+check_close_app");
        try{
            new Thread() {         
                @Override
                public void run() {
                    log(" check_close_app run() ");
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if(!m_connected){
                        log(" check_close_app System.exit(0) ");  
                        System.exit(0);
                    }
                    log(" check_close_app run() exit ,m_connected:"+ m_connected);
                }
            }.start();                     
        }catch (Exception ex) {
            log("check_close_app() Exception:" + ex.getMessage());
        }
        
    }
    
    /**
     * A result of 1 is saved together with the package. Any other result changes only the
     * in-memory field, so values saved from an earlier 1 come back at the next onCreate.
     */
    public void get_external_fun1(){
        m_is_start_other_app = IsStartupOtherApp();
        if(m_is_start_other_app == 1){
            m_start_app_package = GetStringData(F_GET_STR_START_PACKAGE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("is_start_other_app", m_is_start_other_app);
            editor.putString("start_app_package", m_start_app_package);
            editor.commit();
        }
        log("get_external_fun1 m_is_start_other_app=" + m_is_start_other_app + "m_start_app_package =" + m_start_app_package);
        
    } 
    
    /**
     * Starts a ConnectServer of type 2 for the uid. The phone identity string is sent only when
     * the auth_mode preference is 1, and "null" is sent otherwise.
     */
    void request_auth(String uid){
        ConnectServer connect_server_thread= new ConnectServer(this);
        connect_server_thread.set_connect_type(2);
 		connect_server_thread.set_auth_uid(uid);
        if(preferences.getInt("auth_mode", 0) == 1)
            connect_server_thread.set_phone_mime(phone_mime_str);
        else
            connect_server_thread.set_phone_mime("null");
 		connect_server_thread.start();       
    }
    
    /**
     * Type 4 is the box authorization request. It sends only the uid.
     */
    void request_box_auth(String uid){
        ConnectServer connect_server_thread= new ConnectServer(this);
        connect_server_thread.set_connect_type(4);
 		connect_server_thread.set_auth_uid(uid);
 		connect_server_thread.start();       
    } 
    
    /**
     * Joins the model and the telephony device id with a dot. A debug Config flag replaces it with
     * a fixed string.
     */
    void get_phone_mime(){
        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(Config.DEBUG_CHELIAN_4S_AUTH ){
            phone_mime_str = "CHELIAN.123412341234123";
        }else
            phone_mime_str = Build.MODEL + "." + TelephonyMgr.getDeviceId();
    }

    /**
     * Passes the result and serial to native code. On the accessory path it then writes the
     * resulting packet under the send-thread monitor.
     */
    void send_return_auth(int result,String serial){
        SetAuthResult(result, serial);
        if(m_SendScreenThread != null){
            synchronized(m_SendScreenThread){
                byte[] write_screen_data = GetSendInfo();
                if(accessoryManager != null)
                    accessoryManager.write(write_screen_data);
            }
        }
    }
    
    /**
     * Type 3 reports a newly created serial, together with the uid and phone identity, to the
     * server.
     */
    void send_server_auth_success(String uid, String license_str){
        ConnectServer connect_server_thread= new ConnectServer(this);
        connect_server_thread.set_connect_type(3);
        connect_server_thread.set_auth_uid(uid);
        connect_server_thread.set_phone_mime(phone_mime_str);
        connect_server_thread.set_license_serial(license_str);
        connect_server_thread.start();
    }
    
    /**
     * The stored string is what check_box_license later validates against m_box_IMEI.
     */
    void save_box_license(String license_str){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("license_string", license_str);
        editor.commit();
    }
    
    /**
     * Type 5 is the box version of the success report, carrying the uid and serial without phone
     * identity.
     */
    void send_server_box_auth_success(String uid, String license_str){
        ConnectServer connect_server_thread= new ConnectServer(this);
        connect_server_thread.set_connect_type(5);
        connect_server_thread.set_auth_uid(uid);
        connect_server_thread.set_license_serial(license_str);
        connect_server_thread.start();
    }
    
    /**
     * Mirrors m_connected into the connect_flag preference, as "connected" or "disconnect", so
     * readers of the shared preferences can see the link state.
     */
    void set_connect_flag(){
        SharedPreferences.Editor editor = preferences.edit();
        if(m_connected)
            editor.putString("connect_flag", "connected");
        else
            editor.putString("connect_flag", "disconnect");
        editor.commit();
    }
    
    /**
     * Fires a geo ACTION_VIEW intent. NEW_TASK is required because the activity starts from a
     * Service context. If no app handles it, the exception shows the not_found toast.
     */
    void start_system_nav(){
        String uriStr = "geo:0,0"; 
        try { 
            Uri mUri; 
 
            mUri = Uri.parse(uriStr); 
            Intent intent = new Intent(Intent.ACTION_VIEW, mUri); 
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent); 
        } 
        catch (Exception e) { 
            showTextOnScreen(res.getString(R.string.not_found),false);
            log("start_system_nav() Exception:" + e.getMessage());
        } 
    }

    /**
     * Starts a fixed activity class inside the given package, found by appending a class name to
     * the package name. It does nothing if the package is not installed.
     */
    private void start_chelian_app(String appPackageName){
        PackageInfo packageinfo = null;
        log("+start_chelian_app");
        try {
            packageinfo = getPackageManager().getPackageInfo(appPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                log("start_chelian_app() Exception:" + e.getMessage());
              }
            if(packageinfo != null){
                    String MenuActivity_str = appPackageName + ".ui.home.HMainMenuActivity";
                    Intent intent=new Intent();
                    ComponentName comp = new ComponentName(appPackageName,MenuActivity_str);
                    intent.setComponent(comp);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // extras that start the app in landscape mode
                    Bundle bundle=new Bundle();
                    bundle.putString("flag", "hengping");
                    bundle.putString("float", "dismiss");
                    intent.putExtras(bundle);
                    startActivity(intent);
                    log("-start_chelian_app");
                         }
     }

    /**
     * After 3 seconds, rebroadcasts a show request if the vehicle was not asked to show in the
     * meantime. It uses the same action and flag 1 that the receiver handles.
     */
    private void chelian_resend_request_show(){
        try{
            new Thread() {
                @Override
                public void run() {         
                    log(" chelian_resend_request_show run() ");
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if(!m_is_get_request_show){
                        log(" chelian_resend_request_show run() sendBroadcast ");
                        Intent intent = new Intent(msg_trans_control_show);
                        intent.putExtra("flag", 1);
                        sendBroadcast(intent);                       
                    } 
                    log(" chelian_resend_request_show run() exit ");
                }
            }.start();                     
        }catch (Exception ex) {
            log("chelian_resend_request_show() Exception:" + ex.getMessage());
        }
        log("-chelian_resend_request_show");  
    }
    
    /**
     * Sizes the array as the row count plus two, fills it from the first column, and then appends
     * the settings package and the fixed driver package. For example, 3 rows give a 5-entry array.
     * A null cursor leaves the field null.
     */
    private void get_driver_add_app_list(){
        ContentResolver contentResolver = this.getContentResolver(); 
        try{
            Cursor cursor = contentResolver.query(DRIVER_ADD_APPS_URI, null, null, null, null);
            if(cursor != null){
            int list_count = cursor.getCount()+2;
            m_driver_permit_apps = new String[list_count];
            int i = 0;
            if(cursor.moveToFirst()){
                do{
                    String app_str = cursor.getString(0);
                    // The bound check keeps at least two free slots for the fixed entries.
                    if(i < list_count-2)
                        m_driver_permit_apps[i++] = app_str;
                }while(cursor.moveToNext());
            }
            m_driver_permit_apps[i++] = "com.android.settings";
            m_driver_permit_apps[i++] = "com.velsanex.driver";
            cursor.close();
            }
        }catch(Exception e){
            e.printStackTrace();      
        }
    }
    
    /**
     * Waits 1 second on a helper thread and then sends SHOW through control_show_permit_app, which
     * drops it if SHOW was already sent.
     */
    private void delay_send_permit_app_show(){
        try{
            new Thread() {
                @Override
                public void run() {         
                    log(" delay_send_permit_app_show run() ");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    control_show_permit_app(PERMIT_APP_SHOW);
                    log(" delay_send_permit_app_show run() exit ");
                }
            }.start();                     
        }catch (Exception ex) {
            log("delay_send_permit_app_show() Exception:" + ex.getMessage());
        }
        log("-delay_send_permit_app_show");  
    }
    
    /**
     * Queries usage stats for the last 2 seconds and returns the package with the latest
     * getLastTimeUsed. It returns null when the list is empty or null, for example without usage
     * access, and also on any exception.
     */
    private String getForegroundApp(){  
        String currentApp = null;  
        try{  
            long ts = System.currentTimeMillis();  
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);  
            log("getForegroundApp usageStatsManager=" +usageStatsManager  + ", ts= " + ts);
            List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, ts - 2000, ts);  
            log("getForegroundApp, queryUsageStats=" +queryUsageStats); 
            if (queryUsageStats == null || queryUsageStats.isEmpty()) {    
                return null;  
            }  
              
            UsageStats recentStats = null;  
            for (UsageStats usageStats : queryUsageStats) {    
                if (recentStats == null || recentStats.getLastTimeUsed() < usageStats.getLastTimeUsed()) {  
                    recentStats = usageStats;  
                }  

            }  
            currentApp = recentStats.getPackageName();  
        }catch (Exception e){ 
            currentApp = null;  
        }  
        return currentApp;  
    }

    /**
     * Returns true unless the GET_USAGE_STATS app-op is MODE_ALLOWED for this package, so a
     * default or ignored mode also counts as needing permission.
     */
    public boolean needPermissionForBlocking(Context context){
        try {
             PackageManager packageManager = context.getPackageManager();
             ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
             AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
             int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, 
                     applicationInfo.uid, applicationInfo.packageName);
             return (mode != AppOpsManager.MODE_ALLOWED);
          } catch (PackageManager.NameNotFoundException e) {
             return true;
          }
    }
    
    /**
     * Runs on every onStartCommand when permitted-app checking is enabled at level 21 or above. It
     * opens the usage-access settings screen as a new task until access is granted.
     */
    private void open_permission_for_blocking(){
        if(Config.ONLY_SHOW_PERMIT_APP && m_sdk_num >= 21){
            if(needPermissionForBlocking(this)){
               log("ServerManager:onCreate needPermissionForBlocking true");
               Intent intent_usage = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
               intent_usage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               startActivity(intent_usage); 
           }else{
               log("ServerManager:onCreate needPermissionForBlocking false");
           }
        }
    }
}

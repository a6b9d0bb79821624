/*
 * Holds the app's build-wide switches as mutable static fields that any class may read.
 * init_config first picks one of two debug presets from _DEBUG_, then adjusts feature flags for
 * the single platform id in SUPPORT_PLATFORM. Flags it does not touch keep their field
 * initializers. It must run before the debug flags are read, since those have no initializer and
 * stay false until then.
 */
package com.velsanex.phonelinkserver;

public class Config {
	
	/**
	 * Picks which debug preset init_config applies. Being true, it turns on DEBUG_OUTPUT and with
	 * it DebugLogcat output.
	 */
	private static boolean _DEBUG_ = true;
	public static boolean DEBUG_OUTPUT;
	public static boolean ROOT_DEBUG;
	public static boolean DEBUG_NO_BT;
	public static boolean DEBUG_RUN_COPY;
	public static boolean DEBUG_LONG_RUN_TEST;
	public static boolean DEBUG_LOG_TO_SD;
	public static boolean DEBUG_ALL_USE_ADB_DRIVER;
	
	
	/**
	 * Platform ids tested by init_config's switch. Ids 0 and 46 have no case and fall to default,
	 * leaving every flag at its initializer.
	 */
	private static final int PLATFORM_ID_NULL = 0;
	public static final int PLATFORM_ID_DESAY_AMC_BOX = 34;
	private static final int PLATFORM_ID_KAIYUE_ANWEN = 5;
	private static final int PLATFORM_ID_CHANGHE_785 = 31;
	private static final int PLATFORM_ID_DONGCHEN_785 = 40;
	private static final int PLATFORM_ID_ANPUER_785 = 36;
	private static final int PLATFORM_ID_TUORUI_A6 = 16;
	private static final int PLATFORM_ID_HONGJING_2531 = 29;
	public static final int PLATFORM_ID_DESAY_RN2_PRIMA2 = 35;
	private static final int PLATFORM_ID_SANYI_2531 = 28;
	private static final int PLATFORM_ID_DESAY_AMC_DS02LOW = 1;
	private static final int PLATFORM_ID_DESAY_AMC_DS02LOW2 = 33;
	private static final int PLATFORM_ID_FEIGE_MTK3360 = 7;
	private static final int PLATFORM_ID_SHIYUAN_PRIMA2 = 4;
	private static final int PLATFORM_ID_XUGANG_MTK3360 = 8;
	private static final int PLATFORM_ID_YIGUANG_MTK3360 = 10;
	public static final int PLATFORM_ID_CHELIAN_3360 = 41;
	public static final int PLATFORM_ID_FUERDA = 50;
	public static final int PLATFORM_ID_ZHANGXUN_BOX = 42;
	private static final int PLATFORM_ID_ZHANGXUN_HULIAN_3353 = 43;
	private static final int PLATFORM_ID_PHONELINK_FREE = 44;
	public static final int PLATFORM_ID_TIANPAI_SAVE_POWER = 46;
	private static final int PLATFORM_ID_DESAY_RN2_PERMIT_APP = 47;
	public static final int PLATFORM_ID_CHELIAN_DEFAULT = 49;
	
	
    /**
     * The one platform this build targets. With value 35, init_config sets CONTROL_BT false, which
     * makes BTManager.enable and disable do nothing, and sets RECONNECT_NOT_START_DRIVER true.
     */
    public static final int SUPPORT_PLATFORM = PLATFORM_ID_DESAY_RN2_PRIMA2;
	
	/**
	 * Defaults before init_config runs. Each switch case sets only the flags it names, so calling
	 * init_config again never resets a flag its case leaves out.
	 */
	public static boolean SUPPORT_UPDATE_APP = false;//是否支持升级
	public static boolean BT_ALWAYS_CLOSE = false;//关闭蓝牙，不论之前是否打开
	public static boolean AUTO_OUT_AT_ONCE = false;
	public static boolean SETTING_BOTTOM_RIGHT_TOP = false;//设置button位于底部/右部
	public static boolean SHOW_SUPPORTED_MOBILES = false;//是否显示支持的机型
	public static boolean AGENT_ON_TMP = false;//是否在tmp文件夹下放agent
	public static boolean SUPPORT_LANDSCAPE = true;//支持横屏
	public static boolean SOME_PHONES_DEFAULT_LANDSCAPE = false;
	public static boolean BT_NOT_CLOSE = false;//不自动关闭蓝牙
	public static boolean SETTING_BOTTOM_HIDE = false;//设置隐藏主界面底部几个按键
	public static boolean ADB_DRIVER_PERMISS = false;//是否修改ADB DRIVER文件夹的权限
	public static boolean AUTO_CHECK_USE_ADB_DRVIER = true;//自动选择使用哪种方式
	public static boolean USE_GRAPHIC_DISPLAY = false;//使用图形显示
	public static boolean CONTROL_BT = true;//是否让PL控制BT的开关
	public static boolean TEMP_CHANGE_LANDSCAPE = false;//是否采取临时切换屏幕方向的方案
	public static boolean USE_LANDSCAPE_SAVE_POWER = true;//是否使用横屏省电
	public static boolean USE_IN_ANDROID_BOX = false;//是否使用在安卓盒子中
	public static boolean RECONNECT_NOT_START_DRIVER = false;
	public static boolean START_UP_OTHER_APP = false;
	public static boolean ONLY_SHOW_PERMIT_APP = false;//只显示授权的APP
	public static boolean DEBUG_OPEN_AUTH_MODE = false;
	public static boolean DEBUG_CHELIAN_4S_AUTH = false;
	
	
	
    /**
     * CPU family codes. CUR_CPU_TYPE is mutable and starts as ARM (0); init_config does not change
     * it.
     */
    public static final int CPU_TYPE_ARM = 0;
    public static final int CPU_TYPE_X86 = 1;
    public static final int CPU_TYPE_MIPS = 2;
    public static int CUR_CPU_TYPE = CPU_TYPE_ARM;
	
	public static void init_config() {
		// Both presets leave ROOT_DEBUG, DEBUG_NO_BT, DEBUG_LONG_RUN_TEST, DEBUG_LOG_TO_SD and
		// DEBUG_ALL_USE_ADB_DRIVER false. They differ only in DEBUG_OUTPUT and DEBUG_RUN_COPY.
		if (_DEBUG_) {
			DEBUG_OUTPUT = true;
			ROOT_DEBUG = false;
			DEBUG_NO_BT = false;
			DEBUG_RUN_COPY = true;
			DEBUG_LONG_RUN_TEST = false;
			DEBUG_LOG_TO_SD = false;
			DEBUG_ALL_USE_ADB_DRIVER = false;
		} else {
			DEBUG_OUTPUT = false;
			ROOT_DEBUG = false;
			DEBUG_NO_BT = false;
			DEBUG_RUN_COPY = false;
			DEBUG_LONG_RUN_TEST = false;
			DEBUG_LOG_TO_SD = false;
			DEBUG_ALL_USE_ADB_DRIVER = false;
		}
		
		// SUPPORT_PLATFORM is a compile-time constant, so only one case runs in a given build. To
		// retarget a build, change that constant rather than these cases.
		switch (SUPPORT_PLATFORM) {
		case PLATFORM_ID_CHELIAN_3360:
			SETTING_BOTTOM_HIDE = true;
			AUTO_OUT_AT_ONCE = true;
			START_UP_OTHER_APP = true;
			break;
		case PLATFORM_ID_FUERDA:
			CONTROL_BT = false;
			break;
		case PLATFORM_ID_YIGUANG_MTK3360:
			AUTO_OUT_AT_ONCE = true;
			break;
		case PLATFORM_ID_KAIYUE_ANWEN:
			BT_ALWAYS_CLOSE = false;
			SUPPORT_LANDSCAPE = false;
			break;
		case PLATFORM_ID_DONGCHEN_785:
			CONTROL_BT = false;
			break;
		case PLATFORM_ID_DESAY_RN2_PRIMA2:
			CONTROL_BT = false;
			RECONNECT_NOT_START_DRIVER = true;
			break;
		case PLATFORM_ID_ANPUER_785:
			BT_NOT_CLOSE = true;
			break;
		case PLATFORM_ID_CHANGHE_785:
			CONTROL_BT = false;
			SUPPORT_LANDSCAPE = false;
			SETTING_BOTTOM_HIDE = true;
			USE_LANDSCAPE_SAVE_POWER = false;
			break;
		case PLATFORM_ID_TUORUI_A6:
			BT_NOT_CLOSE = true;
			break;
		case PLATFORM_ID_XUGANG_MTK3360:
			BT_NOT_CLOSE = true;
			break;
		// These two ids share one set of overrides through the fall-through.
		case PLATFORM_ID_DESAY_AMC_DS02LOW:
		case PLATFORM_ID_DESAY_AMC_DS02LOW2:
			SUPPORT_UPDATE_APP = true;
			BT_ALWAYS_CLOSE = false;
			SHOW_SUPPORTED_MOBILES = true;
			SOME_PHONES_DEFAULT_LANDSCAPE = true;
			break;
		case PLATFORM_ID_FEIGE_MTK3360:
			AUTO_OUT_AT_ONCE = true;
			break;
		case PLATFORM_ID_SHIYUAN_PRIMA2:
			TEMP_CHANGE_LANDSCAPE = true;
			SUPPORT_LANDSCAPE = false;
			CONTROL_BT = false;
			break;
		case PLATFORM_ID_SANYI_2531:
			BT_NOT_CLOSE = true;
			break;
		case PLATFORM_ID_HONGJING_2531:
			SETTING_BOTTOM_HIDE = true;
			break;
		case PLATFORM_ID_ZHANGXUN_HULIAN_3353:
			BT_NOT_CLOSE = true;
			break;
		case PLATFORM_ID_ZHANGXUN_BOX:
			AUTO_OUT_AT_ONCE = true;
			USE_IN_ANDROID_BOX = true;
			USE_LANDSCAPE_SAVE_POWER = false;
			break;
		case PLATFORM_ID_PHONELINK_FREE:
			AUTO_OUT_AT_ONCE = true;
			break;
		case PLATFORM_ID_DESAY_AMC_BOX:
			AUTO_OUT_AT_ONCE = true;
			USE_IN_ANDROID_BOX = true;
			USE_LANDSCAPE_SAVE_POWER = false;
			break;
		case PLATFORM_ID_DESAY_RN2_PERMIT_APP:
			CONTROL_BT = false;
			ONLY_SHOW_PERMIT_APP = true;
			break;
		case PLATFORM_ID_CHELIAN_DEFAULT:
			SETTING_BOTTOM_HIDE = true;
			break;
		default:
			break;
		
		}
	}
}

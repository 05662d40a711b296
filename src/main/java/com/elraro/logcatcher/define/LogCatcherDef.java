/*
 * Caches device and user identifiers in static fields shared by every caller, filling each one
 * lazily on its first call and returning the cached value afterwards. The user ID comes from a
 * user session; the other values come from getSetKey, which reads one system setting by key. An
 * empty string means "not yet known", so when a lookup yields null or empty the field is left
 * empty and the next call tries again. The version is kept twice: ver holds the text and vercode
 * holds a number derived from the same setting.
 */
package com.elraro.logcatcher.define;

import com.skyworth.framework.skysdk.ipc.SkyApplication;
import com.skyworth.framework.skysdk.logger.SkyLogger;
import com.elraro.system.api.TCSystemService;
import com.elraro.system.data.TCInfoSetData;
import com.elraro.system.data.TCSetData;
import com.elraro.user.api.SkyUserApi;

/** 日志抓取数据 **/
public class LogCatcherDef {
	public static String SUBMITLOG_ACTION = "com.skyworth.log.submit";
	
	public static String ACTION_IMMEDITALLY_KEY = "subimmediately";
	
	public static String pid = ""; 		// 服务器端产品ID
	public static String uid = ""; 		// 用户ID
	public static String mac = "";          // MAC地址
	public static String type = "";     // tv机型
	public static String chip = ""; // 芯片
	public static String sysversion = ""; // 系统版本信息
	public static String barcode = ""; // barcode信息
	public static String os = "Android";            // 操作系统类别
	public static String ver = "";         // 系统版本号
	public static long vercode = 0;      // 版本代码
	public static int level = 0;        // 日志级别
	public static String logtype = "";  // 日志类别
	public static String logname = "";  // 日志名称
	public static String data = "";     // 自定义数据
	
	/**
	 * Created once, on the first getUserId call, with that call's listener; listeners passed to
	 * later calls are not used for it.
	 */
	static SkyUserApi userapi = null;

	/** 获取用户ID  **/
	public static String getUserId(SkyApplication.SkyCmdConnectorListener lis) {
		// 如果取到全局变量，则跳过获取过程
		if (LogCatcherDef.uid == null || LogCatcherDef.uid.equals("")) {
			// userapi is created once. While uid is still empty, each call asks for the session
			// again.
			if (userapi == null) {
				userapi = new SkyUserApi(lis);
			}
			// A null session is turned into empty below, so the next call asks again instead of
			// returning null.
			LogCatcherDef.uid = userapi.getSession();

			if (LogCatcherDef.uid == null) {
				LogCatcherDef.uid = "";
			}

		}
		return LogCatcherDef.uid;
	}
	
	/** 获取MAC地址  **/
	public static String getMac(SkyApplication.SkyCmdConnectorListener lis) {
		// 如果取到全局变量，则跳过获取过程
		if (LogCatcherDef.mac == null || LogCatcherDef.mac.equals("")) {
			// getSetKey returns empty when the setting has no data, which leaves mac empty and
			// makes the next call look it up again.
			LogCatcherDef.mac = getSetKey(lis, "MAC");

			if (LogCatcherDef.mac == null) {
				LogCatcherDef.mac = "";
			}

		}
		return LogCatcherDef.mac;
	}
	
	/** 获取TV机型  **/
	public static String getTvType(SkyApplication.SkyCmdConnectorListener lis) {
		// 如果取到全局变量，则跳过获取过程
		if (LogCatcherDef.type == null || LogCatcherDef.type.equals("")) {
			LogCatcherDef.type = getSetKey(lis, "TYPE");
			if (LogCatcherDef.type == null) {
				LogCatcherDef.type = "";
			}

		}
		return LogCatcherDef.type;
	}
	
	/** 获取芯片  **/
	public static String getTvChip(SkyApplication.SkyCmdConnectorListener lis) {
		// 如果取到全局变量，则跳过获取过程
		if (LogCatcherDef.chip == null || LogCatcherDef.chip.equals("")) {
			LogCatcherDef.chip = getSetKey(lis, "MODEL");

			if (LogCatcherDef.chip == null) {
				LogCatcherDef.chip = "";
			}

		}
		return LogCatcherDef.chip;
	}
	
	/** 获取系统版本  **/
	public static String getSysVersion(SkyApplication.SkyCmdConnectorListener lis) {
		// 如果取到全局变量，则跳过获取过程
		if (LogCatcherDef.sysversion == null || LogCatcherDef.sysversion.equals("")) {
			LogCatcherDef.sysversion = getSetKey(lis, "TIANCIVER");

			if (LogCatcherDef.sysversion == null) {
				LogCatcherDef.sysversion = "";
			}

		}
		return LogCatcherDef.sysversion;
	}
	
	/** 获取Barcode  **/
	public static String getSysBarcode(SkyApplication.SkyCmdConnectorListener lis) {
		// 如果取到全局变量，则跳过获取过程
		if (LogCatcherDef.barcode == null || LogCatcherDef.barcode.equals("")) {
			LogCatcherDef.barcode = getSetKey(lis, "Bar_Code");

			if (LogCatcherDef.barcode == null) {
				LogCatcherDef.barcode = "";
			}

		}
		return LogCatcherDef.barcode;
	}
	
	/** 获取系统版本  **/
	public static String getCoocaaOSVer(SkyApplication.SkyCmdConnectorListener lis) {
		// 如果取到全局变量，则跳过获取过程
		if (LogCatcherDef.ver == null || LogCatcherDef.ver.equals("")) {
			LogCatcherDef.ver = getSetKey(lis, "VER");

			if (LogCatcherDef.ver == null) {
				LogCatcherDef.ver = "";
			}

		}
		return LogCatcherDef.ver;
	}
	
	/** 获取系统版本（数值形式）  **/
	public static long getCoocaaOSVerLong(SkyApplication.SkyCmdConnectorListener lis) {
		// 如果取到全局变量，则跳过获取过程
		if (LogCatcherDef.vercode == 0) {
			// Reads the same key as getCoocaaOSVer but parses it directly and does not store the
			// text in ver.
			String vertmp = getSetKey(lis, "VER");

			if (vertmp != null) {
				vertmp = vertmp.trim();
				try {
					// All dots are removed and the remaining digits are read as one number, so "
					// 5.21.3 " is trimmed to "5.21.3", becomes "5213" and then 5213.
					LogCatcherDef.vercode = Long.valueOf(vertmp.replaceAll("\\.", ""));
				}catch (Exception e) {
					// An empty or non-numeric value makes Long.valueOf throw; vercode stays 0, so
					// the next call reads and parses the setting again.
					e.printStackTrace();
				}
			}
		}
		return LogCatcherDef.vercode;
	}

	// 从TC系统获取字串信息
	private static String getSetKey(SkyApplication.SkyCmdConnectorListener lis, String Key) {
		String returnValue = "";
		SkyLogger.i("gqw-p", "@getSetKey,Key==" + Key);
		// Every call goes through the service instance for this listener; no result is cached at
		// this level.
		TCSetData tcSetData = TCSystemService.getInstance(lis).getSetData(Key);
		if (tcSetData != null) {
			// The cast requires the stored setting to be a TCInfoSetData; only its current value
			// is returned.
			TCInfoSetData tcInfoSetData = (TCInfoSetData) tcSetData;
			if (tcInfoSetData != null)
				returnValue = tcInfoSetData.getCurrent();
		}
		return returnValue;
	}
}

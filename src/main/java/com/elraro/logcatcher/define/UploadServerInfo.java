/*
 * Holds one log record to submit: package, user, device id, version fields and two free-form maps
 * for device details and payload. toString returns SkyJSONUtil's compiled text of the whole
 * object. Strings start empty and the maps start empty, not null.
 */
package com.elraro.logcatcher.define;

import com.skyworth.framework.skysdk.util.SkyJSONUtil;

import java.util.HashMap;

/** 要提交的数据格式 */
public class UploadServerInfo {
	public String pkg = ""; // 包名
	public String uid = ""; // 用户id
	public String did = ""; // 盒子mac
	public HashMap<String, String> device = new HashMap<String, String>(); // 设备型号，cpu型号，OS版本号
	public String os = ""; // Android
	public String ver = ""; // OS版本号
	public long vercode = 0; // OS版本号的数值型数，用于后台比较数值大小
	public int level = 0; // 0，1，2，3 ---日志级别
	public String type = ""; // 例如，异常以及各种行为
	public String name = ""; // 例如 成功率-1,player-1
	public HashMap<String, Object> data = new HashMap<String, Object>();  // 提交的数据信息

	public String toString() {
		return SkyJSONUtil.getInstance().compile(this);
	}
}

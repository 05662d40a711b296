/*
 * Pairs a crash digest with its stack text; toString returns SkyJSONUtil's compiled form of this
 * object.
 */
package com.elraro.logcatcher.define;

import com.skyworth.framework.skysdk.util.SkyJSONUtil;

/**
 * 上传crash日志的详细信息
 * 
 */
public class UploadCrashMsg {
	public String errorDigest;
	public String errorStack;
	
	public String toString() {
		return SkyJSONUtil.getInstance().compile(this);
	}
}

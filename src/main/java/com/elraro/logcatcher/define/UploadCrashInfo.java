/*
 * Holds the summary of one crash for upload; toString returns the text that SkyJSONUtil's compile
 * produces for this object.
 */
package com.elraro.logcatcher.define;

import com.skyworth.framework.skysdk.util.SkyJSONUtil;

/**
 * 上传crash的关键信息
 * 
 */
public class UploadCrashInfo {
	public String model;
	public String version;
	public String chip;
	public Integer num;
	public String errorDigest;
	public String mac;
	
	public String toString() {
		return SkyJSONUtil.getInstance().compile(this);
	}
}

package com.elraro.logcatcher.define;

/** 崩溃信息类型 **/
public class CrashLogInfo {
	/**
	 * Plain field holder like AppLogInfo, plus logmd5 and a logcnt count of occurrences.
	 */
	public int id;
	public String logmd5;
	public String logmsg; // 日志内容 
	public String pkgname;   // 包名
	public String productid; // id
	public String logname; // 日志名称
	public String logtype; // 日志类型
	public int loglevel; // 日志级别 0 info, 1 warning, 2 emergency
	public int issubmit; // 是否已提交
	public int logcnt; // 日志出现次数
	public int isneedrealtime; // 是否需要实时发送
}

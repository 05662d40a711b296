package com.elraro.logcatcher.define;

/** 应用日志信息 **/
public class AppLogInfo {
	/**
	 * Plain field holder. Every field is public and keeps its Java default until a caller sets it.
	 */
	public int id;
	public String logmsg; // 日志内容 
	public String pkgname;   // 包名
	public String productid; // 应用ID
	public String logname;   // 名称
	public String logtype;   // 类型， event （事件）,performance(性能)
	public int loglevel; // 0 info, 1 warning, 2 emergency
	public int issubmit; // 是否已提交
	public int isneedrealtime; // 是否需要实时发送
}

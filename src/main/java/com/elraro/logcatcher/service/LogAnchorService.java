/*
 * Records the start and end of per-package anchor keys in an anchor content provider.
 * onStartCommand turns each start or end intent into a handler message. The handler appends the
 * message's bundle to a synchronized queue, and a single-thread scheduled executor drains that
 * queue every five seconds and updates the provider. A start event whose row is marked for
 * submission has its end time refreshed and is queued again while its package is still running.
 * The executor starts when onCreate builds the handler and is shut down in onDestroy.
 */
package com.elraro.logcatcher.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.skyworth.framework.skysdk.app.SkyAppService;
import com.skyworth.framework.skysdk.logger.ServerLogInfo;
import com.skyworth.framework.skysdk.util.SkyJSONUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogAnchorService extends Service {
	
	private AnchorScheduleHandler anchorSchedule;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Building the handler also schedules the executor; onCreate runs on the main thread, so
		// the handler's messages are handled there.
		anchorSchedule= new AnchorScheduleHandler();
	}

	
	/**
	 * The bundle keys "pkgname", "achorkey" and "startorend" must match the keys that run() reads
	 * back.
	 */
	private void handlerCommand(String pkgname,String achorkey,boolean startorend){
		if (anchorSchedule != null && (anchorSchedule instanceof AnchorScheduleHandler)) {
			Message msg = new Message();
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("pkgname", pkgname);
			bundle.putString("achorkey", achorkey);
			bundle.putBoolean("startorend", startorend);
			msg.setData(bundle);
			anchorSchedule.sendMessage(msg);
		}
	}
	
	/**
	 * 启动command
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as a sticky restart may deliver, and any other action fall through to
		// START_STICKY without queuing anything.
		if (intent != null
				&& "com.skyworth.log.anchorstart".equals(intent.getAction())) {
			String pkgname = intent.getStringExtra("pkgname");
			String anchorkey = intent.getStringExtra("anchorkey");
			handlerCommand(pkgname, anchorkey, true);
		}else if (intent != null
				&& "com.skyworth.log.anchorend".equals(intent.getAction())) {
			String pkgname = intent.getStringExtra("pkgname");
			String anchorkey = intent.getStringExtra("anchorkey");
			handlerCommand(pkgname, anchorkey, false);
		}
		return START_STICKY;
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(anchorSchedule != null){
			// After shutdown no further periodic runs start, so bundles still queued are never
			// processed.
			anchorSchedule.cleanup();
		}
	}
	
	/**
	 * 调度定时任务，同步扫描本地的日志数据库
	 */
	private class AnchorScheduleHandler extends Handler {
		private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);//调度一个线程，用于定时执行任务，定时后台查询数据库
		private ScheduleRunnable mRunnable=new ScheduleRunnable();

		public AnchorScheduleHandler() {
			// The delay counts from the end of one run to the start of the next, so a slow run
			// pushes back the next one instead of overlapping it.
			executor.scheduleWithFixedDelay(mRunnable, 3, 5 , TimeUnit.SECONDS); //每隔5秒处理一次待处理的锚点
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the handler. queueBundle is synchronized because the
			// executor thread drains the same list.
			super.handleMessage(msg);
			if (msg.what == 1) {
				mRunnable.queueBundle(msg.getData());
			}
		}

		public void cleanup() {
			if (executor != null)
				executor.shutdown();
		}

		/** 调度任务实现 **/
		private class ScheduleRunnable implements Runnable {
			/**
			 * Touched only through the two synchronized methods, which the main thread and the
			 * executor thread both call.
			 */
			private LinkedList<Bundle> mHandlerList = new LinkedList<Bundle>();
			
			public ScheduleRunnable(){
				
			}
			
			public synchronized void queueBundle(Bundle bundle) {
				mHandlerList.addLast(bundle);
			}

			/**
			 * The list is copied and cleared under the lock, so run works on a snapshot; bundles
			 * queued during a run, including requeued starts, wait for the next run.
			 */
			public synchronized List<Bundle> takeBundles() {
				LinkedList<Bundle> newL = new LinkedList<Bundle>(mHandlerList);
				mHandlerList.clear();
				return newL;
			}
			
			@Override
			public void run() {
				if(anchorSchedule != null){
					List<Bundle> bundlelist = takeBundles();
					
					if(bundlelist!= null && bundlelist.size()>0){
						// A null type is treated as the table being absent, and the bundles
						// already taken are dropped rather than requeued.
						String type = getContentResolver().getType(ServerLogInfo.ANCHORLOGCHECKNOSUBMITURI);
						if(type != null){//不为空表示表存在，需要处理
							// One timestamp is shared by all end events of this run, while start
							// updates take the current time at each update.
							long endtime = System.currentTimeMillis();
							for(Bundle bundle:bundlelist){
								String pkgname = (String)bundle.get("pkgname");
								String achorkey = (String)bundle.get("achorkey");
								Boolean isstart = bundle.getBoolean("startorend");
								if(isstart){
									HashMap<String,String> pathmap = new HashMap<String, String>();//Uri传递的参数map
									pathmap.put("anchorkey", achorkey);
									pathmap.put("pkgkey", pkgname);
									// The path segment is the compiled map of anchorkey and
									// pkgkey. The query and the update build it the same way, so
									// both address the same anchor.
									String path_str = SkyJSONUtil.getInstance().compile(pathmap );

									Uri anchoruri = Uri.withAppendedPath(ServerLogInfo.ANCHORLOGCHECKNOSUBMITURI, path_str);
									String[] PROJECTION = new String[] {
											"_id", // 编号
											"anchorkey",// 锚点key
											"name",// 名称
											"needsubmit",// 是否需要提交给统计中心
											"starttime",// 开始时间
											"endtime",// 结束时间
											"extrastring",// 额外数据
									};
									Cursor anchorcursor = null;
									try {
										anchorcursor = getContentResolver().query(anchoruri, PROJECTION, null, null, null);
										 // Only the first row is read; index 3 is "needsubmit"
										 // because of the order in PROJECTION.
										 if (anchorcursor != null && anchorcursor.moveToFirst() && anchorcursor.getCount() > 0) {
												int needsubmit = anchorcursor.getInt(3);
												
												// Any other value drops the bundle without an update
												// or requeue.
												if( needsubmit == 1){//需要提交
													ContentValues values = new ContentValues();
													values.put("anchorkey", achorkey);
													values.put("name", pkgname);
													values.put("needsubmit", 1);
													values.put("endtime", System.currentTimeMillis());
													Uri anchorupdateuri = Uri.withAppendedPath(ServerLogInfo.ANCHORLOGCHECKNOSUBMITURI, path_str);
													int updatecount = getContentResolver().update(anchorupdateuri, values, null, null);
													Log.v("SERVERLOG",anchorupdateuri.toString()+" result = "+updatecount);
													// Requeuing the same bundle repeats this update on
													// each later run. For example, a start processed at
													// 3 s has its endtime moved forward at about 8 s, 13
													// s and so on until isAppRunning returns false.
													if(SkyAppService.getSkyAppService(LogAnchorService.this).isAppRunning(pkgname)){//应用仍在运行则重新排队
														queueBundle(bundle);
													}
												}
										}
									} catch (Exception e) {
										// A failed query or update drops only this bundle, and the
										// loop goes on with the next one.
										e.printStackTrace();
									} finally {
										if (anchorcursor != null) {
											anchorcursor.close();
										}
									}
								}else if(!isstart){
									// An end event sets needsubmit to 0 and the run's endtime
									// without first querying the row; the number of updated rows
									// is only logged.
									ContentValues values = new ContentValues();
									values.put("anchorkey", achorkey);
									values.put("name", pkgname);
									values.put("needsubmit", 0);
									values.put("endtime", endtime);
									HashMap<String,String> pathmap = new HashMap<String, String>();//Uri传递的参数map
									pathmap.put("anchorkey", achorkey);
									pathmap.put("pkgkey", pkgname);
									String path_str = SkyJSONUtil.getInstance().compile(pathmap );
									Uri anchorupdateuri = Uri.withAppendedPath(ServerLogInfo.ANCHORLOGCHECKNOSUBMITURI, path_str);
									try {
										int updatecount = getContentResolver().update(anchorupdateuri, values, null, null);
										Log.v("SERVERLOG",anchorupdateuri.toString()+" result = "+updatecount);
									} catch (Exception e) {
										// As for a start event, a failure affects only this bundle, and later
										// runs still come.
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
	}
}

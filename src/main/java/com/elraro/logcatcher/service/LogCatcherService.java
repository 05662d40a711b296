/*
 * Uploads pending app and crash log rows from two content providers to an HTTP log server, then
 * deletes the uploaded app rows and marks the uploaded crash rows as submitted. Once
 * onCmdConnectorInit creates the network API and the schedule handler, a timer posts a full pass
 * and the submit intent posts a pass limited to realtime rows, and the handler runs either pass
 * only while connected. Each pass reads rows on the handler's thread and hands the HTTP work to a
 * thread pool. Each task's done() then writes the result back to the provider. The row lists are
 * created in onCreate and reused by every pass.
 */
package com.elraro.logcatcher.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.skyworth.framework.skysdk.ipc.SkyService;
import com.skyworth.framework.skysdk.logger.ServerLogInfo;
import com.skyworth.framework.skysdk.properties.SkyGeneralProperties;
import com.skyworth.framework.skysdk.util.SkyJSONUtil;
import com.elraro.logcatcher.define.AppLogInfo;
import com.elraro.logcatcher.define.CrashLogInfo;
import com.elraro.logcatcher.define.LogCatcherDef;
import com.elraro.logcatcher.define.UploadCrashInfo;
import com.elraro.logcatcher.define.UploadCrashMsg;
import com.elraro.logcatcher.define.UploadServerInfo;
import com.elraro.net.api.NetApiForCommon;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.http4.HttpEntity;
import org.apache.http4.HttpResponse;
import org.apache.http4.HttpStatus;
import org.apache.http4.client.methods.HttpPost;
import org.apache.http4.entity.ByteArrayEntity;
import org.apache.http4.entity.StringEntity;
import org.apache.http4.impl.client.DefaultHttpClient;

/**
 * Runs as an IPC service whose command callbacks all return null or do nothing; its work is driven
 * by the timer and by the submit intent.
 */
public class LogCatcherService extends SkyService{
    /**
     * Filled fresh by each app-log pass; submitAppLogContent clears it before querying.
     */
    private List<AppLogInfo> apploglist;
    /**
     * Filled fresh by each crash-log pass; tasks hold the element objects, so clearing the list on
     * a later pass leaves them in place.
     */
    private List<CrashLogInfo> crashloglist;
    /**
     * A cached pool starts a thread whenever none is idle, so every crash row's request and the
     * batched app request can run at the same time.
     */
    ExecutorService submitLogThreadPool = Executors.newCachedThreadPool();
    /**
     * Stays null until onCmdConnectorInit; the handler skips every pass while it is null.
     */
    private NetApiForCommon netApi = null;
    /**
     * Null until scheduleLogSubmit runs; the timer and immeditelySubmit both check it before
     * posting.
     */
    private ScheduleLogHandler scheduleHandler;
    
    @Override
    public void onCreate() {
        // The lists must exist before any pass runs, since both submit methods call clear() on
        // them first.
        super.onCreate();
        apploglist = new ArrayList<AppLogInfo>();
        crashloglist = new ArrayList<CrashLogInfo>();
    }
    
    /**
     * The handler's constructor starts the periodic timer, so creating the handler is what begins
     * scheduled uploads.
     */
    public void scheduleLogSubmit(){
        scheduleHandler = new ScheduleLogHandler();
    }
    
    /**
     * Posts what 2, which the handler turns into a realtime-only pass; the request is dropped
     * silently when no handler exists yet.
     */
    public void immeditelySubmit(){
        if (scheduleHandler != null) {
            Message msg = new Message();
            msg.what = 2;
            scheduleHandler.sendMessage(msg);
        }
    }
    
    /**
     * Reads every app-log row, keeps only realtime rows (realtime column 1) when isimmediately is
     * true and all rows otherwise, and sends them all in one request. The issubmit column is
     * copied but never used to filter.
     */
    public void submitAppLogContent(boolean isimmediately){
        apploglist.clear();
        Cursor cursor_applog = null;
        Uri uri = ContentUris.withAppendedId(ServerLogInfo.APPLOGCONTENTURI, 0);
        String[] PROJECTION = new String[] {
                "_id",
                "issubmit",
                "realtime",
                "name",
                "productid",
                "logtype",
                "logtypename",
                "loglevel",
                "logmessage",
            };
        ContentResolver resolver = getContentResolver();
        try {
            // If the query returns null, moveToFirst throws, the catch prints the error, and the
            // list stays empty. An exception partway through the loop leaves the rows read so far,
            // and those are still submitted below.
            cursor_applog = resolver.query(uri, PROJECTION, null, null, null);
            if(cursor_applog.moveToFirst()){
                // moveToFirst only guards the empty case; the loop then addresses each row by
                // index from 0 to getCount()-1.
                for(int i = 0; i < cursor_applog.getCount(); i++){
                    cursor_applog.moveToPosition(i);
                    int id = cursor_applog.getInt(0);
                    int issubmit = cursor_applog.getInt(1);
                    int isneedrealtime = cursor_applog.getInt(2);
                    String pkgname = cursor_applog.getString(3);
                    String productid = cursor_applog.getString(4);
                    String logtype = cursor_applog.getString(5);
                    String logname = cursor_applog.getString(6);
                    int loglevel = cursor_applog.getInt(7);
                    String logmsg = cursor_applog.getString(8);
                    if(isimmediately){
                        if(isneedrealtime == 1){
                            AppLogInfo meta = new AppLogInfo();
                            meta.id = id;
                            meta.issubmit = issubmit;
                            meta.isneedrealtime = isneedrealtime;
                            meta.pkgname = pkgname;
                            meta.productid = productid;
                            meta.logtype = logtype;
                            meta.logname = logname;
                            meta.loglevel = loglevel;
                            meta.logmsg = logmsg;
                            apploglist.add(meta);
                        }
                    }else{
                        AppLogInfo meta = new AppLogInfo();
                        meta.id = id;
                        meta.issubmit = issubmit;
                        meta.isneedrealtime = isneedrealtime;
                        meta.pkgname = pkgname;
                        meta.productid = productid;
                        meta.logtype = logtype;
                        meta.logname = logname;
                        meta.loglevel = loglevel;
                        meta.logmsg = logmsg;
                        apploglist.add(meta);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                // Runs in finally, so the cursor is closed even after an exception while reading.
                if (cursor_applog != null)
                    cursor_applog.close();
            } catch (Exception ex) {
            }
        }
        
        // The task takes a copy, as the next pass clears and refills apploglist.
        if(apploglist.size() > 0){
            // Every selected row goes into one task, so a pass sends at most one app-log request.
            Callable<String> c = new AppLogTask(new ArrayList<AppLogInfo>(apploglist));
            AppLogFutureTask ft = new AppLogFutureTask(c);
            submitLogThreadPool.submit(ft);
        }
    }
    
    /**
     * Same selection rule as the app-log pass, but each crash row gets its own task and HTTP
     * request.
     */
    public void submitCrashLogContent(boolean isimmediately){
        crashloglist.clear();
        //获取本地crash日志
        Cursor cursor_crashlog = null;
        Uri uri = ContentUris.withAppendedId(ServerLogInfo.CRASHLOGCONTENTURI, 0);
        String[] PROJECTION = new String[] {
                "_id",
                "issubmit",
                "realtime",
                "name",
                "productid",
                "logtype",
                "logtypename",
                "loglevel",
                "logmessage",
                "logmsgmd5",
                "logmsgcnt",
            };
        ContentResolver resolver = getContentResolver();
         
        // A query failure is logged. It leaves nothing to submit, as a null cursor does.
        try {
            cursor_crashlog = resolver.query(uri, PROJECTION, null, null, null);
        } catch (Exception e){
            e.printStackTrace();
        }
        // moveToFirst returning false means no rows, so the list stays empty and no task is
        // submitted.
        if(cursor_crashlog != null && cursor_crashlog.moveToFirst()){
             for(int i = 0; i < cursor_crashlog.getCount(); i++){
                  cursor_crashlog.moveToPosition(i);
                  int id = cursor_crashlog.getInt(0);
                  int issubmit = cursor_crashlog.getInt(1);
                  int isneedrealtime = cursor_crashlog.getInt(2);
                  String pkgname = cursor_crashlog.getString(3);
                  String productid = cursor_crashlog.getString(4);
                  String logtype = cursor_crashlog.getString(5);
                  String logname = cursor_crashlog.getString(6);
                  int loglevel = cursor_crashlog.getInt(7);
                  String logmsg = cursor_crashlog.getString(8);
                  String logmd5 = cursor_crashlog.getString(9);
                  int logcnt = cursor_crashlog.getInt(10);
                  if(isimmediately){
                       if(isneedrealtime == 1){
                            CrashLogInfo meta = new CrashLogInfo();
                            meta.id = id;
                            meta.issubmit = issubmit;
                            meta.isneedrealtime = isneedrealtime;
                            meta.pkgname = pkgname;
                            meta.productid = productid;
                            meta.logtype = logtype;
                            meta.logname = logname;
                            meta.loglevel = loglevel;
                            meta.logmsg = logmsg;
                            meta.logmd5 = logmd5;
                            meta.logcnt = logcnt;
                            crashloglist.add(meta);
                       }
                  }else{
                      CrashLogInfo meta = new CrashLogInfo();
                      meta.id = id;
                      meta.issubmit = issubmit;
                      meta.isneedrealtime = isneedrealtime;
                      meta.pkgname = pkgname;
                      meta.productid = productid;
                      meta.logtype = logtype;
                      meta.logname = logname;
                      meta.loglevel = loglevel;
                      meta.logmsg = logmsg;
                      meta.logmd5 = logmd5;
                      meta.logcnt = logcnt;
                      crashloglist.add(meta);
                  }
             }
        }
        try {
             if (cursor_crashlog != null)
                  cursor_crashlog.close();
        } catch (Exception ex) {
        }
          
        // One task per selected row; with three rows selected, three independent uploads start on
        // the pool.
        Iterator<CrashLogInfo> iterator = crashloglist.iterator();
        while(iterator.hasNext()) {
             CrashLogInfo info = iterator.next();
             Callable<String> c = new CrashLogTask(info);
             CrashLogFutureTask ft = new CrashLogFutureTask(c);
             submitLogThreadPool.submit(ft);
        }
    }
    
    /**
     * Builds one text record per log, gzips the batch, posts it, and returns the posted row ids as
     * a JSON string on HTTP 200 or 202, or "" otherwise.
     */
    class AppLogTask implements Callable<String>{
        List<AppLogInfo> infolist = null;
        public AppLogTask(List<AppLogInfo> list){
            infolist = list;
        }
        @Override
        public String call() throws Exception {
            // A null list returns "", which AppLogFutureTask.done treats as nothing to delete.
            if(infolist != null){
                StringBuilder sb = new StringBuilder();
                List<String> idlist = new ArrayList<String>(); 
                Iterator<AppLogInfo> iterator = infolist.iterator();
                while(iterator.hasNext()) {
                    AppLogInfo info = iterator.next();
                    UploadServerInfo upinfo = new UploadServerInfo();
                    upinfo.pkg = info.productid;
                    // The device fields are looked up again for every entry, so each record
                    // carries the full device block.
                    upinfo.uid = LogCatcherDef.getUserId(LogCatcherService.this);
                    upinfo.did = LogCatcherDef.getMac(LogCatcherService.this);
                    String model = LogCatcherDef.getTvType(LogCatcherService.this);
                    String chip = LogCatcherDef.getTvChip(LogCatcherService.this);
                    String tc_version = LogCatcherDef.getSysVersion(LogCatcherService.this);
                    String barcode = LogCatcherDef.getSysBarcode(LogCatcherService.this);
                    upinfo.device.put("model", model);
                    upinfo.device.put("chip", chip);
                    upinfo.device.put("tc_version", tc_version);
                    upinfo.device.put("barcode", barcode);
                    upinfo.os = LogCatcherDef.os;
                    upinfo.ver = LogCatcherDef.getCoocaaOSVer(LogCatcherService.this);
                    upinfo.vercode = LogCatcherDef.getCoocaaOSVerLong(LogCatcherService.this);
                    upinfo.level = LogCatcherDef.level;
                    upinfo.type = info.logtype;
                    upinfo.name = info.logname;
                    // Assigned after the default level, so each record carries the row's own
                    // loglevel.
                    upinfo.level = info.loglevel;
                    // The row's message is parsed as JSON into a map that becomes the record's
                    // data field.
                    upinfo.data = SkyJSONUtil.getInstance().parse(info.logmsg,HashMap.class);
                    // Records are joined by newlines, with one after the last as well; rows A and
                    // B give "A\nB\n".
                    sb.append(upinfo.toString()).append("\n");
                    // Ids are collected in the same order as the records, so the returned list
                    // names exactly the rows in the body.
                    idlist.add(String.valueOf(info.id));
                }
                String message = sb.toString();
                String result ="";
                // Create a new HttpClient and Post Header
                DefaultHttpClient client = new DefaultHttpClient(); 
                String logServer =  generalServerUrl();
                
                // Prepare a request object
                HttpPost httpPost = new HttpPost(logServer); 
                httpPost.setHeader("Accept", "text/plain");
                // Declares the body as gzip data, matching the compressed bytes set below.
                httpPost.setHeader("Content-Encoding", "gzip"); 
                
                try{
                	ByteArrayOutputStream originalContent = new ByteArrayOutputStream();
                	// Encoded as UTF-8 before compression, so non-ASCII log text keeps its bytes.
                	originalContent.write(message.getBytes(Charset.forName("UTF-8")));
    
                	// creating gzip stream using >>> ByteArrayOutputStream baos <<< where result will be stored
                	ByteArrayOutputStream baos = new ByteArrayOutputStream();
                	GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
                	originalContent.writeTo(gzipOut);
                	// finish() writes the gzip trailer; toByteArray() before that would give an
                	// incomplete stream.
                	gzipOut.finish();
        
                	gzipOut.close();

                	ByteArrayEntity myEntity = new ByteArrayEntity(baos.toByteArray());
                	myEntity.setChunked(true);
                	myEntity.setContentType("text/plain");
                	myEntity.setContentEncoding("UTF-8");
					
                    // The request body is the compressed bytes from baos.
                    httpPost.setEntity(new ByteArrayEntity(baos.toByteArray()));

                    // Only IOException is caught below; any other exception fails the task and
                    // reaches done() as an ExecutionException.
                    HttpResponse response = client.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    InputStream instream = entity.getContent();
                    // The body is read in full before the status check, and only for logging.
                    String returnConnection = convertStreamToString(instream);
                    Log.v("SERVERLOG", "app log call end, server result = " + returnConnection);
                    // Only 200 and 202 count as success; any other status keeps result "", so no
                    // rows are deleted and they are sent again on a later pass.
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_ACCEPTED || response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                         // The id list is serialised to JSON here, and AppLogFutureTask.done
                         // parses it back into a list of strings.
                         result = SkyJSONUtil.getInstance().compile(idlist);
                    }
                } catch (IOException e){
                    result = "";
                } finally {
                	// Runs on success and failure alike, releasing the client's connections after
                	// each batch.
                	client.getConnectionManager().shutdown();
                }
                return result;
            }
            return "";
        }
    }
    
    /**
     * Sends one crash row's digest summary. If the server answers "1", it also posts the package
     * and message detail. It returns the row id on HTTP 200 or 202 and "" otherwise.
     */
    class CrashLogTask implements Callable<String>{
        CrashLogInfo crashInfo;
        public CrashLogTask(CrashLogInfo info){
            crashInfo = info;
        }
        @Override
        public String call() throws Exception {
             String result ="";
             if(crashInfo != null){
                  // Create a new HttpClient and Post Header
                  DefaultHttpClient client = new DefaultHttpClient(); 
                  String logServer =  generalExceptionUrl();
                  String errServer = generalExceptionInfoUrl();
                  UploadCrashInfo info = new UploadCrashInfo();
                  info.errorDigest = crashInfo.logmd5;
                  info.version = LogCatcherDef.getSysVersion(LogCatcherService.this);
                  info.model = LogCatcherDef.getTvType(LogCatcherService.this);
                  info.chip = LogCatcherDef.getTvChip(LogCatcherService.this);
                  // The row's occurrence count is sent as num, alongside the row's digest and the
                  // device fields.
                  info.num = crashInfo.logcnt;
                  info.mac = LogCatcherDef.getMac(LogCatcherService.this);
                  // Prepare a request object
                  HttpPost httpPost = new HttpPost(logServer); 
                  httpPost.setHeader("Content-Type", "application/json;charset=utf-8");
                  httpPost.setEntity(new StringEntity(info.toString(),"UTF-8"));
                  try{
                       HttpResponse response = client.execute(httpPost);
                       HttpEntity entity = response.getEntity();
                       InputStream instream = entity.getContent();
                       String returnConnection = convertStreamToString(instream);
                       Log.v("SERVERLOG", "crash log call end, server result = " + returnConnection);
                       if(response.getStatusLine().getStatusCode() == HttpStatus.SC_ACCEPTED || response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                            // The whole body, with line breaks removed, is read as an integer. A
                            // non-numeric body throws NumberFormatException, which is not an
                            // IOException, so the task fails and the row stays unmarked.
                            int isSuccess = Integer.valueOf(returnConnection);
                            // Only a reply of 1 triggers the second post with the stack text.
                            if(isSuccess == 1){
                                UploadCrashMsg msg = new UploadCrashMsg();
                                msg.errorDigest = crashInfo.logmd5;
                                
                                // A null message becomes "", which is then parsed instead of null.
                                String s = crashInfo.logmsg == null?"":crashInfo.logmsg;
                                HashMap<String,String> errormap = SkyJSONUtil.getInstance().parse(s,HashMap.class);
                                String pkgname = "";
                                String message = "";
                                // With no map both parts stay "". A missing key gives null, which
                                // is concatenated as the text "null". Package a.b with message NPE
                                // gives "a.b\n NPE".
                                if(errormap != null){
                                    pkgname = errormap.get("ext_pkgname");
                                    message = errormap.get("crashmsg");
                                }
                                
                                msg.errorStack = pkgname + "\n " + message;
                                HttpPost errPost = new HttpPost(errServer);
                                errPost.setHeader("Content-Type", "application/json;charset=utf-8");
                                errPost.setEntity(new StringEntity(msg.toString(),"UTF-8"));
                                // The second response is not inspected, and the row id is returned
                                // whenever the first post got 200 or 202, whatever integer it
                                // returned.
                                client.execute(errPost);
                            }
                            result = String.valueOf(crashInfo.id);
                       }
                  } catch (IOException e){
                       result = "";
                  } finally {
                       client.getConnectionManager().shutdown();
                  }
             }
             
             return result;
        }
    }

    /**
     * Runs after AppLogTask finishes and deletes each uploaded row, addressed by its id appended
     * to the app-log URI.
     */
    class AppLogFutureTask extends FutureTask<String>{
        public AppLogFutureTask(Callable<String> callable) {
            super(callable);
        }
        @Override 
        protected void done(){
            try {
                // get() does not block here because the task has completed; an exception from
                // call() arrives wrapped in ExecutionException.
                String ids = get();
                // An empty or blank result means upload failure, so the rows stay in the provider
                // for the next pass.
                if(ids != null && ids.length() > 0 && !ids.trim().equals("")){
                	List<String> logids = SkyJSONUtil.getInstance().parse(ids, ArrayList.class);
                	Iterator<String> iterator = logids.iterator();
                    while(iterator.hasNext()){
                    	String id = iterator.next();
                    	int mId = Integer.valueOf(id);
                    	Uri uri = ContentUris.withAppendedId(ServerLogInfo.APPLOGCONTENTURI, mId);
                        // Each id is deleted separately, and each delete count is logged.
                        int result = getContentResolver().delete(uri, null, null);
                        Log.v("SERVERLOG", "delete log result = " + result);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } 
    }
    
    /**
     * Runs after CrashLogTask finishes and updates the uploaded row instead of deleting it.
     */
    class CrashLogFutureTask extends FutureTask<String>{
        public CrashLogFutureTask(Callable<String> callable) {
            super(callable);
        }
        @Override 
        protected void done(){
             try {
                  String ids = get();
                  if(ids != null && ids.length() > 0 && !ids.trim().equals("")){
                       // The result is a single row id, which CrashLogTask returns as a plain
                       // number string.
                       int mId = Integer.valueOf(ids);
                       Uri uri = ContentUris.withAppendedId(ServerLogInfo.CRASHLOGCONTENTURI, mId);
                       ContentResolver resolver = getContentResolver();
                       ContentValues values = new ContentValues();
                       // Both columns change in one update call, setting issubmit to 1 and
                       // logmsgcnt to 0.
                       values.put("issubmit", 1);
                       values.put("logmsgcnt", 0);
                       int result = resolver.update(uri, values, null, null);
                       Log.v("SERVERLOG", "update result = " + result);
                  }
             } catch (InterruptedException e) {
                  e.printStackTrace();
             } catch (ExecutionException e) {
                  e.printStackTrace();
             }
        } 
   }
    
    /**
     * Used to read both servers' replies. A body of "1" followed by a newline becomes "1", which
     * CrashLogTask can parse. The stream is closed in finally even if reading fails.
     */
    private String convertStreamToString(InputStream is) { 
        // Read the stream line by line and join the lines without separators
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
        while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }  
    
    public String generalServerUrl(){
        String url = SkyGeneralProperties.getProperty(SkyGeneralProperties.GeneralPropKey.CURRENT_LOGGER_SERVER);
        if(url == null || url.equals("")){
            url = "http://log.example/";
        }else{
            if(!url.startsWith("http:")){
                url = "http://" + url;
            }
        }
        if(url.endsWith("/")){
            url = url + "logaccesshttp-newmq/rest/shine/log";
        }else{
            url = url + "/logaccesshttp-newmq/rest/shine/log";
        }
        return url;
    }
    
    /**
     * Builds the crash summary URL by the same host rules as generalServerUrl, ending in the
     * addError path.
     */
    public String generalExceptionUrl(){
         String url = SkyGeneralProperties.getProperty(SkyGeneralProperties.GeneralPropKey.CURRENT_LOGGER_SERVER);
         if(url == null || url.equals("")){
             url = "http://log.example/";
         }else{
             if(!url.startsWith("http:")){
                 url = "http://" + url;
             }
         }
         if(url.endsWith("/")){
             url = url + "logaccesshttp/rest/errorinfo/addError/";
         }else{
             url = url + "/logaccesshttp/rest/errorinfo/addError/";
         }
         return url;
    }
    
    /**
     * Builds the crash detail URL by the same host rules, ending in the addErrorInfo path;
     * CrashLogTask posts here only after a reply of 1.
     */
    public String generalExceptionInfoUrl(){
         String url = SkyGeneralProperties.getProperty(SkyGeneralProperties.GeneralPropKey.CURRENT_LOGGER_SERVER);
         if(url == null || url.equals("")){
             url = "http://log.example/";
         }else{
             if(!url.startsWith("http:")){
                 url = "http://" + url;
             }
         }
         if(url.endsWith("/")){
             url = url + "logaccesshttp/rest/errorinfo/addErrorInfo/";
         }else{
             url = url + "/logaccesshttp/rest/errorinfo/addErrorInfo/";
         }
         return url;
    }
    /**
     * Message 1 runs a full pass and message 2 a realtime-only pass, each covering app logs first,
     * then crash logs.
     */
    private class ScheduleLogHandler extends Handler{
        /**
         * A single scheduler thread posts the timer ticks, which the handler then runs as passes.
         */
        private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        public ScheduleLogHandler(){
            // Fixed delay: the first tick comes 5 minutes after construction and each later tick
            // 10 minutes after the previous one. The tick only posts a message, so each pass runs
            // on the handler's thread.
            executor.scheduleWithFixedDelay(new Runnable() { 
                @Override public void run(){ 
                // Reads the service's current field, so ticks go to whichever handler
                // scheduleLogSubmit created most recently.
                if(scheduleHandler != null){
                    Message msg = new Message();
                    msg.what = 1;
                    scheduleHandler.sendMessage(msg);
                }
            } 
            }, 5, 10, TimeUnit.MINUTES);//10分钟检测一次日志表
        }
        
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(msg.what == 1){
                // Without a connection the tick does nothing, and the rows wait in the providers
                // for a later tick.
                if(netApi != null && netApi.isConnect()){
                    submitAppLogContent(false);
                    submitCrashLogContent(false);
                }
            }
            // Posted by immeditelySubmit; only rows whose realtime column is 1 are sent.
            if(msg.what == 2){
                if(netApi != null && netApi.isConnect()){
                    submitAppLogContent(true);
                    submitCrashLogContent(true);
                }
            }
        }
        
        /**
         * Stops future timer ticks; messages already queued on the handler are still delivered.
         */
        public void cleanup() {
            if (executor != null)
                executor.shutdown();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so clients cannot bind; work starts only from the timer and the
        // submit intent.
        return null;
    }

    @Override
    public byte[] onHandler(String fromtarget, String cmd, byte[] body) {
        // Returns no reply for any IPC command, and the request callbacks below return null as
        // well.
        return null;
    }

    @Override
    public void onResult(String fromtarget, String cmd, byte[] body) {
        
    }

    @Override
    public byte[] requestPause(String fromtarget, String cmd, byte[] body) {
        return null;
    }

    @Override
    public byte[] requestResume(String fromtarget, String cmd, byte[] body) {
        return null;
    }

    @Override
    public byte[] requestRelease(String fromtarget, String cmd, byte[] body) {
        return null;
    }

    @Override
    public byte[] requestStartToVisible(String fromtarget, String cmd,
            byte[] body) {
        return null;
    }

    @Override
    public byte[] requestStartToForground(String fromtarget, String cmd,
            byte[] body) {
        return null;
    }

    @Override
    public void onCmdConnectorInit() {
        // The network API must exist before the schedule starts, because every pass checks it
        // first.
        netApi = new NetApiForCommon(this);
        scheduleLogSubmit();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, so the null check
        // is needed.
        if(intent != null){
            String action = intent.getAction();
            if(LogCatcherDef.SUBMITLOG_ACTION.equals(action)){
                // Only the submit action with the flag true triggers a pass; a false or missing
                // extra does nothing.
                boolean isImmediately = intent.getBooleanExtra(LogCatcherDef.ACTION_IMMEDITALLY_KEY, false);
                if(isImmediately){
                    immeditelySubmit();
                }
            }
        }
        return START_STICKY;
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the timer; the upload pool is left as it is.
        if(scheduleHandler != null){
            scheduleHandler.cleanup();
        }
    }
}

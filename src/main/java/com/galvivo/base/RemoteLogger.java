/*
 * Queues log entries as files through a LogPersister and uploads them in batches to a fixed HTTP
 * endpoint through one shared instance. Each entry passed to log or to a sendRemoteLog overload
 * gets a time, a time zone and a random id. It is saved to a file and then starts an upload
 * attempt, and the 3-second Timer from startRemoteLogging starts attempts as well. An attempt asks
 * for 30 saved file names and wraps the readable files with device and app header fields. It
 * deletes them only when the server answers 200 with a JSON result of true, and the static
 * isSending flag keeps attempts from overlapping.
 */
package com.galvivo.base;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLogger {
	public static final  RemoteLogger remoteLogger  = new RemoteLogger();
	/**
	 * Set by compareAndSet at the start of each attempt and cleared on each early return or in the
	 * HTTP callback, so an attempt that starts while another is in flight returns at once.
	 */
	private static volatile AtomicBoolean isSending = new AtomicBoolean(false);
	
	private final int MAX_SENDLOG_COUNT          = 30;
	private final int MAX_SAVE_COUNT             = 100;
	/**
	 * Minimum headroom in megabytes, compared with the figure computed in sendRemoteLog.
	 */
	private final long LIMIT_FREEMEM_SIZE        = 2;
	
	/**
	 * Written into every batch header; startRemoteLogging refuses to start while it is null or
	 * empty.
	 */
	private String logUserId;
	private LogPersister logPersister;
	private Timer timer;
	private TimerTask timerTask;
	
	private RemoteLogger() {
		logPersister = new LogPersister("/hive_logger/");
	}
	
	public static RemoteLogger getInstance() {
		return remoteLogger;
	}
	
	public String getLogUserId() {
		return logUserId;
	}
	
	public void setLogUserId(String logUserId) {
		this.logUserId = logUserId;
	}
	
	/**
	 * Returns whether the entry file was saved, not whether it was uploaded.
	 */
	public boolean log(String level, String tag, String msg) {
		String logMessage;
		
		// log message 가 null 이면 "null" 문자열로 변경
		if (null == msg) {
			logMessage = "null";
		} else {
			logMessage = msg;
		}
		
		// log message 의 사이즈가 4096을 넘어가면 substring() 처리
		if (4096 < logMessage.length()) {
			// A 5000-character message, for example, keeps its first 4096 characters.
			logMessage = logMessage.substring(0, 4096);
		}

		JSONObject loggingData = new JSONObject();
		try {
		    loggingData.put("level", level);
		    loggingData.put("tag", tag);
		    loggingData.put("msg", logMessage);
		} catch (JSONException e) {
			// Nothing
		}
		
		return sendRemoteLog(loggingData);
	}
	
	public Boolean startRemoteLogging() {
		// Without a user id no timer is scheduled and false is returned.
		if (null == logUserId || 0 == logUserId.length()) {
			return false;
		}
		
		// 기존 로깅시작 이 있다면 중지
		if (null != timerTask) {
			timerTask.cancel();
			timerTask = null;
		}
		
		// 새로운 로깅시작을 예약
		timerTask = new TimerTask() {
			@Override
			public void run() {
				RemoteLogger.getInstance().sendRemoteLog();
			}
		};
		
		// 3초 후 시작, 3초 간격으로 전송
		long timerInterval = 3;
		timer = new Timer("LoggerTimer");
		// The task runs on the Timer's own thread, so timed attempts do not run on the caller's
		// thread.
		timer.schedule(timerTask, timerInterval * 1000, timerInterval * 1000);
		
		return true;
	}
	
	public void stopRemoteLogging() {
		// 기존의 로깅시작을 중지
		if (null != timerTask) {
			timerTask.cancel();
		}
		if (null != timer) {
			timer.cancel();
		}
	}
	
	
	private void sendRemoteLog() {
		// 전송 진행 중인지 체크
		if (false == isSending.compareAndSet(false, true)){
			// running.
			return;
		}
		
		// Memory 가 여유롭지 못한 상황이면 로그 전송을 하지 않음
		Runtime runtime = Runtime.getRuntime(); 
		// Bytes the heap can still obtain (room to grow, max minus total, plus free space inside
		// it), in whole megabytes. For example max 256 MB, total 200 MB and free 10 MB give 66,
		// which passes; below 2 the attempt is skipped and files wait for a later one.
		long useMemory = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024);
		if (LIMIT_FREEMEM_SIZE > useMemory) {
			Log.w("HIVE",String.format("Remote Log Send Error : Limit Memory = %d MB, Free Memory = %d MB", LIMIT_FREEMEM_SIZE, useMemory));
			// waiting
			isSending.set(false);
			return;
		}
		
		// 저장된 로그파일의 갯수를 100개로 제한
		logPersister.clearLogFile(MAX_SAVE_COUNT);
		
		// 로그파일 읽어오기
		final String[] logFileList = logPersister.getSavedLogFileList(MAX_SENDLOG_COUNT);
		
		if (null != logFileList && 0 < logFileList.length) {
			//send
			Log.w("HIVE","send : " + logFileList.toString());
		}
		else {
			// waiting : 전송할 로그가 없습니다. 
			isSending.set(false);
			return;
		}
		
		//url 셋팅
		String logServerUrl = "https://gcp-test.logging.example/logging/v1";
		
		// 로그 수집 Request body json data header setting
		JSONObject logData = new JSONObject();
		addLogHeader(logData);
		
		// 로그 수집 파일 셋팅
		final LogPersister fLogPersister = logPersister;
		final JSONArray jsonArray = new JSONArray();
		for (String logFileName : logFileList) {
			// Unreadable files are deleted so they do not come back in later batches, and readable
			// ones go into logBody.
			JSONObject jsonLogData = logPersister.loadLogFile(logFileName, false);
			if (null == jsonLogData) {
				// 읽을 수 없는 로그파일은 삭제
				fLogPersister.deleteLogFile(logFileName);
			} else {
				jsonArray.put(jsonLogData);
			}
		}
		
		// Every listed file may have been unreadable, which leaves nothing to post.
		if (0 == jsonArray.length()) {
			// waiting : 전송할 로그가 없습니다. 
			isSending.set(false);
			return;
		}
		
		try {
			logData.put("logBody", jsonArray);
		} catch (Exception e) {
			// Nothing
			e.printStackTrace();
			isSending.set(false);
			return;
		}
		
		String jsonLogDataString = logData.toString();
		
		// http request
		HttpClient httpClient = new HttpClient(logServerUrl);
		httpClient.setIsLogging(false);
		httpClient.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
		httpClient.setContentTypeHeader(HttpClient.HttpContentType.JSON.getValue());
		
		httpClient.requestHttp(jsonLogDataString, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
				// response 결과값 처리
				Boolean isSuccessSendAndDelete = false;
				// Files stay on disk unless the request succeeds with status 200 and the body
				// parses as JSON with result true; kept files remain for a later attempt.
				if (resultApi.isSuccess() && 200 == httpClientResponse.code) {
					// 정상적으로 리퀘스트 성공시
					try {
						JSONObject jo = new JSONObject(httpClientResponse.content);
						isSuccessSendAndDelete = jo.optBoolean("result", false);
						if (isSuccessSendAndDelete) {
							// 정상적으로 로그 수집 성공인 경우 저장된 로그파일을 삭제 한다.
							for (String logFileName : logFileList) {
								fLogPersister.deleteLogFile(logFileName);
							}
						}
					} catch (Exception e) {
						// Nothing
					}
				}

				// 로그 수집이 성공한 경우나 실패한 경우에 재전송 가능하도록 처리
				isSending.set(false);
			}
		});
		// end of requestHttp
	}
	
	/**
	 * If a field fails partway, the fields already added stay and the upload goes on.
	 */
	private void addLogHeader(JSONObject loggingData) {
		try {
			Context context = Configuration.getContext();
			
			loggingData.put("appId", Android.getPackageName(context));
			loggingData.put("appVer", Android.getAppVersion(context));
			loggingData.put("channel", Configuration.getChannel());
			loggingData.put("company", Configuration.getCompany());
			loggingData.put("os", "A");
			loggingData.put("osVer", Build.VERSION.RELEASE);
			loggingData.put("sdkVer", Configuration.getHiveSDKVersion());
			
			loggingData.put("lang", Android.getLanguage());
			loggingData.put("country", Android.getCountry());
			loggingData.put("market", Configuration.getMarket());
			
			loggingData.put("model", Android.getDeviceModel());
			loggingData.put("cpu", Android.getCPUType());
			
			loggingData.put("logUserId", logUserId);
		} catch (Exception e) {
			// Nothing
		}
	}
	
	private void addLogBody(JSONObject loggingData) {
		try {
			// The formatter uses the device's default zone, so dateTime is local clock time; the
			// GMT Calendar only supplies the current instant.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
			Date date = cal.getTime();
			
			String nowTime = formatter.format(date);
			loggingData.put("dateTime", nowTime);
			
			formatter = new SimpleDateFormat("Z", Locale.getDefault());
			String orgTimeZone = formatter.format(date);
			// Turns the Z offset into GMT±hh:mm, so +0900 becomes GMT+09:00.
			String timezone = "GMT" + orgTimeZone.substring(0, 3) + ":" + orgTimeZone.substring(3, 5);
			loggingData.put("timezone", timezone);
			
			// uuid 생성후 - 값 제거
			String guid = UUID.randomUUID().toString().replace("-", "");
			// Without dashes the random UUID is 32 hex characters.
			loggingData.put("guid", guid);
			
		} catch (JSONException e) {
			// Nothing
		}
	}
	
	/**
	 * Stamps the entry, saves it under a new file name and starts an attempt at once; the return
	 * value covers only the save.
	 */
	public boolean sendRemoteLog(JSONObject jsonLogData) {
		addLogBody(jsonLogData);
		
		// 로그 파일 저장
		String logDataFileName = logPersister.generateLogFileName();
		boolean ret = logPersister.saveLogFile(logDataFileName, jsonLogData, false);
		
		// 로그 파일 전송시작
		sendRemoteLog();
		
		return ret;
	}
	
	public boolean sendRemoteLog(Map<String,Object> logData) {
		JSONObject jsonLogData = (JSONObject)Android.mapToJSON(logData);
		return sendRemoteLog(jsonLogData);
	}
	
}

/*
 * Static logging front end that writes to android.util.Log and forwards messages to one optional
 * listener on the main thread, all gated by the hivecore log-enable flag. Messages use TAG, or
 * TAG_subTag when a non-empty sub-tag is given, and a null message prints as (null). The v/d/i/w/e
 * methods append the caller's class, method and line taken from a stack trace. log and trace reach
 * only the listener, with an [L] or [T] prefix. The api*Log helpers frame API call, return and
 * callback messages and pass them through trace as well as Log.
 */
package com.daldavel.module.hivepromotion.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Logger {
    /**
     * Receives each forwarded tag and formatted message, always on the main thread because
     * callbackLoggerListener posts there.
     */
    public static interface LoggerListener {
        public void onLogger(String tag, String msg);
    }
    
    private static Boolean isRemoteDetailLogging = false;

	/**
	 * Base tag for every message. It is public and non-final, so reassigning it changes the tag of
	 * all later calls.
	 */
	public static String TAG = "HivePromotion";

    /**
     * Only one listener is kept: setting another replaces it, and null stops forwarding.
     */
    private static LoggerListener loggerListener = null;
    
    public static void setLoggerListener(LoggerListener listener)
    {
    	loggerListener = listener;
    }

    
    /**
     * Builds the listener-only message without writing to Log. For example, type T, subTag api and
     * msg hello give tag HivePromotion_api and message [T] hello.
     */
    private static void traceLog(String type, String subTag, String msg)
    {
    	if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true)
    	{
    		String useTag = TAG;
            
    		if (subTag != null && subTag.length() > 0) {
    			useTag = TAG + "_" + subTag;
    		}
    		
            String useMsg = "[" + type + "] " + ((msg==null) ? "(null)" : msg);
        	
        	callbackLoggerListener(useTag, useMsg);	
    	}
    }
    
    public static void log(String msg) {
    	traceLog("L", "", msg);
    }
    
    public static void log(String subTag, String msg) {
    	traceLog("L", subTag, msg);
    }
    
    public static void trace(String msg)
    {
    	traceLog("T", "", msg);
    }
    
    public static void trace(String subTag, String msg)
    {
    	traceLog("T", subTag, msg);
    }
    
    public static void v(String msg) {
        if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true) { 
        	// getCallSourceInfo is called directly from here, so its frame 2 is the code that
        	// called v. Routing it through another helper would shift the frame and report the
        	// wrong caller.
        	String useMsg = ((msg==null) ? "(null)" : msg) + Logger.getCallSourceInfo();
        	Log.v(TAG, useMsg);
        	// The listener gets the same text as Log, but with a [V] prefix that Log does not get.
        	callbackLoggerListener(TAG, "[V] " + useMsg);
        }   
    }

    public static void v(String subTag, String msg) {
        if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true) {
    		String useTag = TAG;
            
    		// A null or empty subTag falls back to the plain TAG.
    		if (subTag != null && subTag.length() > 0) {
    			useTag = TAG + "_" + subTag;
    		}
        	
        	String useMsg = ((msg==null) ? "(null)" : msg) + Logger.getCallSourceInfo();
            Log.v(useTag, useMsg);
            callbackLoggerListener(useTag, "[V] " + useMsg);
        }
    }

    public static void d(String msg) {
    	if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true) { 
        	String useMsg = ((msg==null) ? "(null)" : msg) + Logger.getCallSourceInfo();
            Log.d(TAG, useMsg);
            callbackLoggerListener(TAG, "[D] " + useMsg);
        }   
    }

    public static void d(String subTag, String msg) {
    	if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true) {
    		String useTag = TAG;
            
    		if (subTag != null && subTag.length() > 0) {
    			useTag = TAG + "_" + subTag;
    		}
    		
        	String useMsg = ((msg==null) ? "(null)" : msg) + Logger.getCallSourceInfo();
            Log.d(useTag, useMsg);
            callbackLoggerListener(useTag, "[D] " + useMsg);
        }
    }
    
    public static void i(String msg) {
        if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true) { 
        	String useMsg = ((msg==null) ? "(null)" : msg) + Logger.getCallSourceInfo();
            Log.i(TAG, useMsg);
            callbackLoggerListener(TAG, "[I] " + useMsg);
        }   
    }

    public static void i(String subTag, String msg) {
        if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true) {
    		String useTag = TAG;
            
    		if (subTag != null && subTag.length() > 0) {
    			useTag = TAG + "_" + subTag;
    		}
        	
        	String useMsg = ((msg==null) ? "(null)" : msg) + Logger.getCallSourceInfo();
            Log.i(useTag, useMsg);
            callbackLoggerListener(useTag, "[I] " + useMsg);
        }
    }
    
    public static void w(String msg) {
        if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true) { 
        	String useMsg = ((msg==null) ? "(null)" : msg) + Logger.getCallSourceInfo();
            Log.w(TAG, useMsg);
            callbackLoggerListener(TAG, "[W] " + useMsg);
        }   
    }

    public static void w(String subTag, String msg) {
        if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true) {
    		String useTag = TAG;
            
    		if (subTag != null && subTag.length() > 0) {
    			useTag = TAG + "_" + subTag;
    		}
        	
        	String useMsg = ((msg==null) ? "(null)" : msg) + Logger.getCallSourceInfo();
            Log.w(useTag, useMsg);
            callbackLoggerListener(useTag, "[W] " + useMsg);
        }
    }
    
    public static void e(String msg) {
        if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true) { 
        	String useMsg = ((msg==null) ? "(null)" : msg) + Logger.getCallSourceInfo();
            Log.e(TAG, useMsg);
            callbackLoggerListener(TAG, "[E] " + useMsg);
        }   
    }

    public static void e(String subTag, String msg) {
        if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable() == true) {
    		String useTag = TAG;
            
    		if (subTag != null && subTag.length() > 0) {
    			useTag = TAG + "_" + subTag;
    		}
        	
        	String useMsg = ((msg==null) ? "(null)" : msg) + Logger.getCallSourceInfo();
            Log.e(useTag, useMsg);
            callbackLoggerListener(useTag, "[E] " + useMsg);
        }
    }

    
    private static void callbackLoggerListener(final String tag, final String msg) {
    	// Posting to the main looper makes the listener run later on the UI thread, even when
    	// logging happens on a background thread. The listener field is read when the Runnable
    	// runs, not when the post is made.
    	Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {

            @Override
            public void run() {
            	if (loggerListener != null) {
                    loggerListener.onLogger(tag, msg);
                }	
            }
        });
    }
    
    
    /**
     * Api Call Logging Format
     * <code><pre>
     *
     * <code><pre>
     * CLASS:
     * Logger.apiCalledLog(TAG, "["+ msg + "]");
     * Logger.apiReturnLog(TAG, "["+ msg + "]");
     * Logger.apiCallbackLog(TAG, method, msg);
     * // apiCallbackLog 호출 시엔 이미 Logger.apiCalledLog, Logger.apiReturnLog가 호출된 상태라서 return value가 없음.
     * </pre></code>
     *
     * **/
    
    public static String apiCalledLog(String tag, String msg) {
    	// Depth 2 skips getCallMethodName and apiCalledLog, so this names the method that called
    	// apiCalledLog. The name is returned so the caller can later hand it to apiCallbackLog.
    	String method = Logger.getCallMethodName(2);
    	final String useMsg = String.format("\n[API_CALL] ===  %s ===\n%s\n\n", method, msg);
    	if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable()) {
            Log.i(tag, useMsg);
        }
    	// The caller's tag becomes trace's subTag, so the listener sees TAG_tag with a [T] prefix.
    	// trace checks the enable flag again on its own.
    	trace(tag, useMsg);
        return method;
    }
    
    public static String apiReturnLog(String tag, String msg) {
    	String method = Logger.getCallMethodName(2);
    	final String useMsg = String.format("\n[API_RET] === %s ===\n%s\n\n", method, msg);
    	if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable()) {
            Log.i(tag, useMsg);
        }
    	
    	trace(tag, useMsg);
        return method;
    }
    
    /**
     * The method name is passed in rather than read from the stack, because a callback runs on a
     * different stack than the original call. The usual source is the value returned by
     * apiCalledLog.
     */
    public static void apiCallbackLog(String tag, String method, String msg) {
    	final String useMsg = String.format("\n[API_CB] === %s ===\n%s\n\n", method, msg);
    	if (com.prilerex.hivecore.Logger.INSTANCE.getLogEnable()) {
            Log.i(tag, useMsg);
        }
    	
    	trace(tag, useMsg);
    	
        return;
    }
    
    
    /*
     * Returns "SimpleClassName.methodName()" of the stack frame at the given depth,
     * or "unknown.unknown()" if the stack is not that deep.
     */

    public static String getCallMethodName(int dept)
    {
        // Frame 0 is this method, so dept counts outward from here. When the stack has fewer than
        // dept+1 frames, the result stays unknown.unknown().
        Throwable t = new Throwable().fillInStackTrace();
        StackTraceElement[] elements = t.getStackTrace();
        
        String methodName = "unknown.unknown()";
        
        if (elements.length >= dept + 1)
        {
        	String className = elements[dept].getClassName();
            // Strips the package, so pkg.Widget with method run becomes Widget.run().
            int startIndex = className.lastIndexOf('.')+1;
            methodName = className.substring(startIndex) + "." + elements[dept].getMethodName() + "()";
        }
        
        return methodName;
    }
    
    public static String getCallSourceInfo()
    {
        Throwable t = new Throwable().fillInStackTrace();
        StackTraceElement[] elements = t.getStackTrace();
        
    
        String sourceInfo = " [unknown]";
        
        // Frame 0 is this method and frame 1 is the Logger method that called it, so frame 2 is
        // the code that invoked that Logger method. With fewer than three frames the text stays
        // [unknown].
        if (elements.length >= 3)
        {
        	String className = elements[2].getClassName();
            int startIndex = className.lastIndexOf('.')+1;
            // Starts with a space so it can be appended straight onto the message. It ends with a
            // carriage return, the full frame text and a newline.
            sourceInfo = " [" + className.substring(startIndex) + "." 
            		            + elements[2].getMethodName() + "() : "
                                + elements[2].getLineNumber() + "]" + "\r" 
                                + "at " + elements[2].toString() + "\n";
        }
        
        return sourceInfo;
    }

    
    public static void httpRequestLog(int logId, String url, String method, Object headers, Object params) {
        String res = null;
        // A byte array is decoded with the default charset, so the params appear as text instead
        // of an array reference.
        if (params instanceof byte[]) {
        	res = String.format("\n=== Http Request ===\n[HTTP_%d] [%s]\n%s\n=== Http Headers ===\n%s\n=== Http Params ===\n%s\n\n", logId, url, method, headers, new String((byte[])params));
        } else {
        	res = String.format("\n=== Http Request ===\n[HTTP_%d] [%s]\n%s\n=== Http Headers ===\n%s\n=== Http Params ===\n%s\n\n", logId, url, method, headers, params);
        }
    }
    
    /**
     * logId fills the [HTTP_n] marker, followed by url, method and the response body on separate
     * lines.
     */
    public static void httpResponseSuccessLog(int logId, String url, String method, String responseBody) {
        String res = String.format("\n=== Http Response Success ===\n[HTTP_%d] [%s]\n%s\n%s\n\n", logId, url, method, responseBody);
    }
    
    public static void httpResponseFailLog(int logId, String url, String method, String responseBody) {
        String res = String.format("\n=== Http Response Fail ===\n[HTTP_%d] [%s]\n%s\n%s\n\n", logId, url, method, responseBody);
    }
}

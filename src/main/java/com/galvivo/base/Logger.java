/*
 * Routes log messages to up to three sinks: Android's Log, a RemoteLogger, and an optional
 * listener called on the main thread. Everything is gated by Configuration.getUseLog(). The level
 * methods v, d, i, w and e write to Log and append the caller's class, method and line. They send
 * to RemoteLogger only when both remote flags are on. log and trace skip Android's Log, send to
 * RemoteLogger whenever remote logging is on, and add no caller info. The API, HTTP and WebView
 * helpers format text blocks and pass them through these paths. All state is static and shared by
 * the whole process.
 */
package com.galvivo.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvivo.Configuration;

public class Logger {

    public interface LoggerListener {
        void onLogger(String tag, String msg);
    }
    /**
     * Read when each posted callback runs, not when it is posted, so a change also affects
     * messages already queued.
     */
    private static LoggerListener _loggerListener;

    public static void setLoggerListener(LoggerListener listener) {
        _loggerListener = listener;
    }

    /**
     * Prefix for every tag; a sub-tag turns it into TAG_subTag.
     */
    public static String TAG = "HIVE";
    /**
     * Gates all RemoteLogger output. It is set through setIsRemoteLogging, so the RemoteLogger is
     * started or stopped along with it.
     */
    private static Boolean isRemoteLogging = false;
    /**
     * Matters only together with isRemoteLogging. v, d, i, w and e send remotely only when both
     * are true, while log and trace ignore this flag.
     */
    private static Boolean isRemoteDetailLogging = false;

    public static String getLogUserId() {
        // The log user ID is held by RemoteLogger, not here; both accessors just delegate.
        String logUserId = RemoteLogger.getInstance().getLogUserId();
        return logUserId;
    }

    public static void setLogUserId(String logUserId) {
        RemoteLogger.getInstance().setLogUserId(logUserId);
    }

    public static Boolean isRemoteLogging() {
        return isRemoteLogging;
    }

    public static Boolean setIsRemoteLogging(Boolean bRemoteLogging) {
        // Starts or stops the RemoteLogger before the flag changes and returns the new flag value.
        // The argument must not be null, since it is unboxed here.
        if(bRemoteLogging) {
            RemoteLogger.getInstance().startRemoteLogging();
        } else {
            RemoteLogger.getInstance().stopRemoteLogging();
        }

        isRemoteLogging = bRemoteLogging;
        return isRemoteLogging;
    }


    public static Boolean isRemoteDetailLogging() {
        return isRemoteDetailLogging;
    }

    public static void setIsRemoteDetailLogging(Boolean bRemoteDetailLogging) {
        isRemoteDetailLogging = bRemoteDetailLogging;
    }

    // Log's Tag & Logging Trace
    private static void traceLog(String strType, String strSubTag, String strMsg) {

        // Nothing is written to Android's Log here; only RemoteLogger and the listener receive the
        // message.
        if (Configuration.getUseLog()) {

            String strTag = "";

            // A null or empty sub-tag uses the bare TAG.
            if(strSubTag != null && strSubTag.length() > 0) {
                strTag = Logger.TAG + "_" + strSubTag;
            } else {
                strTag = Logger.TAG;
            }

            // A null message becomes "(null)", so every sink gets text.
            if(strMsg == null) {
                strMsg = "(null)";
            }

            if(isRemoteLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log(strType, strTag, strMsg);
            }
            // The listener text carries the type letter in brackets, for example "[T] msg".
            callbackLoggerListener(strTag, "[" + strType +"] " + strMsg);
        }
    }

    public static void log(String strMsg) {
        // log and trace differ only in the type letter, L or T, that they pass to traceLog.
        traceLog("L", "", strMsg);
    }

    public static void log(String strTag, String strMsg) {
        traceLog("L", strTag, strMsg);
    }

    public static void trace(String strMsg) {
        traceLog("T", "", strMsg);
    }

    public static void trace(String strTag, String strMsg) {
        traceLog("T", strTag, strMsg);
    }

    // Android Log
    public static void v(String strMsg){
        if (Configuration.getUseLog()) {
            // The local tag starts empty, so this branch always yields Logger.TAG. The
            // one-argument forms of d, i, w and e work the same way.
            String strTag = "";
            if(strTag != null && strTag.length() > 0) {
                strTag = Logger.TAG + "_" + strTag;
            } else {
                strTag = Logger.TAG;
            }

            if(strMsg == null) {
                strMsg = "(null)";
            }

            // Caller info is added before any sink is called, so Log, RemoteLogger and the
            // listener all see it.
            strMsg += getCallSourceInfo();

            Log.v(strTag, strMsg);
            // Remote output from the level methods needs detail logging on as well as remote
            // logging.
            if(isRemoteLogging && isRemoteDetailLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log("V", strTag, strMsg);
            }
            callbackLoggerListener(strTag, "[V] " + strMsg);
        }
    }

    public static void v(String strTag, String strMsg){
        if (Configuration.getUseLog()) {
            String tag = "";
            // A non-empty sub-tag is joined to TAG; for example, "Auth" gives "HIVE_Auth" with the
            // default TAG.
            if(strTag != null && strTag.length() > 0) {
                tag = Logger.TAG + "_" + strTag;
            } else {
                tag = Logger.TAG;
            }

            if(strMsg == null) {
                strMsg = "(null)";
            }

            strMsg += getCallSourceInfo();

            Log.v(tag, strMsg);
            if(isRemoteLogging && isRemoteDetailLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log("V", tag, strMsg);
            }
            callbackLoggerListener(tag, "[V] " + strMsg);
        }
    }

    public static void d(String strMsg){
        if (Configuration.getUseLog()) {
            String strTag = "";
            if(strTag != null && strTag.length() > 0) {
                strTag = Logger.TAG + "_" + strTag;
            } else {
                strTag = Logger.TAG;
            }

            if(strMsg == null) {
                strMsg = "(null)";
            }

            strMsg += getCallSourceInfo();

            Log.d(strTag, strMsg);
            if(isRemoteLogging && isRemoteDetailLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log("D", strTag, strMsg);
            }
            callbackLoggerListener(strTag, "[D] " + strMsg);
        }
    }

    public static void d(String strTag, String strMsg){
        if (Configuration.getUseLog()) {
            String tag = "";
            if(strTag != null && strTag.length() > 0) {
                tag = Logger.TAG + "_" + strTag;
            } else {
                tag = Logger.TAG;
            }

            if(strMsg == null) {
                strMsg = "(null)";
            }

            strMsg += getCallSourceInfo();

            Log.d(tag, strMsg);
            if(isRemoteLogging && isRemoteDetailLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log("D", tag, strMsg);
            }
            callbackLoggerListener(tag, "[D] " + strMsg);
        }
    }

    public static void i(String strMsg){
        if (Configuration.getUseLog()) {
            String strTag = "";

            if(strTag != null && strTag.length() > 0) {
                strTag = Logger.TAG + "_" + strTag;
            } else {
                strTag = Logger.TAG;
            }

            if(strMsg == null) {
                strMsg = "(null)";
            }

            strMsg += getCallSourceInfo();

            Log.i(strTag, strMsg);
            if(isRemoteLogging && isRemoteDetailLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log("I", strTag, strMsg);
            }
            callbackLoggerListener(strTag, "[I] " + strMsg);
        }
    }

    public static void i(String strTag, String strMsg){
        if (Configuration.getUseLog()) {
            String tag = "";
            if(strTag != null && strTag.length() > 0) {
                tag = Logger.TAG + "_" + strTag;
            } else {
                tag = Logger.TAG;
            }

            if(strMsg == null) {
                strMsg = "(null)";
            }

            strMsg += getCallSourceInfo();

            Log.i(tag, strMsg);
            if(isRemoteLogging && isRemoteDetailLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log("I", tag, strMsg);
            }
            callbackLoggerListener(tag, "[I] " + strMsg);
        }
    }

    public static void w(String strMsg){
        if (Configuration.getUseLog()) {
            String strTag = "";

            if(strTag != null && strTag.length() > 0) {
                strTag = Logger.TAG + "_"+ strTag;
            } else {
                strTag = Logger.TAG;
            }

            if(strMsg == null) {
                strMsg = "(null)";
            }

            strMsg += getCallSourceInfo();

            Log.w(strTag, strMsg);
            if(isRemoteLogging && isRemoteDetailLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log("W", strTag, strMsg);
            }
            callbackLoggerListener(strTag, "[W] " + strMsg);
        }
    }

    public static void w(String strTag, String strMsg){
        if (Configuration.getUseLog()) {
            String tag = "";

            if(strTag != null && strTag.length() > 0) {
                tag = Logger.TAG + "_"+ strTag;
            } else {
                tag = Logger.TAG;
            }

            if(strMsg == null) {
                strMsg = "(null)";
            }

            strMsg += getCallSourceInfo();

            Log.w(tag, strMsg);
            if(isRemoteLogging && isRemoteDetailLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log("W", tag, strMsg);
            }
            callbackLoggerListener(tag, "[W] " + strMsg);
        }
    }

    public static void e(String strMsg){
        if (Configuration.getUseLog()) {
            String strTag = "";

            if(strTag != null && strTag.length() > 0) {
                strTag = Logger.TAG + "_"+ strTag;
            } else {
                strTag = Logger.TAG;
            }

            if(strMsg == null) {
                strMsg = "(null)";
            }

            strMsg += getCallSourceInfo();

            Log.e(strTag, strMsg);
            if(isRemoteLogging && isRemoteDetailLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log("E", strTag, strMsg);
            }
            callbackLoggerListener(strTag, "[E] " + strMsg);
        }
    }

    public static void e(String strTag, String strMsg){
        if (Configuration.getUseLog()) {
            String tag = "";
            if(strTag != null && strTag.length() > 0) {
                tag = Logger.TAG + "_"+ strTag;
            } else {
                tag = Logger.TAG;
            }

            if(strMsg == null) {
                strMsg = "(null)";
            }

            strMsg += getCallSourceInfo();

            Log.e(tag, strMsg);
            if(isRemoteLogging && isRemoteDetailLogging) {
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                remoteLogger.log("E", tag, strMsg);
            }
            callbackLoggerListener(tag, "[E] " + strMsg);
        }
    }

    private static void callbackLoggerListener(final String strTag, final String strMsg) {
        // A new Handler on the main looper is made for each call. The listener therefore always
        // runs on the main thread, and runs later even when logging from that thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if(_loggerListener != null) {
                    _loggerListener.onLogger(strTag, strMsg);
                }
            }
        });
    }

    public static String apiCalledLog(String strTag, String str) {
        // Depth 2 skips getCallMethodName and apiCalledLog itself to name the method that called
        // apiCalledLog.
        String apiName = getCallMethodName(2);
        String strApi = String.format("\n[API_CALL] ===  %s ===\n%s\n\n", apiName, str);

        // Writes to Log under the tag as given, without the TAG prefix. trace then sends the same
        // text to RemoteLogger and the listener under the prefixed tag.
        if (Configuration.getUseLog()) {
            Log.i(strTag, strApi);
        }
        trace(strTag, strApi);
        return apiName;
    }

    public static String apiReturnLog(String strTag, String str) {
        String apiName = getCallMethodName(2);
        String strApi = String.format("\n[API_RET] === %s ===\n%s\n\n", apiName, str);

        if (Configuration.getUseLog()) {
            Log.i(strTag, strApi);
        }
        trace(strTag, strApi);
        return apiName;
    }

    public static void apiCallbackLog(String strTag, String strApiName, String str) {
        // Takes the API name as an argument instead of reading it from the stack.
        String strCallback = String.format("\n[API_CB] === %s ===\n%s\n\n", strApiName, str);
        if (Configuration.getUseLog()) {
            Log.i(strTag, strCallback);
        }
        trace(strTag, strCallback);
    }

    public static String getCallMethodName(int deep) {
        // Index 0 is this method itself, and each step up is one caller further out.
        final StackTraceElement[] ste = new Throwable().fillInStackTrace().getStackTrace();

        // Fewer than deep+1 frames means the requested frame does not exist.
        if( ste.length < (deep + 1))
            return  "unknown.unknown()";

        String className = ste[deep].getClassName();
        // Drops the package; for example, "com.x.Foo" becomes "Foo".
        className = className.substring(className.lastIndexOf('.') + 1);
        String method = ste[deep].getMethodName();

        return className + "." + method + "()";

    }

    public static String getCallSourceInfo() {
        final StackTraceElement[] ste = new Throwable().fillInStackTrace().getStackTrace();

        // Index 0 is this method and index 1 is the level method that called it, so index 2 is the
        // code that called that level method.
        if( ste.length < 3)
            return " [unknown]";

        String callTarget = ste[2].getClassName();
        callTarget = callTarget.substring(callTarget.lastIndexOf('.') + 1);

        StringBuilder result = new StringBuilder();
        // The first part reads, for example, " [Foo.bar() : 42]".
        result.append(" [")
                .append(callTarget).append(".")
                .append(ste[2].getMethodName()).append("() : ")
                .append(ste[2].getLineNumber()).append("]");
        // Adds the full frame text after a carriage return and ends with a newline.
        result.append("\rat ")
                .append(ste[2].toString());
        result.append("\n");

        return result.toString();
    }

    //Http API.
    public static void httpRequestLog(int dwRequestID, String method, String url, Object headers, Object parameters){
        // Placeholders in order: request ID, method, URL, headers and parameters.
        String strLog = "\n=== Http Request ===\n[HTTP_%d] [%s]\n%s\n=== Http Headers ===\n%s\n=== Http Params ===\n%s\n\n";

        String szLog;
        // Byte payloads are decoded with the default charset, so the log shows text instead of an
        // array reference.
        if(parameters instanceof byte[]) {
            byte[] byteParameters = (byte[])parameters;
            String strParameters = new String(byteParameters);
            szLog = String.format(strLog, dwRequestID, method, url, headers, strParameters);
        }
        else {
            szLog = String.format(strLog, dwRequestID, method, url, headers, parameters);
        }
        // Going through i adds the Logger.TAG prefix again. Because the stack is read inside i,
        // this helper is recorded as the call source rather than its own caller.
        Logger.i(HttpClient.TAG + "_" + dwRequestID, szLog);
    }

    public static void httpResponseSuccessLog(int dwRequestID, String method, String szURL, String response){
        String strLog = "\n=== Http Response Success ===\n[HTTP_%d] [%s]\n%s\n%s\n\n";
        // The success and fail logs differ only in their header line; both are written at info
        // level under the request's tag.
        String szLog = String.format(strLog, dwRequestID, method, szURL, response);
        Logger.i(HttpClient.TAG + "_" + dwRequestID, szLog);
    }

    public static void httpResponseFailLog(int dwRequestID, String method,String szURL, String response){
        String strLog = "\n=== Http Response Fail ===\n[HTTP_%d] [%s]\n%s\n%s\n\n";
        String szLog = String.format(strLog, dwRequestID, method, szURL, response);
        Logger.i(HttpClient.TAG + "_" + dwRequestID, szLog);
    }

    // WebView
    public static void webViewPostLog(String postUrl, Object postData){
        String strLog = "\n=== WebView Post ===\n%s\n=== Post Data ===\n%s\n\n";

        String szLog;
        // Byte post data is decoded to text in the same way as the HTTP parameters.
        if(postData instanceof byte[]) {
            byte[] byetPostData = (byte[])postData;
            String strPostData = new String(byetPostData);
            szLog = String.format(strLog, postUrl, strPostData);
        }
        else {
            szLog = String.format(strLog, postUrl, postData);
        }
        // The one-argument i is used, so the tag is Logger.TAG and WebViewCI.TAG appears at the
        // front of the message text.
        Logger.i(WebViewCI.TAG + "_" +szLog);
    }
}

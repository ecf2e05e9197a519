/*
 * Sends HTTP requests with HttpURLConnection, built from settings held on the instance: method,
 * timeouts, headers, cookies, query params, and the Accept and Content-Type values. The public
 * requestHttp overloads turn a String or JSONObject into bytes and may sign and encrypt them
 * through Crypto. They all end in requestHttp(byte[], listener), which runs mirrorUrl on the
 * caller's thread when there is no listener and on a new thread when there is one. From there,
 * mirrorUrl may repeat the request against a mirror URL, and retryInternal may race two attempts.
 * requestHttpInternal connects, writes the body, follows redirects, then reads, decompresses and
 * decrypts the reply. Every outcome goes through callbackHttpListener, whose isFinished flag lets
 * only the first result of a request cycle be reported.
 */
package com.galvivo.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/*
 * 일반 http request 호출 컨트롤이 포함된 HttpClient 객체.
 */

public class HttpClient {
    public static final String TAG = HttpClient.class.getSimpleName(); // 클래스의 simple name
    
    /*
     * 인바운드 성격의 인터페이스를 수행한다.
     * public void onHttpRequest(ResultAPI result, HttpClientReponse response);
     */
    public interface HttpRequestListener {
        /**
         * Called through a Handler on the main looper. After a failure the response it receives
         * has code 0 and null message, headers and content, and the outcome is carried only by the
         * first argument.
         */
        void onHttpRequest(ResultAPI result, HttpClientResponse response);
    }
    
    /*
     * http method type을 구분한다.
     */
    public enum HttpMethodType {
        /**
         * The value is passed to setRequestMethod. GET is the only verb that skips writing the
         * body and gets httpParams appended to the URL.
         */
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        DELETE("DELETE");
        
        private String value;
        
        HttpMethodType(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return this.value;
        }
    }
    
    /*
     * http content type을 구분한다.
     */
    public enum HttpContentType {
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json"),
        GZIP("gzip"),
        ALL("*/*"),
        /**
         * Used as a marker. When acceptHeader or contentTypeHeader equals "none" (ignoring case),
         * openURLConnection leaves that header out.
         */
        NONE("none");
        
        private String value;
        
        HttpContentType(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return this.value;
        }
    }
    
    /*
     * url string
     */
    private String url;
    
    /*
     * client 설정 관련 멤버
     */
    private HttpMethodType httpMethodType = HttpMethodType.POST;
    /**
     * Held in seconds and multiplied by 1000 in openURLConnection, so a value of 10 becomes a
     * 10000 ms connect timeout.
     */
    private int httpConnectTimeout = Configuration.getHttpConnectTimeout();  // connect timeout to second
    private int httpReadTimeout = Configuration.getHttpReadTimeout();  // read timeout to second
    /**
     * True sends "Connection: Keep-Alive" and false sends "Connection: close". Either way, the
     * connection is disconnected after each request.
     */
    private Boolean isKeepalive = false;  // http keepalive 설정
    /**
     * Also gates the manual loop for 301 and 302 responses in requestHttpInternal, which makes at
     * most three connections in total.
     */
    private Boolean isHttpRedirect = false;  // http redirect 설정 (dafault: false)
    /**
     * Each key holds a list. Every value is added with addRequestProperty, so adding the same key
     * twice sends both values.
     */
    private Map<String, List<String>> httpHeaders = new HashMap<String, List<String>>();  // http header
    /**
     * Sent as one Cookie header of "key=value; " pairs, and only on the first hop of a redirect
     * chain.
     */
    private Map<String, String> httpCookies = new HashMap<String, String>();  // http cookie
    /**
     * Only read when the method is GET, where it is URL-encoded into the query string.
     */
    private Map<String, String> httpParams = new HashMap<String, String>();  // http hurl param
    /**
     * The plain body as given to a requestHttp overload, before any encryption. Logging reads this
     * field, while the wire gets the bytes passed to requestHttpInternal.
     */
    private byte[] httpBodySource;  // http body
    private String acceptHeader = HttpContentType.TEXT_HTML.getValue();
    private String contentTypeHeader = HttpContentType.TEXT_HTML.getValue();
    private Boolean isLogging = true;  // http logging
    /**
     * Despite the name, true means one attempt, and false makes retryInternal run a second,
     * delayed attempt alongside the first.
     */
    private Boolean isRetry = true;  // true: 단일 요청, false: 5초 지연 백업 요청을 함께 전송
    /**
     * Read and set only inside the synchronized callbackHttpListener. It is reset at the start of
     * requestHttp(byte[], listener) and before the mirror attempt, so each cycle reports one
     * result.
     */
    private Boolean isFinished = false;  // request 완료 또는 callback이 호출되었던 상태를 가지고 있는 멤버
    
    /*
     * response object 멤버
     */
    public static class HttpClientResponse {
        /**
         * Set only on the objects callbackHttpListener returns to synchronous callers. Objects
         * built by the four-argument constructor, including those handed to a listener, leave it
         * null.
         */
        public ResultAPI resultApi;  // response result api
        /**
         * Stays 0 when no HTTP status could be read, such as a failed connect or an error while
         * reading the status line.
         */
        public int code;  // http response code
        public String message;  // http response message
        public Map<String, List<String>> headerFields;  // http response header fields
        public String content;  // http response body content
        
        /*
         * default 생성자
         */
        protected HttpClientResponse() {
            // A placeholder error that requestHttpInternal creates for each hop. openURLConnection
            // overwrites its fields when opening the connection fails.
            this.resultApi = new ResultAPI(-1, ResultAPI.Code.CommonHTTPResponseException, "INVALID_PARAM");
            this.code = 0;
        }
        
        /*
         * 생성자
         */
        protected HttpClientResponse(int code, String message, Map<String, List<String>> headerFields, String content) {
            this.code = code;
            this.message = message;
            this.headerFields = headerFields;
            this.content = content;
        }
        
        /*
         * Object 객체의 string 리턴함수 override 
         */
        @Override
        public String toString() {
            
            // Stays empty when there are no headers. Otherwise each key goes on its own indented
            // line, with its list of values printed through List.toString.
            String headerFieldsToString = "";
            if (headerFields != null) {
                StringBuffer headerFieldsToStringBuffer = new StringBuffer("{ \n");
                Set<String> keySet = headerFields.keySet();
                for (String key : keySet) {
                    headerFieldsToStringBuffer.append("        " + key + " = " + String.valueOf(headerFields.get(key)) + "\n");
                }
                headerFieldsToStringBuffer.append("    }");
                headerFieldsToString = headerFieldsToStringBuffer.toString();
            }
            
            StringBuffer buffer = new StringBuffer("HttpClientResponse { \n")
            .append("    code = " + this.code).append("\n")
            .append("    message = " + this.message).append("\n")
            .append("    headerFields = " + headerFieldsToString).append("\n")
            .append("    content = " + this.content).append("\n")
            .append("}\n");
            
            return buffer.toString();
        }
    };
    
    /*
     * 기본 생성자
     */
    public HttpClient() {
        
    }
    
    /*
     * 생성자
     */
    public HttpClient(String url) {       
        this.url = url;
    }
    
    /**
     * The single-argument constructor keeps the default method, POST.
     */
    public HttpClient(String url, HttpMethodType httpMethodType) {
        this.url = url;
        this.httpMethodType = httpMethodType;
    }
    
    /*
     * http header 등록 함수
     */
    public void addHeader(String key, String value) {
        // Appends rather than replaces. Calling it twice with the same key sends two values for
        // that header.
        List<String> headerValueList = httpHeaders.get(key);
        if (headerValueList == null) {
            headerValueList = new ArrayList<String>();
        }
        headerValueList.add(value);
        // The put is needed for a newly created list. For an existing list it simply stores the
        // same list again.
        httpHeaders.put(key, headerValueList);
    }
    
    /*
     * http header 제거 함수
     */
    public void removeHeader(String key) {
        httpHeaders.remove(key);
    }
    
    /*
     * http cookie 등록 함수
     */
    public void addCookie(String key, String value) {
        // A later call with the same key replaces the earlier value. A null value is sent as
        // "key=".
        httpCookies.put(key, value);
    }
    
    /*
     * http cookie 제거 함수
     */
    public void removeCookie(String key) {
        httpCookies.remove(key);
    }
    
    /*
     * http url param 등록 함수
     */
    public void addParam(String key, String value) {
        // A repeated key keeps only the last value. Params take effect only for GET requests.
        httpParams.put(key, value);
    }
    
    /*
     * http url param 제거 함수
     */
    public void removeParam(String key) {
        httpParams.remove(key);
    }
    
    /*
     * http keepalive 여부 가져오기 함수
     */
    public Boolean getIsKeepalive() {
        return isKeepalive;
    }
    
    /*
     * http keepalive 설정 함수
     */
    public void setIsKeepalive(Boolean isKeepalive) {
        this.isKeepalive = isKeepalive;
    }
    
    /*
     * http redirect 여부 가져오기 함수
     */
    public Boolean getIsHttpRedirect() {
        return isHttpRedirect;
    }
    
    /*
     * http redirect 설정 함수, 3번까지 시도
     */
    public void setIsHttpRedirect(Boolean isHttpRedirect) {
        // When true, the connection is also told to follow redirects itself, so the manual loop
        // only sees the 301 and 302 responses that HttpURLConnection leaves unfollowed.
        this.isHttpRedirect = isHttpRedirect;
    }
    
    /*
     * http connect timeout 가져오기 함수
     */
    public int getHttpConnectTimeout() {
        return httpConnectTimeout;
    }
    
    /*
     * http connect timeout 설정 함수
     */
    public void setHttpConnectTimeout(int httpConnectTimeout) {
        // Takes seconds, not milliseconds.
        this.httpConnectTimeout = httpConnectTimeout;
    }
    
    /*
     * http read timeout 가져오기 함수
     */
    public int getHttpReadTimeout() {
        return httpReadTimeout;
    }
    
    /*
     * http read timeout 설정 함수
     */
    public void setHttpReadTimeout(int httpReadTimeout) {
        this.httpReadTimeout = httpReadTimeout;
    }
    
    /*
     * accept header string value 가져오기 함수
     */
    public String getAcceptHeader() {
        return acceptHeader;
    }
    
    /*
     * accept header string value 설정 함수
     */
    public void setAcceptHeader(String acceptHeader) {
        // Passing "none" (any case) suppresses the Accept header entirely.
        this.acceptHeader = acceptHeader;
    }
    
    /*
     * content-type header string value 가져오기 함수
     */
    public String getContentTypeHeader() {
        return contentTypeHeader;
    }
    
    /*
     * content-type header string value 설정 함수
     */
    public void setContentTypeHeader(String contentTypeHeader) {
        this.contentTypeHeader = contentTypeHeader;
    }
    
    /*
     * http logging 여부 가져오는 함수
     */
    public Boolean isLogging() {
        return isLogging;
    }
    
    /*
     * http logging 설정 함수
     */
    public void setIsLogging(Boolean isLogging) {
        this.isLogging = isLogging;
    }
    
    
    /*
     * http retry 설정 함수, 초기값: true
     */
    public void setRetry(Boolean isRetry) {
        // Passing false makes retryInternal send the same request from two threads, the second one
        // 5 seconds later.
        this.isRetry = isRetry;
    }
    
    /*
     * http json 문자열 데이터를 바이트배열로 파싱해서 실제 http 요청하는 함수
     */
    public HttpClientResponse requestHttp(final String httpBody, final HttpRequestListener httpRequestListener) {
        // Converts with the platform default charset. Storing the bytes in httpBodySource makes
        // logs show this body.
        httpBodySource = httpBody.getBytes();
        return requestHttp(httpBodySource, httpRequestListener);
    }
    
    /*
     * http json 문자열 데이터를 bindSign 체크를 위한 타입으로 암호화 작업 후에 바이트배열로 파싱해서 실제 http 요청하는 함수
     */
    public HttpClientResponse requestHttp(final String httpBody, final Crypto.CryptoHashType cryptoHashType, final HttpRequestListener httpRequestListener) {
        // The plain bytes go into httpBodySource for logging before the byte[] overload replaces
        // the body sent with ciphertext.
        httpBodySource = httpBody.getBytes();
        return requestHttp(httpBodySource, cryptoHashType, httpRequestListener);
    }
    
    /*
     * http json 바이너리(byte[]) 데이터를 bindSign 체크를 위한 타입으로 암호화 작업 후 실제 http 요청하는 함수
     */
    public HttpClientResponse requestHttp(final byte[] httpBody, final Crypto.CryptoHashType cryptoHashType, final HttpRequestListener httpRequestListener) {
        ///////// AES 암호화를 위한 Header 생성 ////////
        httpBodySource = httpBody;
        // Whole seconds since the epoch; for example, 12345678 ms gives "12345". The same string
        // is sent in a header and passed to encryptAES, so both must come from this one value.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The header names depend on the hash type. MD5 uses REQ-AUTHKEY and REQ-TIMESTAMP, SHA256
        // uses TIMESTAMP, SIGNATURE and ISCRYPT, and any other type uses Hash and Timestamp. Every
        // hash is computed over the plain body.
        if (cryptoHashType == Crypto.CryptoHashType.MD5) {
            String hash = Crypto.createHash(cryptoHashType, httpBody);
            addHeader("REQ-AUTHKEY", hash);
            addHeader("REQ-TIMESTAMP", timestamp);
        } else if (cryptoHashType == Crypto.CryptoHashType.SHA256) {
            String hash = Crypto.createHash(cryptoHashType, httpBody);
            addHeader("TIMESTAMP", timestamp);
            addHeader("SIGNATURE", hash);
            addHeader("ISCRYPT", "1");
        } else {
            String hash = Crypto.createHash(cryptoHashType, httpBody);
            addHeader("Hash", hash);
            addHeader("Timestamp", timestamp);
        }
        
        // Only this encrypted output is written to the connection. httpBodySource still holds the
        // plaintext for logging.
        byte[] httpBodyCipher = Crypto.encryptAES(cryptoHashType, timestamp, httpBody, 4);
        return requestHttp(httpBodyCipher, httpRequestListener);
    }
    
    /*
     * http json 타입 데이터를 바이트배열로 파싱해서 실제 http 요청하는 함수
     */
    public HttpClientResponse requestHttp(final JSONObject httpBody, final HttpRequestListener httpRequestListener) {
        // Sends the compact form from JSONObject.toString, encoded with the platform default
        // charset.
        httpBodySource = httpBody.toString().getBytes();
        return requestHttp(httpBodySource, httpRequestListener);
    }
    
    /*
     * http json 타입 데이터를 bindSign 체크를 위한 타입으로 암호화 작업 후 실제 http 요청하는 함수
     */
    public HttpClientResponse requestHttp(final JSONObject httpBody, final Crypto.CryptoHashType cryptoHashType, final HttpRequestListener httpRequestListener) {
        httpBodySource = httpBody.toString().getBytes();
        return requestHttp(httpBodySource, cryptoHashType, httpRequestListener);
    }

    
    /*
     * http 바이너리(byte[]) 데이터를 실제 http request 처리 과정을 담당하는 함수
     */
    private HttpClientResponse requestHttpInternal(final byte[] httpBody, final HttpRequestListener httpRequestListener) {
        // Copies the settings once per call. The three maps are the same objects as the fields,
        // not copies.
        final String fUrlPath = url;
        final HttpMethodType fHttpMethodType = httpMethodType;
        final int fHttpConnectTimeout = httpConnectTimeout;
        final int fHttpReadTimeout = httpReadTimeout;
        final Boolean fIsKeepalive = isKeepalive;
        final Boolean fIsHttpRedirect = isHttpRedirect;
        final Map<String, List<String>> fHttpHeaders = httpHeaders;
        final Map<String, String> fHttpCookies = httpCookies;
        final Map<String, String> fHttpParams = httpParams;
        final String fAcceptHeader = acceptHeader;
        final String fContentTypeHeader = contentTypeHeader;
        final Boolean isLogging = this.isLogging;
        
        // Fills httpBodySource only when no overload has already set it, so logging shows the
        // plaintext rather than the ciphertext.
        if (httpBodySource == null) {
            httpBodySource = httpBody;
        }
        final byte[] fHttpBodySource = httpBodySource;
        
        // The instance hash code, so every request from this object logs under the same id, which
        // pairs request and response log lines.
        int requestId = hashCode();
        
        if (isLogging) {
            Logger.httpRequestLog(requestId, fHttpMethodType.getValue(), fUrlPath, fHttpHeaders, fHttpBodySource);
        }
        
        // Latency is measured from here until after the body is read and decrypted; for example,
        // 250,000,000 ns becomes 250 ms.
        final long startTime = System.nanoTime();
        
        HttpURLConnection httpURLConnection = null;
        String urlPath = fUrlPath;
        // Starts as the configured cookies and is replaced by an empty map after a redirect, so
        // the configured cookies go only with the first hop.
        Map<String, String> httpCookies = fHttpCookies;
        HttpClientResponse httpClientResponse;
        try {
            // Holds the Set-Cookie value from the previous hop, which the next hop sends back as
            // its Cookie header.
            String redirect = null;
            Boolean isFoundRedirect = false;
            int redirectCount = 0;
            do {
                URL url;
                // Query params are added only for GET; the other verbs send them nowhere.
                if (httpMethodType == HttpMethodType.GET) {
                    if (fHttpParams.size() > 0) {
                        // For example, urlPath "P" with params {a:"1 2"} becomes "P?a=1+2".
                        String urlPathParam = urlPath + "?" + buildHttpUrlParam(fHttpParams);
                        url = new URL(urlPathParam);
                    }
                    else {
                        url = new URL(urlPath);
                    }
                }
                else {
                    url = new URL(urlPath);
                }
                
                // A fresh placeholder for each hop. When openURLConnection fails, it copies the
                // error response into this object so the method can return it.
                httpClientResponse = new HttpClientResponse();
                httpURLConnection = openURLConnection(
                        requestId, urlPath, url, httpMethodType, fHttpConnectTimeout, fHttpReadTimeout, fIsKeepalive, fHttpHeaders, httpCookies, fAcceptHeader, fContentTypeHeader, httpClientResponse, httpRequestListener);
                // A null connection means opening failed and the failure has already gone through
                // callbackHttpListener.
                if (httpURLConnection == null) {
                    return httpClientResponse;
                }
                
                if (redirect != null) {
                    // Replaces any Cookie header set in openURLConnection. On redirect hops that
                    // one is empty anyway, because httpCookies was reset.
                    httpURLConnection.setRequestProperty("Cookie", redirect);
                }
                httpURLConnection.setInstanceFollowRedirects(fIsHttpRedirect);

                if (httpMethodType == HttpMethodType.GET) {
                    // getting request
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(false);
                    
                    httpURLConnection.connect();
                }
                else {
                    // posting, putting or deleting request
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    // Uses the length of the bytes actually written, which may be ciphertext. It
                    // has to be set before connect, and an empty array sends Content-Length 0.
                    httpURLConnection.setFixedLengthStreamingMode(httpBody.length);
                    
                    httpURLConnection.connect();
                    
                    // Writing and closing here must finish before getResponseCode, which then
                    // reads the reply.
                    OutputStream os = httpURLConnection.getOutputStream();
                    os.write(httpBody);
                    os.flush();
                    os.close();
                }

                // check if follow redirect
                isFoundRedirect = false;
                // Blocks until the status line arrives. An IOException here, as from a timeout,
                // lands in the catch below as a connection error.
                int responseCode = httpURLConnection.getResponseCode();
                // Only 301 and 302 are followed by hand; other 3xx codes are read and returned
                // like any other reply.
                if (fIsHttpRedirect && (responseCode == 301 || responseCode == 302)) {
                    isFoundRedirect = true;
                    
                    redirectCount++;
                    // The Location value becomes the next URL as given. A relative value makes new
                    // URL throw, which is reported as a connection exception.
                    urlPath = httpURLConnection.getHeaderField("Location");
                    httpCookies = new HashMap<String, String>();

                    redirect = httpURLConnection.getHeaderField("Set-Cookie");
                }
            } while (isFoundRedirect && redirectCount < 3);
        }
        catch (Exception e) {
            // Any failure while opening, writing or reading the status is reported as -5
            // CommonHTTPConnectionException with the exception message.
            httpClientResponse = callbackHttpListener(new ResultAPI(-5, ResultAPI.Code.CommonHTTPConnectionException, e.getMessage()), requestId, fUrlPath, httpURLConnection, null, httpRequestListener);
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                }
                catch (Exception e2) {
                }
            }
            return httpClientResponse;
        }
        
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        String content = null;  // response body content
        try {
            // A null or "identity" encoding reads the raw stream, "gzip" and "deflate" are
            // unwrapped, and any other encoding is rejected.
            String contentEncoding = httpURLConnection.getContentEncoding();
            if (contentEncoding == null || "identity".equalsIgnoreCase(contentEncoding)) {
                int resCode = httpURLConnection.getResponseCode();
                // A non-2xx status reads the error stream. If that stream is null, the read loop
                // below is skipped and content becomes an empty string.
                if (resCode >= 200 && resCode < 300) {
                    is = httpURLConnection.getInputStream();
                } else {
                    is = httpURLConnection.getErrorStream();
                }
            } else if ("gzip".equalsIgnoreCase(contentEncoding)) {
                is = new GZIPInputStream(httpURLConnection.getInputStream());
            } else if ("deflate".equalsIgnoreCase(contentEncoding)) {
                is = new InflaterInputStream(httpURLConnection.getInputStream(), new Inflater(false));
            } else {
                // Returns before reading the body, and the finally block still disconnects. The
                // code is -2 and names the rejected encoding.
                httpClientResponse = callbackHttpListener(new ResultAPI(-2, ResultAPI.Code.CommonHTTPContentEncodingNotSupported, "not supported content-encoding (" + contentEncoding + ")"), requestId, fUrlPath, httpURLConnection, null, httpRequestListener);
                return httpClientResponse;
            }
            
            baos = new ByteArrayOutputStream();
            
            // io stream process
            byte[] buff = new byte[8096];
            int readLen;
            // Stops when read returns -1 at end of stream, or 0.
            while (is != null && (readLen = is.read(buff)) > 0) {
                baos.write(buff, 0, readLen);
            }
            
            // Decodes with the platform default charset. This raw text is kept unless a decryption
            // header below is present.
            content = baos.toString();
            ///////// AES 암호화를 위한 Header 확인 ////////
            String hiveTimeStamp = httpURLConnection.getHeaderField("REQ-TIMESTAMP");
            String hiveHash = httpURLConnection.getHeaderField("REQ-AUTHKEY");
            String playerTimeStamp = httpURLConnection.getHeaderField("TIMESTAMP");
            String playerSignature = httpURLConnection.getHeaderField("SIGNATURE");
            // In the MD5 path the decrypted text is checked only when REQ-AUTHKEY is present. A
            // mismatch reports -5 CommonHTTPDecryptionFailed with null content.
            if (hiveTimeStamp != null) {
                content = Crypto.decryptAES(Crypto.CryptoHashType.MD5, hiveTimeStamp, baos.toString());
                if (hiveHash != null) {
                    String hashCheck = Crypto.createHash(Crypto.CryptoHashType.MD5, content.getBytes());
                    if (!TextUtils.equals(hiveHash, hashCheck)) {
                        content = null;
                        ResultAPI resultApi = new ResultAPI(-5, ResultAPI.Code.CommonHTTPDecryptionFailed, "decrypt failed.");
                        httpClientResponse = callbackHttpListener(resultApi, requestId, fUrlPath, httpURLConnection, null, httpRequestListener);
                        return httpClientResponse;
                    }
                }
            } else if (!TextUtils.isEmpty(playerTimeStamp) && !TextUtils.isEmpty(playerSignature)) {
                // This path always checks SIGNATURE against a SHA256 hash of the decrypted text.
                content = Crypto.decryptAES(Crypto.CryptoHashType.SHA256, playerTimeStamp, baos.toString());
                String signatureCheck = Crypto.createHash(Crypto.CryptoHashType.SHA256, content.getBytes());
                if (!TextUtils.equals(playerSignature, signatureCheck)) {
                    content = null;
                    ResultAPI resultApi = new ResultAPI(-5, ResultAPI.Code.CommonHTTPDecryptionFailed, "decrypt failed.");
                    httpClientResponse = callbackHttpListener(resultApi, requestId, fUrlPath, httpURLConnection, null, httpRequestListener);
                    return httpClientResponse;
                }
            } else {//암호화 해제
                // The SHA1 path compares against the REQ-AUTHKEY header, not a Hash header, and
                // skips the check when REQ-AUTHKEY is absent.
                String timestampString = httpURLConnection.getHeaderField("Timestamp");
                if (timestampString != null) {
                    content = Crypto.decryptAES(Crypto.CryptoHashType.SHA1, timestampString, baos.toString());
                    if (hiveHash != null) {
                        String hashCheck = Crypto.createHash(Crypto.CryptoHashType.SHA1, content.getBytes());
                        if (!TextUtils.equals(hiveHash, hashCheck)) {
                            content = null;
                            ResultAPI resultApi = new ResultAPI(-5, ResultAPI.Code.CommonHTTPDecryptionFailed, "decrypt failed.");
                            httpClientResponse = callbackHttpListener(resultApi, requestId, fUrlPath, httpURLConnection, null, httpRequestListener);
                            return httpClientResponse;
                        }
                    }
                }
            }
            
            final long finishTime = System.nanoTime();
            // Nanoseconds divided by 1,000,000; for example, a difference of 1,500,000,000 becomes
            // 1500 ms.
            final long latencyMs = (finishTime - startTime) / 1000000;
            
            // The HTTP status is not checked here. A 500 reply with a body arrives with this
            // default result, so callers must look at the response code.
            ResultAPI resultApi = new ResultAPI();
            resultApi.latencyMs = latencyMs;
            
            httpClientResponse = callbackHttpListener(resultApi, requestId, fUrlPath, httpURLConnection, content, httpRequestListener);
        }
        catch (Exception e) {
            // Failures while decompressing, reading or decrypting are reported as -5
            // CommonHTTPResponseException.
            httpClientResponse = callbackHttpListener(new ResultAPI(-5, ResultAPI.Code.CommonHTTPResponseException, e.getMessage()), requestId, fUrlPath, httpURLConnection, null, httpRequestListener);
        }
        finally {
            // close stream and release resource.
            if (baos != null) {
                // The finally block also runs after the early returns above, so streams are closed
                // and the connection is disconnected on every path.
                try {
                    baos.close();
                }
                catch (Exception e2) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception e3) {
                }
            }
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                }
                catch (Exception e2) {
                }
            }
        }
        return httpClientResponse;
    }
    
    /**
     * A HandlerThread with a slot for the response of the attempt run on its looper. retryInternal
     * reads the slot after join.
     */
    class RetryHandlerThread extends HandlerThread {
        public HttpClientResponse response;  
        
        public RetryHandlerThread(String name) {
            super(name);
        }
    }

    public HttpClientResponse requestHttp(final byte[] httpBody, final HttpRequestListener httpRequestListener) {
        // Reopens the isFinished gate so this cycle's first result can be reported.
        isFinished = false;
        
        HttpClientResponse response;
        // Without a listener the request blocks the caller and returns the response. With one, the
        // work runs on a new thread, this method returns null, and the result arrives on the main
        // looper.
        if (httpRequestListener == null) {
            response = mirrorUrl(httpBody, httpRequestListener);
        } else {
            Thread httpClientThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mirrorUrl(httpBody, httpRequestListener);
                }
            });
            httpClientThread.start();
            response = null;
        }

        return response;
    }

    private HttpClientResponse mirrorUrl(final byte[] httpBody, final HttpRequestListener httpRequestListener) {
        // An empty or null mirror URL means there is no fallback, and the request goes straight to
        // retryInternal with the caller's listener.
        final String mirrorUrl = UrlManager.getInstance().getMirrorUrl(url);
        HttpClientResponse response;
        if (!TextUtils.isEmpty(mirrorUrl)) {
            // The first attempt runs without the listener, so its result can be inspected before
            // anything reaches the caller.
            response = retryInternal(httpBody, null);
            // A null response or a common error switches this.url to the mirror for every later
            // request on this instance. The gate is reopened because the first attempt has already
            // closed it.
            if (response == null || ResultAPI.isCommonError(response.resultApi.code)) {
                this.url = mirrorUrl;
                this.isFinished = false;
                
                Logger.e("\n" + "[HttpClient] Mirror Url: " + mirrorUrl);
                if (Configuration.getUseLog()) {
                    // Toast must be shown on the UI thread. The runnable reads the url field when
                    // it runs, which by then holds the mirror URL.
                    Android.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Configuration.getContext(), "[HttpClient] Mirror Url: " + url, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                response = retryInternal(httpBody, httpRequestListener);
            } else {
                // The first attempt ran with a null listener, so its successful result is handed
                // to the listener here, on the main thread.
                if (httpRequestListener != null) {
                    final HttpClientResponse fResponse = response;
                    Android.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            httpRequestListener.onHttpRequest(fResponse.resultApi, fResponse);
                        }
                    });
                }
            }
        } else {
            response = retryInternal(httpBody, httpRequestListener);
        }
        return response;
    }

    /*
     * isRetry가 false이면 두 스레드에서 요청하며, 두 번째 요청은 5초 후에 전송되고 먼저 끝난 쪽이 다른 스레드를 종료한다.
     */
    private HttpClientResponse retryInternal(final byte[] httpBody, final HttpRequestListener httpRequestListener) {
        HttpClientResponse response;
        if (isRetry) {
            response = requestHttpInternal(httpBody, httpRequestListener);
        } else {
            // Attempt A is posted at once and attempt B after 5000 ms.
            final RetryHandlerThread threadA = new RetryHandlerThread("httpRetryThreadA");
            final RetryHandlerThread threadB = new RetryHandlerThread("httpRetryThreadB");
            threadA.start();
            threadB.start();

            final Handler handlerA = new Handler(threadA.getLooper());
            final Handler handlerB = new Handler(threadB.getLooper());

            handlerA.post(new Runnable() {
                @Override
                public void run() {
                    // The first attempt to finish quits both loopers. Looper.quit drops pending
                    // messages, so if A returns within 5 seconds, B's delayed request never
                    // starts. A request already running is not interrupted.
                    threadA.response = requestHttpInternal(httpBody, httpRequestListener);
                    threadB.quit();
                    threadA.quit();
                }
            });
            handlerB.postDelayed(new Runnable() {
                @Override
                public void run() {
                    threadB.response = requestHttpInternal(httpBody, httpRequestListener);
                    threadA.quit();
                    threadB.quit();
                }
            }, 5000);

            try {
                // Each join returns once its thread's current request, if any, has finished, so
                // the caller waits for every attempt that actually started.
                threadA.join();
                threadB.join();
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

            // A's response is null when B's callback closed the isFinished gate first or when A
            // threw. In both cases B's response is used.
            response = (threadA.response == null) ? threadB.response : threadA.response;
        }

        return response;
    }
    
    private HttpURLConnection openURLConnection(
            final int requestId, final String urlPath, URL url, final HttpMethodType httpMethodType, final int httpConnectTimeout, final int httpReadTimeout, final Boolean isKeepalive, 
            final Map<String, List<String>> httpHeaders, final Map<String, String> httpCookies, final String acceptHeader, final String contentTypeHeader, final HttpClientResponse httpClientResponse, final HttpRequestListener httpRequestListener) {
        
        HttpURLConnection httpURLConnection = null;
        try {
            // openConnection only creates the object; nothing is sent until connect or
            // getResponseCode.
            httpURLConnection = (HttpURLConnection) url.openConnection();
            if (httpURLConnection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpURLConnection;
                // Accepts a host only if the SSL session is still valid and the platform default
                // verifier also accepts it.
                httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return session.isValid() && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            }
            
            // set http request method
            String httpRequestMethod = httpMethodType.getValue();
            httpURLConnection.setRequestMethod(httpRequestMethod);
            
            // set http connect timeout
            httpURLConnection.setConnectTimeout(httpConnectTimeout * 1000);
            
            // set http read timeout
            httpURLConnection.setReadTimeout(httpReadTimeout * 1000);
            
            httpURLConnection.setUseCaches(false);
            
            // set http keepalive
            if (isKeepalive) {
                // Set before the custom headers. A caller header with the same name is added as an
                // extra value rather than replacing this one.
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            }
            else {
                httpURLConnection.setRequestProperty("Connection", "close");
            }
            
            // set http headers
            Set<String> headerKeySet = httpHeaders.keySet();
            for (String headerKey : headerKeySet) {
                List<String> headerValueList = httpHeaders.get(headerKey);
                for (String headerValue : headerValueList) {
                    httpURLConnection.addRequestProperty(headerKey, headerValue);
                }
            }
            
            // Joins cookies as "key=value; " with a trailing separator, in HashMap order. For
            // example, {a:"1", b:null} gives "a=1; b=; ".
            List<String> replacedCookieValues = new ArrayList<String>();
            Set<String> cookieKeySet = httpCookies.keySet();
            for (String cookieKey : cookieKeySet) {
                String cookieValue = httpCookies.get(cookieKey);
                if (cookieValue == null) {
                    cookieValue = new String();
                }
                String replacedCookieValue = cookieKey + "=" + cookieValue;
                replacedCookieValues.add(replacedCookieValue);
            }
            
            StringBuilder replacedCookieValueBuilder = new StringBuilder();
            for (String replacedCookieValue : replacedCookieValues) {
                replacedCookieValueBuilder.append(replacedCookieValue.concat("; "));
            }
            String replacedCookieValue = replacedCookieValueBuilder.toString();
            
            // set http cookie
            if ((replacedCookieValue != null) && (replacedCookieValue.length() > 0)) {
                httpURLConnection.setRequestProperty("Cookie", replacedCookieValue);
            }
            
            // set accept header
            if (!HttpContentType.NONE.getValue().equalsIgnoreCase(acceptHeader)) {
                httpURLConnection.setRequestProperty("Accept", acceptHeader);
            }
            
            if (!HttpContentType.NONE.getValue().equalsIgnoreCase(contentTypeHeader)) {
                httpURLConnection.setRequestProperty("Content-Type", contentTypeHeader);            
            }
            
            // A fixed agent header added to every request, after the caller's headers.
            httpURLConnection.setRequestProperty("Hive-Agent", "HIVE_SDK_v4.8.4");
            
        }
        catch (Exception e) {
            // Reports the failure, then copies the returned fields into the caller's placeholder
            // so requestHttpInternal can return it.
            HttpClientResponse httpClientResponseTemp = callbackHttpListener(new ResultAPI(-5, ResultAPI.Code.CommonHTTPConnectionOpenException, e.getMessage()), requestId, urlPath, httpURLConnection, null, httpRequestListener);
            
            if (httpClientResponse != null) {
                httpClientResponse.resultApi = httpClientResponseTemp.resultApi;
                httpClientResponse.code = httpClientResponseTemp.code;
                httpClientResponse.message = httpClientResponseTemp.message;
                httpClientResponse.headerFields = httpClientResponseTemp.headerFields;
                httpClientResponse.content = httpClientResponseTemp.content;
            }
            
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                }
                catch (Exception e2) {
                }
            }
            // A null return tells requestHttpInternal to stop and return the placeholder.
            httpURLConnection = null;
        }
        return httpURLConnection;
    }
    
    /**
     * Null or empty input returns "". For example, {q:"a b", n:"1&2"} gives "q=a+b&n=1%262", with
     * keys in HashMap order.
     */
    public static String buildHttpUrlParam(Map<String, String> params) {
        String result = "";
        if (params == null || params.size() == 0) {
            return result;
        }
        StringBuilder queryPart = new StringBuilder();
        boolean first = true;
        for (String key : params.keySet()) {
            Object param = params.get(key);
            // A null value fails this instanceof check, so that key is left out and no stray "&"
            // is added.
            if (param instanceof String) {
                if (first) {
                    first = false;
                } else {
                    queryPart.append("&");
                }
                queryPart.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(params.get(key)));
            }
        }
        result = queryPart.toString();
        return result;
    }
    
    /**
     * Synchronized so that racing attempts and the mirror logic report only once per cycle. With a
     * listener it posts to the main looper and returns null. Without one it builds the response on
     * the calling thread with the result attached.
     */
    private synchronized HttpClientResponse callbackHttpListener(final ResultAPI result, final int requestId, final String urlPath, final HttpURLConnection httpURLConnection, final String content, final HttpRequestListener httpRequestListener) {
        HttpClientResponse httpClientResponse;
        // A later call in the same cycle returns null and notifies no one, which is how the losing
        // racer in retryInternal ends.
        if (isFinished) {
            httpClientResponse = null;
        } else {
            isFinished = true;
            if (httpRequestListener != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null connection means the failure came before any reply, so the
                        // listener gets code 0 and null fields.
                        if (httpURLConnection == null) {
                            if (isLogging) {
                                Logger.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");
                            }
                            httpRequestListener.onHttpRequest(result, new HttpClientResponse(0, null, null, null));
                        } else {
                            try {
                                // The status, message and headers are read when the runnable runs
                                // on the main thread.
                                int responseCode = httpURLConnection.getResponseCode();
                                String responseMessage = httpURLConnection.getResponseMessage();
                                Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
                                
                                if (isLogging) {
                                    Logger.httpResponseSuccessLog(requestId, httpMethodType.getValue(), urlPath, content);
                                }
                                // The result is passed as the first argument; the response
                                // object's resultApi stays null.
                                httpRequestListener.onHttpRequest(result, new HttpClientResponse(responseCode, responseMessage, headerFields, content));
                            }
                            catch (IOException e) {
                                if (isLogging) {
                                    Logger.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");
                                }
                                httpRequestListener.onHttpRequest(
                                        new ResultAPI(-5, ResultAPI.Code.CommonHTTPResponseException, "response message parsing error\n" + e.getMessage()), new HttpClientResponse(0, null, null, null));
                            }
                        }
                    }
                });
                httpClientResponse = null;
            } else {
                if (httpURLConnection == null) {
                    if (isLogging) {
                        Logger.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");
                    }
                    // Attaches the result here because the four-argument constructor leaves
                    // resultApi null.
                    httpClientResponse = new HttpClientResponse(0, null, null, null);
                    httpClientResponse.resultApi = result;
                } else {
                    try {
                        int responseCode = httpURLConnection.getResponseCode();
                        String responseMessage = httpURLConnection.getResponseMessage();
                        Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
                        
                        if (isLogging) {
                            Logger.httpResponseSuccessLog(requestId, httpMethodType.getValue(), urlPath, content);
                        }
                        httpClientResponse = new HttpClientResponse(responseCode, responseMessage, headerFields, content);
                        httpClientResponse.resultApi = result;
                    }
                    catch (Exception e) {
                        // If the status or headers cannot be read, the original result is replaced
                        // by a -5 parsing error.
                        if (isLogging) {
                            Logger.httpResponseFailLog(requestId, httpMethodType.getValue(), urlPath, "");
                        }
                        httpClientResponse = new HttpClientResponse(0, null, null, null);
                        httpClientResponse.resultApi = new ResultAPI(-5, ResultAPI.Code.CommonHTTPResponseException, "response message parsing error\n" + e.getMessage());
                    }
                }
            }
        }

        return httpClientResponse;
    }
}

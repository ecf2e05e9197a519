/*
 * A WebView whose CI loaders send each load as a POST whose body has been passed through
 * JSONObjectCI and encoded as UTF-8. The body is logged first when isLogging is set.
 */
package com.galvivo.base;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewCI extends WebView {
	public static final String TAG = HttpClient.class.getSimpleName();
	private Boolean isLogging = true;
	
	public WebViewCI(Context context) {
		super(context);
	}

	public WebViewCI(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewCI(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WebViewCI(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public WebViewCI(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}	
	 
	 public void loadUrlCI(String url) {
		 postUrlCI(url, null);
	 }
    
    /**
     * postData bytes are read in the platform default charset, and null becomes an empty
     * JSONObjectCI, so loadUrlCI also posts. If the conversion throws, the original bytes are
     * kept, and only null bytes fall back to a plain GET.
     */
    public void postUrlCI(String url, byte[] postData) {
    	try {
    		JSONObjectCI jsonData;
    		if (postData != null) {
    			jsonData = new JSONObjectCI(new String(postData));
    		} else {
    			jsonData = new JSONObjectCI();
    		}
    		
    		postData = jsonData.toString().getBytes("UTF-8");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	if (postData != null) {
    		if (isLogging) {
    			Logger.webViewPostLog(url, postData);
    		}

        	super.postUrl(url, postData);
        	
    	} else {
    		super.loadUrl(url);
    	}
    }
	
}

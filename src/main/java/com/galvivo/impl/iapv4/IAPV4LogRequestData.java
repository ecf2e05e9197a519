/*
 * Pair of a target URL and a JSON body for one queued log request. It is Serializable so the whole
 * log queue can be saved to and restored from storage.
 */
package com.galvivo.impl.iapv4;

import android.text.TextUtils;

import java.io.Serializable;

class IAPV4LogRequestData implements Serializable {
	
	private String url;
	private String originalJson;

	IAPV4LogRequestData(String url, String originalJson) {
		this.url = url;
		this.originalJson = originalJson;
	}

	public String getUrl() {
		return url;
	}
	
	public String getOriginalJson() {
		return originalJson;
	}
	
	@Override 
	public boolean equals(Object obj) {
		if(obj instanceof IAPV4LogRequestData) {
			IAPV4LogRequestData input = (IAPV4LogRequestData) obj;
			// Equal when both strings match, with null equal to null through TextUtils.equals.
			return (TextUtils.equals(url, input.url) && TextUtils.equals(originalJson, input.originalJson));
		}
		
		return false;
	}
}

/*
 * Fans push lifecycle calls out to the Amazon and JPush providers, held in one list that is built
 * on the first getInstance call.
 */
package com.galvivo.impl.push;

import android.content.Context;

import com.galvivo.impl.push.adm.AmazonPush;
import com.galvivo.impl.push.jpush.JPush;

import java.util.ArrayList;
import java.util.List;

public class ThirdPartyPushManager {
	private static ThirdPartyPushManager instance = null;
	public List<ThirdPartyPush> thirdPartyPushes;
	
	private ThirdPartyPushManager(Context _context) {
		thirdPartyPushes = new ArrayList<ThirdPartyPush>();
		thirdPartyPushes.add( AmazonPush.getInstance(_context) );
		thirdPartyPushes.add( JPush.getInstance(_context) );
	}
	
	/**
	 * The context is used only when the instance is first created; later calls ignore their
	 * argument.
	 */
	public static ThirdPartyPushManager getInstance(Context context) {
		if( instance == null ) instance = new ThirdPartyPushManager(context);
		return instance;
	}
	
	/**
	 * Each method calls every provider in list order, Amazon first, then JPush.
	 */
	public void onPause() {
		for( ThirdPartyPush tpp : thirdPartyPushes) tpp.onPause();
	}
	public void onResume() {
		for( ThirdPartyPush tpp : thirdPartyPushes) tpp.onResume();
	}
	public void stopPush() {
		for( ThirdPartyPush tpp : thirdPartyPushes) tpp.stopPush();
	}
	public void resumePush() {
		for( ThirdPartyPush tpp : thirdPartyPushes) tpp.resumePush();
	}
}

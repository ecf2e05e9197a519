/*
 * Shares text or images through an Android chooser started from the most recent activity, and
 * reports back to a listener once that activity forwards its result to onActivityResult. The
 * listener sits in a single static field, so only the latest share call is answered. Both a
 * completed share and a cancel count as success.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.PlatformHelper;
import com.galvivo.base.Logger;

import java.util.ArrayList;

public class PlatformHelperImpl {

	private static final PlatformHelperImpl platformHelperImpl = new PlatformHelperImpl();
	/**
	 * Each share call overwrites this field; onActivityResult reads it.
	 */
	private static PlatformHelper.PlatformHelperListener mPlatformHelperListener;
	/**
	 * Filled from Configuration.getContext() by the first getInstance() call that finds it null.
	 */
	private static Context context = null;

	/**
	 * The two request codes mark which results belong to this helper; onActivityResult ignores any
	 * other code.
	 */
	private static final int REQUEST_CODE_SHARE_TEXT = 1623;
	private static final int REQUEST_CODE_SHARE_MEDIA = 1624;


	public static PlatformHelperImpl getInstance() {
		if (null == context) {
			context = Configuration.getContext();
		}
		return platformHelperImpl;
	}

	public void shareText(String contents, PlatformHelper.PlatformHelperListener listener) {

		// Stored before launching so the result path can reach it.
		mPlatformHelperListener = listener;
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/*");
		sendIntent.putExtra(Intent.EXTRA_TEXT, contents);
		// With no recent activity nothing is started, and the listener gets false.
		Activity activity = HiveActivity.getRecentActivity();
		if (activity != null)
			activity.startActivityForResult(Intent.createChooser(sendIntent, "Share"), REQUEST_CODE_SHARE_TEXT);
		else
			listener.onShare(false);

	}

	public void shareMedia(String[] urilist, String contents, PlatformHelper.PlatformHelperListener listener) {

		mPlatformHelperListener = listener;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// Each string is parsed into a Uri; if parsing throws NullPointerException, only that
		// entry is dropped.
		for (String uriString : urilist) {
			try {
				Uri uri = urifromString(uriString);
				uris.add(uri);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		Logger.d("uris to string() : " + uris.toString());

		final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		if (!TextUtils.isEmpty(contents))
			shareIntent.putExtra(Intent.EXTRA_TEXT, contents);
		shareIntent.setType("image/*");
		Activity activity = HiveActivity.getRecentActivity();
		if (activity != null)
			activity.startActivityForResult(Intent.createChooser(shareIntent, "Share"), REQUEST_CODE_SHARE_MEDIA);
		else
			listener.onShare(false);

	}

	private static Uri urifromString(String uriString) throws NullPointerException {
		Uri uri = Uri.parse(uriString);
		return uri;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Logger.d(PlatformHelper.TAG, "onActivityResult :: requestCode :  " + requestCode + ", resultCode : " + resultCode);
		switch (requestCode) {
			case REQUEST_CODE_SHARE_TEXT:
			case REQUEST_CODE_SHARE_MEDIA: {
				if (mPlatformHelperListener != null) {
					// RESULT_OK and RESULT_CANCELED both report true; any other result code
					// reports false. The listener stays stored afterwards.
					if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
						mPlatformHelperListener.onShare(true);
					} else {
						mPlatformHelperListener.onShare(false);
					}
				}
				break;
			}
		}
	}
}

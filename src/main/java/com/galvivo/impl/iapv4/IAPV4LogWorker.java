/*
 * Drains the IAPV4LogSender queue on a new background thread, posting each entry's JSON body to
 * its URL with HttpClient. work is synchronized and guarded by isIdle, so one drain thread starts
 * at a time. Entries that fail at the HTTP level, or whose parsed Response is not a success, are
 * collected and re-offered once the queue is empty.
 */
package com.galvivo.impl.iapv4;

import com.galvivo.base.HttpClient;
import com.galvivo.base.HttpClient.HttpClientResponse;
import com.galvivo.base.Logger;
import com.galvivo.impl.iapv4.IAPV4Network.Response;

import java.util.ArrayList;

class IAPV4LogWorker {

	private static final String TAG = "[IAPV4LogWorker]";

	private boolean isIdle;
	private int hashCode;

	IAPV4LogWorker() {
		this.isIdle = true;
		hashCode = hashCode();
	}

	synchronized void work() {

		if (!isIdle) {
			Logger.d(TAG + "(" + hashCode + ") is working");
			return;
		}

		Logger.v(TAG + "(" + hashCode + ") work!");

		isIdle = false;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ArrayList<IAPV4LogRequestData> remainData = new ArrayList<IAPV4LogRequestData>();

				// The loop ends only when the queue is empty, so entries offered during the drain
				// are sent in this run too. Failed entries wait in remainData so they are not
				// retried in the same pass.
				while (IAPV4LogSender.getInstance().peek() != null) {
					IAPV4LogRequestData requestData = IAPV4LogSender.getInstance().poll();
					HttpClient httpClient = new HttpClient(requestData.getUrl());
					HttpClientResponse response = httpClient.requestHttp(requestData.getOriginalJson(), null);
					if (response.resultApi.isFailure()) {
						remainData.add(requestData); // add to the remain data
					} else {
						Response iapResponse = new Response(response.content);
						if (!iapResponse.isSuccess()) {
							remainData.add(requestData); // add to the remain data
						}
					}
				}

				if (remainData.size() > 0) {
					IAPV4LogSender.getInstance().offer(remainData);
				}

				// Reset only after the re-offer, so a later work call starts a fresh drain.
				isIdle = true;
			}
		};

		new Thread(runnable).start();
	}
}

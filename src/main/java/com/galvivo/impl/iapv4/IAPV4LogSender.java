/*
 * Keeps a process-wide FIFO queue of log requests, persisted to hiveiapv4log.dat after each change
 * so pending entries survive a restart. offer adds entries and starts IAPV4LogWorker, which drains
 * the queue with peek and poll on its own thread and re-offers the entries that failed. Queue
 * access is synchronized on taskQueue.
 */
package com.galvivo.impl.iapv4;

import android.text.TextUtils;

import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class IAPV4LogSender {

	private static final String TAG = "[IAPV4LogSender]";

	private final LinkedList<IAPV4LogRequestData> taskQueue = new LinkedList<IAPV4LogRequestData>();

	private IAPV4LogWorker worker;
	private Property property;

	private static volatile IAPV4LogSender instance = null;

	/**
	 * Double-checked locking on the volatile field creates the instance once. The constructor
	 * loads any saved queue before the instance is published.
	 */
	public static IAPV4LogSender getInstance() {
		if (null == instance) {
			synchronized (IAPV4LogSender.class) {
				if (null == instance) {
					instance = new IAPV4LogSender();
				}
			}
		}

		return instance;
	}

	private IAPV4LogSender() {
		Logger.d(TAG + " create IAPV4LogSender");
		worker = new IAPV4LogWorker();
		property = new Property("hiveiapv4log.dat");
		// Automatic load and save are turned off, and this class calls loadProperties and
		// writeProperties itself.
		property.setIsPrefixFileName(false);
		property.setIsAutoLoad(false);
		property.setIsAutosave(false);
		readFile();
	}

	public boolean offer(String url, String originalJson) {
		Logger.d(TAG + " offerTaskQueue url : " + url);
		boolean ret = false;

		if (TextUtils.isEmpty(url)) {
			Logger.w(TAG + " offerTaskQueue url is empty");
		} else if (TextUtils.isEmpty(originalJson)) {
			Logger.w(TAG + " offerTaskQueue originalJson is empty");
		} else {
			synchronized (taskQueue) {
				// The body must parse as a JSON object. If it does not, nothing is queued, the
				// worker is not started and false is returned.
				try {
					JSONObject jsonLog = new JSONObject(originalJson);
					Logger.d("[IAPV4LogSender] offerTaskQueue originalJson : \n" + jsonLog.toString(4));
					taskQueue.offer(new IAPV4LogRequestData(url, originalJson));
					writeFile();
				} catch(Exception e) {
					return ret;
				}
			}
			// doWork runs outside the lock, and the worker ignores the call while a drain is
			// already running.
			doWork();
			ret = true;
		}

		return ret;
	}

	/**
	 * Used by the worker to put failed entries back at the tail, behind anything offered
	 * meanwhile, with a single file write.
	 */
	void offer(ArrayList<IAPV4LogRequestData> list) {
		Logger.d(TAG + " offer list");
		synchronized (taskQueue) {
			for (IAPV4LogRequestData item : list) {
				taskQueue.offer(item);
			}
			writeFile();
		}
	}

	IAPV4LogRequestData peek() {
		Logger.d(TAG + " peekTaskQueue");
		synchronized (taskQueue) {
			IAPV4LogRequestData item = taskQueue.peek();
			return item;
		}
	}

	/**
	 * Removes the head and rewrites the file at once, so storage matches the queue after each
	 * removal.
	 */
	IAPV4LogRequestData poll() {
		Logger.d(TAG + " pollTaskQueue");
		synchronized (taskQueue) {
			IAPV4LogRequestData item = taskQueue.poll();
			writeFile();
			return item;
		}
	}

	private void writeFile() {
		Logger.d(TAG + " writeFile");
		synchronized (taskQueue) {
			String writeData = Android.serialize(taskQueue);
			// An empty serialisation result leaves the previous file contents in place.
			if (!TextUtils.isEmpty(writeData)) {
				property.setValue(IAPV4Keys.PURCHASE_LOG_PROPERTY, writeData);
				property.writeProperties();
			}
		}
	}

	/**
	 * Called from the constructor. A missing value or a failed deserialisation leaves the queue
	 * empty; the stack trace is printed and startup continues.
	 */
	private void readFile() {
		Logger.d(TAG + " readFile");
		property.loadProperties();
		String readData = property.getValue(IAPV4Keys.PURCHASE_LOG_PROPERTY);

		if (!TextUtils.isEmpty(readData)) {
			try {
				LinkedList<IAPV4LogRequestData> savedTask = (LinkedList<IAPV4LogRequestData>) Android
						.deserialize(readData);
				if (savedTask != null) {
					synchronized (taskQueue) {
						// The saved list replaces the queue contents instead of being appended to
						// them.
						taskQueue.clear(); // initialize
						for (IAPV4LogRequestData dataString : savedTask) {
							taskQueue.add(dataString);
						}
					}
				}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
	}

	public void doWork() {
		worker.work();
	}

	/**
	 * Drops all pending entries and deletes the backing file under the same lock.
	 */
	public void reset() {
		Logger.d(TAG + " reset");
		synchronized (taskQueue) {
			taskQueue.clear();
			property.deletePropertyFile();
		}
	}
}

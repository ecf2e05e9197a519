/*
 * Loads image bytes by URL through a two-level cache and a fixed pool of background workers.
 * Callers take the single instance from getInstance and call loadImage, which queues a request
 * holding a main-thread Handler and wakes every worker. Workers drain the shared queue via
 * peekTaskQueue and pollTaskQueue, read through readCache (memory first, then disk) and, after a
 * download, store through writeCache. The queue, the memory cache and the disk directory are
 * shared by all worker threads, so queue access and cache writes are synchronized on the loader.
 * Disk entries are files named by the SHA-256 hex of the URL.
 */
package com.galvivo.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import com.galvivo.base.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Queue;

public class HiveImageLoader {
    /**
     * Passed to LruCache as its maximum size; with no sizeOf override each entry counts as one, so
     * this value caps the number of entries.
     */
    private static final long MEMORY_CACHE_SIZE = 1024L * 1024L * 4L;
    /**
     * Byte limit checked before each disk write; see writeDiskCache for how it is enforced.
     */
    private static final long DISK_CACHE_SIZE = 1024L * 1024L * 50L;
    private static final int AVAILABLE_THREAD_COUNT = 4;
    
    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed instance.
     */
    private static volatile HiveImageLoader instance = null;
    
    /**
     * FIFO of pending requests, read and changed only inside synchronized methods of this class.
     */
    private Queue<HiveImageRequestData> taskQueue;
    private HiveImageWorker[] workers;
    /**
     * Soft references let the VM reclaim cached bytes under memory pressure; a cleared reference
     * reads as a miss and falls through to disk.
     */
    private LruCache<String, SoftReference<byte[]>> memoryCache;
    
    private String DISK_CACHE_PATH;
    private File diskCacheDir;

    private HiveImageLoader(final Context context) {
        Logger.v("[HiveIAPImageLoader] create");
        memoryCache = new LruCache<String, SoftReference<byte[]>>((int)MEMORY_CACHE_SIZE);
        
        taskQueue = new LinkedList<HiveImageRequestData>();
        
        workers = new HiveImageWorker[AVAILABLE_THREAD_COUNT];
        for (int i = 0; i < AVAILABLE_THREAD_COUNT; i++) {
            workers[i] = new HiveImageWorker(context);
        }
        
        DISK_CACHE_PATH = context.getCacheDir().getPath() + "/hiveiapcache";
        diskCacheDir = new File(DISK_CACHE_PATH);
        // writeDiskCache checks for the directory again and recreates it when it is missing at
        // write time.
        try {
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }
            Logger.d("[HiveIAPImageLoader] make disk cache dir success: " + DISK_CACHE_PATH);
        } catch (Exception e) {
            Logger.w("[HiveIAPImageLoader] make disk cache dir failed: " + e.toString());
        }
    }

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * recheck inside the lock keeps two threads from both constructing. Only the first caller's
     * Context is kept; later ones are ignored.
     */
    public static HiveImageLoader getInstance(final Context context) {
        if (instance == null) {
            synchronized (HiveImageLoader.class) {
                if (instance == null) {
                    instance = new HiveImageLoader(context);
                }
            }
        }

        return instance;
    }
    
    /**
     * A null listener drops the request with only a log. An empty or null url calls
     * onLoadingFailed at once on the calling thread. Otherwise the request carries a Handler on
     * the main looper, so worker results reach the listener on the main thread.
     */
    public synchronized void loadImage(String url, HiveImageLoadingListener listener) {
        Logger.d("[HiveIAPImageLoader] loadImage: " + url);
        
        if (listener == null) {
            Logger.w("[HiveIAPImageLoader] loadImage: " + url + " listener is null");
            return;
        }
        
        if (TextUtils.isEmpty(url)) {
            Logger.w("[HiveIAPImageLoader] loadImage url is empty");
            listener.onLoadingFailed(url, "loadImage url is empty");
            return;
        }
        
        taskQueue.offer(new HiveImageRequestData(new Handler(Looper.getMainLooper()), url, listener));
        // A worker that is already busy returns at once, since its running thread keeps draining
        // this same queue.
        doWork();
    }
    
    /**
     * Workers peek and then poll in two separately locked calls, so another worker can take the
     * item in between; callers of pollTaskQueue must accept null.
     */
    synchronized HiveImageRequestData peekTaskQueue() {
        return taskQueue.peek();
    }
    
    synchronized HiveImageRequestData pollTaskQueue() {
        return taskQueue.poll();
    }
    
    /**
     * Returns null for an empty key or a miss in both levels. A disk hit is not copied back into
     * memory.
     */
    byte[] readCache(String key){
        Logger.d("[HiveIAPImageLoader] readCache: " + key);
        byte[] rtn = null;
        
        if (TextUtils.isEmpty(key)) {
            return rtn;
        }
        
        rtn = readMemoryCache(key);
        
        if (rtn == null) {
            rtn = readDiskCache(key);
        }
        
        return rtn;
    }
    
    private byte[] readMemoryCache(String key){
        Logger.d("[HiveIAPImageLoader] readMemoryCache: " + key);
        // The SoftReference may already be cleared, in which case get() yields null and readCache
        // tries the disk.
        return memoryCache.get(key) != null ? memoryCache.get(key).get() : null;
    }
    
    private byte[] readDiskCache(String key) {
        Logger.d("[HiveIAPImageLoader] readDiskCache: " + key);
        byte[] rtn = null;

        // The hex digest becomes the file name, so every URL maps to a fixed 64-character name
        // within the cache directory.
        key = makeToSHA256(key);
        if (TextUtils.isEmpty(key)) {
            Logger.w("[HiveIAPImageLoader] readDiskCache invaild hash string: " + key);
        } else {
            File file = new File(DISK_CACHE_PATH + "/" + key);
            if (!file.exists()) {
                Logger.d("[HiveIAPImageLoader] not found disk cache file (not exception)");
            } else {
                FileInputStream fis = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[8096];
                int readLen = 0;
                try {
                    fis = new FileInputStream(file);
                    // read returns -1 at end of file, which ends the loop.
                    while ((readLen = fis.read(buf)) > 0) {
                        baos.write(buf, 0, readLen);
                    }
                    // Stays null if reading throws, so the worker treats it as a miss and
                    // downloads again.
                    rtn = baos.toByteArray();
                } catch (Exception e) {
                    Logger.w("[HiveIAPImageLoader] read file failed: " + e.toString());
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e2) {}
                    }

                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (Exception e2) {}
                    }
                }
            }
        }
        
        return rtn;
    }
    
    /**
     * Synchronized on the loader so concurrent workers don't interleave the size check, deletion
     * and file write inside writeDiskCache.
     */
    synchronized void writeCache(String key, byte[] value){
        Logger.d("[HiveIAPImageLoader] writeCache: " + key);
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        
        writeMemoryCache(key, value);
        writeDiskCache(key, value);
    }
    
    private synchronized void writeMemoryCache(String key, byte[] value){
        Logger.d("[HiveIAPImageLoader] writeMemoryCache: " + key);
        memoryCache.put(key, new SoftReference<byte[]>(value));
    }
    
    private synchronized void writeDiskCache(String key, byte[] value){
        Logger.d("[HiveIAPImageLoader] writeDiskCache: " + key);
        // Eviction is all-or-nothing: lengths of every file are summed and, only when the total is
        // strictly above the limit, every file is deleted before the new one is written. Example:
        // 49 MB present plus a 3 MB image; 49 MB is under 50 MB, so nothing is deleted and the
        // cache grows to 52 MB; the next write then clears it.
        if (diskCacheDir.exists()) {
            long diskCacheSize = 0L;
            File[] files = diskCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    diskCacheSize += file.length();
                }
            }
            
            Logger.i("[HiveIAPImageLoader] disk cache size: " + diskCacheSize);
            if (diskCacheSize > DISK_CACHE_SIZE) {
                Logger.i("[HiveIAPImageLoader] disk cache size overflow. now delete cache files.");
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }
        
        key = makeToSHA256(key);
        if (TextUtils.isEmpty(key)) {
            Logger.w("[HiveIAPImageLoader] writeDiskCache invaild hash string: " + key);
        } else {
            File file = new File(DISK_CACHE_PATH + "/" + key);
            try {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (Exception e) {
                Logger.w("[HiveIAPImageLoader] create file failed: " + e.toString());
                return;
            }
            
            FileOutputStream fos = null;
            try {
                // FileOutputStream truncates, so an existing file for the same URL is overwritten.
                fos = new FileOutputStream(file);
                fos.write(value);
                fos.flush();
            } catch (Exception e) {
                Logger.w("[HiveIAPImageLoader] write file failed: " + e.toString());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e2) {}
                }
            }
        }
    }
    
    private void doWork() { 
        for (HiveImageWorker worker : workers) {
            worker.work();
        }
    }
    
    /**
     * Returns the lowercase hex SHA-256 of the string's bytes in the platform default charset, or
     * null on any exception, including a null msg.
     */
    private String makeToSHA256(String msg) {
        String rtn = null;
        
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(msg.getBytes());
            byte byteData[] = digest.digest();
 
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // keeping a leading zero: byte 0x0a gives 10 + 256 = 266 = "10a", then "0a".
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            rtn = sb.toString();
        } catch (Exception e) {
            Logger.w("[HiveIAPImageLoader] makeToSHA256 exception: " + e.toString());
        }
 
        return rtn;
    }
}

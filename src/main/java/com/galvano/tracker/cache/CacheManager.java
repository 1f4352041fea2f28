/*
 * Persists tracker requests as small files in three folders under the app cache directory, one
 * each for payment, other and init requests, so they can be read back and removed later. init must
 * run first with a Context, because every folder path is built from that stored context. The write
 * methods then store one request per file as a single data= line, the read methods turn each file
 * into a CacheData whose cache key is the file name, and the delete methods remove a file by that
 * key. The payment and other folders stop taking writes at 100 and 40 files; the init folder has
 * no limit.
 */
package com.galvano.tracker.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class CacheManager {

    /**
     * One log tag shared by every message in this class.
     */
    private static final String TAG = "JoypleTracker";

    private static CacheManager instance = new CacheManager();

    public static final String JT_PAY_CACHE_DIR = "JTRequestPayCache";
    public static final int PAYMENT_CACHE_MAX_SIZE = 100;

    public static final String JT_OTHER_CACHE_DIR = "JTRequestOtherCache";
    public static final int OTHER_CACHE_MAX_SIZE = 40;
    public static final String JT_INIT_CACHE_DIR = "JTRequestInitCache";


    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * Set by init; before that, each folder lookup has no context. The delete methods do that
     * lookup outside any try block.
     */
    private Context mContext;

    /**
     * Only builds the path; nothing is created on disk here.
     */
    private File getPayCacheDir(Context context) {
        return new File(context.getCacheDir(), JT_PAY_CACHE_DIR);
    }
    private File getOtherCacheDir(Context context) {
        return new File(context.getCacheDir(), JT_OTHER_CACHE_DIR);
    }
    private File getInitCacheDir(Context context) {
        return new File(context.getCacheDir(), JT_INIT_CACHE_DIR);
    }
    /**
     * Creates the file for one request, named by the current time in milliseconds; a name already
     * taken by a write in the same millisecond moves on to the next one.
     */
    private File createCachedFile(File cache) throws IOException {
        // Example: at time 5000 with a file named 5000 already present, createNewFile returns
        // false and the loop tries 5001, then 5002, until one is free.
        File cachedFile = new File(cache, Long.toString(System.currentTimeMillis()));
        while(!cachedFile.createNewFile()) cachedFile = new File(cache, Long.toString(Long.parseLong(cachedFile.getName()) + 1));
        // The returned file exists and is empty.
        return cachedFile;
    }

    private CacheManager() {

    }

    /**
     * Initialized
     */
    public void init(Context context) {
        try {
            mContext = context;
            // mkdir makes only the last folder level and signals failure by returning false, not
            // by throwing; the write methods create the folder again if it is still missing.
            if(!getPayCacheDir(mContext).exists()) {
                getPayCacheDir(mContext).mkdir();
            }
            if(!getOtherCacheDir(mContext).exists()) {
                getOtherCacheDir(mContext).mkdir();
            }
            if(!getInitCacheDir(mContext).exists()) {
                getInitCacheDir(mContext).mkdir();
            }
        }catch(Exception e) {
            Log.i(TAG, "Could not create cache directory");
        }
    }

    /**
     * To cached request for pay
     * @param data
     */
    public void setPaymentCachedRequest(String data) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            File cache = getPayCacheDir(mContext);
            // If the directory was missing, it is created and this request is written to it.
            if(!cache.exists()) {
                cache.mkdir();
            }

            // With 99 files the write goes ahead; with 100 it is skipped. listFiles returns null
            // when the path is not a readable folder, and then no limit applies.
            File[] files = cache.listFiles();
            if(files != null && files.length >= PAYMENT_CACHE_MAX_SIZE) {
                Log.i(TAG, "reached payment cache limit, not caching request");
                return ;
            }

            Log.i(TAG, "payment caching request...");
            // The file name is the current time in milliseconds and also serves as the cache key;
            // each request keeps its own file.
            File cachedFile = createCachedFile(cache);

            // Append mode on a file that was just created empty, so the file holds exactly this
            // one line.
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(cachedFile.getPath(), true));
            // CacheData(char[]) reads this line back, taking the text after the prefix up to the
            // line end.
            outputStreamWriter.write("data=" + data + "\n");
            outputStreamWriter.flush();

        } catch (Exception e) {
            Log.i(TAG, "Could not payment cache request");

        } finally {
            try {
                // Also runs after the early return for a full folder, when the writer is still
                // null.
                if(outputStreamWriter != null) outputStreamWriter.close();
            } catch (IOException e) { }
        }
    }

    /**
     * To cached request for Other
     * @param data
     */
    public void setOtherCachedRequest(String data) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            File cache = getOtherCacheDir(mContext);
            if(!cache.exists()) {
                cache.mkdir();
            }

            File[] files = cache.listFiles();
            // Same check as for payments, with a cap of 40 files.
            if( files != null && files.length >= OTHER_CACHE_MAX_SIZE) {
                Log.i(TAG, "reached other cache limit, not caching request");
                return ;
            }

            Log.i(TAG, "other caching request...");
            File cachedFile = createCachedFile(cache);

            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(cachedFile.getPath(), true));
            // For non-null data these three writes produce the same line as the payment writer's
            // single call.
            outputStreamWriter.write("data=");
            outputStreamWriter.write(data);
            outputStreamWriter.write("\n");
            outputStreamWriter.flush();

        } catch (Exception e) {
            Log.i(TAG, "Could not other cache request");

        } finally {
            try {
                if(outputStreamWriter != null) outputStreamWriter.close();
            } catch (IOException e) {
                Log.i(TAG, "outputStreamWriter > IOException");
            }
        }

    }

    /**
     * To cached request for Init
     * @param data
     */
    public void setInitCachedRequest(String data) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            File cache = getInitCacheDir(mContext);
            if(!cache.exists()) {
                cache.mkdir();
            }

            // No size check here, unlike the other two folders, so init requests are written
            // however many are stored.
            Log.i(TAG, "init caching request...");
            File cachedFile = createCachedFile(cache);

            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(cachedFile.getPath(), true));
            outputStreamWriter.write("data=");
            outputStreamWriter.write(data);
            outputStreamWriter.write("\n");
            outputStreamWriter.flush();

        } catch (Exception e) {
            Log.i(TAG, "Could not init cache request");

        } finally {
            try {
                if(outputStreamWriter != null) outputStreamWriter.close();
            } catch (IOException e) { }
        }

    }

    /**
     * To get pay cached request
     */
    public List<CacheData> getPayCachedRequests() {
        // An error before any file is read leaves this list empty; entries added before an error
        // stay in it.
        List<CacheData> cacheDatas = new ArrayList<CacheData>();
        try {
            File cache = getPayCacheDir(mContext);
            if(!cache.exists()) {
                cache.mkdir();
                return cacheDatas;
            }

            // listFiles promises no order, so entries are not sorted by their time-based names.
            File[] files = cache.listFiles();
            // files is null when the path is not a folder; reading length then throws, and the
            // catch returns the empty list.
            int fileLen = files.length;
            for(int cnt = 0; cnt < fileLen; cnt++) {
                File tempFile = files[cnt];
                Log.i(TAG, "Found pay cached request fileName:::" + tempFile.getName());
                // loadCacheDataRequest returns null for a file it cannot read, and that null goes
                // into the list, so callers must allow null entries.
                cacheDatas.add(loadCacheDataRequest(tempFile));
            }

        } catch (Exception e) {
            Log.i(TAG, "Could not cached request");

        }
        return cacheDatas;
    }

    /**
     * To get other cached request
     */
    public List<CacheData> getOtherCachedRequests() {
        List<CacheData> cacheDatas = new ArrayList<CacheData>();
        try {
            File cache = getOtherCacheDir(mContext);
            if(!cache.exists()) {
                cache.mkdir();
                return cacheDatas;
            }

            // Same flow as the payment reader, over the other folder.
            File[] files = cache.listFiles();
            int fileLen = files.length;
            for(int cnt = 0; cnt < fileLen; cnt++) {
                File tempFile = files[cnt];
                Log.i(TAG, "Found other cached request fileName:::" + tempFile.getName());
                cacheDatas.add(loadCacheDataRequest(tempFile));
            }

        } catch (Exception e) {
            Log.i(TAG, "Could not cached request");

        }
        return cacheDatas;
    }


    /**
     * To get init cached request
     */
    public List<CacheData> getInitCachedRequests() {
        List<CacheData> cacheDatas = new ArrayList<CacheData>();
        try {
            File cache = getInitCacheDir(mContext);
            if(!cache.exists()) {
                cache.mkdir();
                return cacheDatas;
            }

            // Same flow as the payment reader, over the init folder.
            File[] files = cache.listFiles();
            int fileLen = files.length;
            for(int cnt = 0; cnt < fileLen; cnt++) {
                File tempFile = files[cnt];
                Log.i(TAG, "Found init cached request fileName:::" + tempFile.getName());
                cacheDatas.add(loadCacheDataRequest(tempFile));
            }

        } catch (Exception e) {
            Log.i(TAG, "Could not cached request");

        }
        return cacheDatas;
    }



    /**
     * Deletes the cached pay request stored under the given key
     * @param cacheKey
     */
    public void deletePayCacheDataRequest(String cacheKey) {
        File cache = getPayCacheDir(mContext);
        // The key is the file name that loadCacheDataRequest set, so a CacheData taken from
        // getPayCachedRequests can be passed straight back here.
        File cachedFile = new File(cache, cacheKey);

        Log.i(TAG, "Delete CacheData cacheKey:::" + cacheKey);
        if(cachedFile.exists()) {
            try {
                // delete returns false on failure rather than throwing, and that result is not
                // read; the catch only sees exceptions such as SecurityException.
                cachedFile.delete();
            }catch(Exception e) {
                Log.i(TAG, "Could not delete pay CacheData cachekey:::" + cacheKey + ", exception:::" + e);
            }
        }
    }

    /**
     * Deletes the cached other request stored under the given key
     * @param cacheKey
     */
    public void deleteOtherCacheDataRequest(String cacheKey) {
        File cache = getOtherCacheDir(mContext);
        // Same lookup and delete as for payments, in the other folder.
        File cachedFile = new File(cache, cacheKey);

        Log.i(TAG, "Delete CacheData cacheKey:::" + cacheKey);
        if(cachedFile.exists()) {
            try {
                cachedFile.delete();
            }catch(Exception e) {
                Log.i(TAG, "Could not delete other CacheData cachekey:::" + cacheKey + ", exception:::" + e);
            }
        }
    }


    /**
     * Deletes the cached init request stored under the given key
     * @param cacheKey
     */
    public void deleteInitCacheDataRequest(String cacheKey) {
        File cache = getInitCacheDir(mContext);
        // Same lookup and delete as for payments, in the init folder.
        File cachedFile = new File(cache, cacheKey);

        Log.i(TAG, "Delete CacheData cacheKey:::" + cacheKey);
        if(cachedFile.exists()) {
            try {
                cachedFile.delete();
            }catch(Exception e) {
                Log.i(TAG, "Could not delete init CacheData cachekey:::" + cacheKey + ", exception:::" + e);
            }
        }
    }


    /**
     * To load cached request.
     * @param file
     * @return
     */
    private CacheData loadCacheDataRequest(File file) {
        FileReader fileReader = null;

        try {
            fileReader = new FileReader(file);

            // Sized by byte length, which is at least the decoded char count, since each char
            // takes one or more bytes. Slots left unfilled stay as zero chars after the final
            // newline, forming a line that does not start with data= and so is ignored.
            char[] cbuf = new char[(int)file.length()];
            fileReader.read(cbuf);
            CacheData cacheData = new CacheData(cbuf);
            // The file name becomes the key the delete methods take.
            cacheData.setCacheKey(file.getName());
            return cacheData;

        } catch (Exception e) {

        }finally {
            try {
                if(fileReader != null) fileReader.close();
            } catch (IOException e) { }
        }
        // Reached only when opening or reading failed; the exception is dropped without a log
        // line.
        return null;
    }

}

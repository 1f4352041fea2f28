package com.galvano.tracker.cache;

import java.util.Scanner;

/**
 * One cached request: the payload plus the file name it was read from, which the cache manager
 * uses as the key for deletion.
 */
public class CacheData {
    private String data;
    private String cacheKey;

    public CacheData(String data) {
        this.data = data;
    }

    /**
     * Parses the "data=" line format written by the pay, other and init caches. If several lines
     * match, the last one wins; if none match, data stays null.
     */
    public CacheData(char[] cbuf) {
        Scanner scanner = new Scanner(new String(cbuf));
        while (scanner.hasNextLine()) {
            String nextStr = scanner.nextLine();
            if (nextStr.startsWith("data=")) {
                this.data = nextStr.substring("data=".length());
            }
        }
        scanner.close();
    }

    public String getData() {
        return data;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * @param data the data to set
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * @param cacheKey the cacheKey to set
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

}

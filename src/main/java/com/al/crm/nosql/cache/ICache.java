/*
 * Contract for a cache client. It covers plain get and put with an optional expiry in seconds,
 * per-dir counters ranked by listTopCount, string sets and batch or full removal. It also covers
 * paged key listing, and lifecycle calls such as checkAlive and destroy.
 */
package com.al.crm.nosql.cache;

import java.util.Collection;
import java.util.List;

public interface ICache {
	Object get(String key);

	void put(String key, Object value);

	void put(String key, Object value, int expireTime);

	String[] getServers();

	long getKeyCount(String dir, String key);

	List<KeyCount> listTopCount(String dir, int sortFlag, int offset, int amount);

	List<KeyCount> listTopCount(String dir, int sortFlag, boolean refresh, int offset, int amount);

	void removeKeyCount(String dir, String key);

	void destroy();

	void sadd(String key, String member);

	void sadd(String key, List<String> member);

	void srem(String key, String member);

	Collection getMembers(String key);

	void batchRemove(String dir, List<String> keyList);

	void removeAll();

	String getCacheBackend();

	boolean checkAlive();

	List<String> listKeys(String dir, List<String> excludeSubDirs, String keyWord, boolean refresh, int offset, int limit);
}

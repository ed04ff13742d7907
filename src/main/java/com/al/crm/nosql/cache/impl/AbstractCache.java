/*
 * Base for cache clients: it loads settings from a classpath properties file (cache.properties by
 * default) and hands them to the subclass's init. It turns values into storable form: byte arrays
 * stay as they are, basic types become strings, and other objects become JSON tagged with their
 * class, read back through Utils. get and put first look up serverPortAlive for the server owning
 * the key, which a CacheConnStatusMgrThread fills, and do nothing when that server was last seen
 * down. listKeys keeps the last full listing per dir and keyWord in memory and pages through it.
 */
package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.CacheException;
import com.al.crm.nosql.cache.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class AbstractCache {
	private static Logger log = LoggerFactory.getLogger(AbstractCache.class);
	private static final String DEFAULT_PROP_FILE = "cache.properties";
	/**
	 * One mapper is shared by every instance and thread, which Jackson allows once it is
	 * configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Kept for getCacheServerUrl lookups after init has run.
	 */
	private Properties props;
	// Last answer of the status thread per "host:port"; a server not checked yet counts as up.
	private final Map<String,Boolean> serverPortAlive = new ConcurrentHashMap<String,Boolean>();
	/**
	 * Keyed by "dir|keyWord"; an entry stays until a call with refresh true replaces it, so keys
	 * written later are not seen before then.
	 */
	private final Map<String,List<String>> lastListKeys = new ConcurrentHashMap<String,List<String>>();
	/**
	 * Its run loop writes into the serverPortAlive map of the cache it was built with.
	 */
	protected CacheConnStatusMgrThread connStatusMgrThread;

	/**
	 * init is called from this constructor, so it runs before any field initializers of the
	 * subclass; a value init puts in a subclass field that has an initializer is overwritten
	 * afterwards.
	 */
	public AbstractCache(Properties props){
		this.props = props;
		init(props);
	}

	public AbstractCache(String propFile) throws IOException{
		this(loadProperties(propFile));
	}

	public AbstractCache() throws IOException{
		this(DEFAULT_PROP_FILE);
	}

	/**
	 * The name is resolved from the classpath root through the class loader of AbstractCache; a
	 * missing file gives IOException, and the stream is closed even when load fails.
	 */
	private static Properties loadProperties(String propFile) throws IOException{
		InputStream in = AbstractCache.class.getClassLoader().getResourceAsStream(propFile);
		if(in==null){
			throw new IOException("Can't find "+propFile+" on the classpath");
		}
		try{
			Properties props = new Properties();
			props.load(in);
			return props;
		}
		finally{
			in.close();
		}
	}

	protected abstract void init(Properties props);

	protected abstract Object getValue(Object key);

	protected abstract void setValue(String key, Object value, int expireTime);

	protected abstract List<String> reGetListKeys(String dir, String keyWord);

	protected abstract String getServerPortByKey(String key);

	protected abstract String getServerPort(String server);

	public String getCacheServerUrl(String name){
		return this.props.getProperty(name);
	}

	/**
	 * The key alone without a dir, else dir and key joined by one "/".
	 */
	protected String genCacheKey(String dir, String key){
		// For example ("a", "k") and ("a/", "k") both give "a/k", while a null or empty dir leaves
		// "k" as it is.
		if(dir==null||dir.equals("")){
			return key;
		}
		return dir.endsWith("/")?dir+key:dir+"/"+key;
	}

	/**
	 * A server with no recorded answer counts as up, so calls go through before the status
	 * thread's first round.
	 */
	private boolean isServerUp(String key){
		Boolean alive = this.serverPortAlive.get(getServerPortByKey(key));
		return alive==null||alive.booleanValue();
	}

	public Object get(String key){
		String cacheKey = genCacheKey(null, key);
		// A skipped read returns null, the same as a missing key, so the caller cannot tell the
		// two apart.
		if(!isServerUp(cacheKey)){
			return null;
		}
		Object value = getValue(cacheKey);
		// A stored plain string that starts with { or [ and ends with } or ] is parsed too;
		// without class and value fields, getObjFromJson throws and get rethrows it as
		// CacheException.
		if(value instanceof String&&Utils.isPossibleJSON((String)value)){
			try{
				return Utils.getObjFromJson((String)value);
			}
			catch(IOException e){
				throw new CacheException(e);
			}
			catch(ClassNotFoundException e){
				throw new CacheException(e);
			}
		}
		return value;
	}

	public void put(String key, Object value){
		// -1 is handed to setValue as the no-expiry value; expiresValues expects getExpireTime to
		// report -1 for such a key.
		put(key, value, -1);
	}

	public void put(String key, Object value, int expireTime){
		String cacheKey = genCacheKey(null, key);
		// A write to a server seen down is dropped without an error.
		if(!isServerUp(cacheKey)){
			return;
		}
		setValue(cacheKey, toStoreValue(value, expireTime), expireTime);
	}

	/**
	 * byte[] is stored as it is, basic types by toString, other objects as the JSON of
	 * buildCacheObject.
	 */
	protected Object toStoreValue(Object value, int expireTime){
		// null is passed through unchanged to setValue.
		if(value==null||value instanceof byte[]){
			return value;
		}
		// For example Integer 42 is stored as "42", so get later returns the String "42" and not
		// an Integer.
		if(Utils.isBasicType(value.getClass())){
			return value.toString();
		}
		try{
			return buildCacheObject(value);
		}
		catch(IOException e){
			throw new CacheException(e);
		}
	}

	/**
	 * JSON that names the class, so Utils.getObjFromJson can read it back as that class.
	 */
	protected String buildCacheObject(Object value) throws IOException{
		// The LinkedHashMap keeps "class" ahead of "value"; an Item with name pen and qty 3
		// becomes {"class":"…RedisCacheTest$Item","value":{"name":"pen","qty":3}}.
		Map<String,Object> obj = new LinkedHashMap<String,Object>();
		obj.put("class", value.getClass().getName());
		obj.put("value", value);
		return MAPPER.writeValueAsString(obj);
	}

	/**
	 * The listing for a Jedis without scan: the last list per dir and keyWord is kept and paged,
	 * offset being a page number.
	 */
	public List<String> listKeys(String dir, List<String> excludeSubDirs, String keyWord, boolean refresh, int offset, int limit){
		// With no keyWord the cache key is, for example, "dir|null".
		String listKey = dir+"|"+keyWord;
		List<String> keyList = this.lastListKeys.get(listKey);
		if(refresh||keyList==null){
			// Exclusion is applied only when the list is rebuilt; a later call with the same dir
			// and keyWord but other excludeSubDirs gets the cached list as it stands.
			keyList = clearKeyInSubDirs(dir, reGetListKeys(dir, keyWord), excludeSubDirs);
			this.lastListKeys.put(listKey, keyList);
		}
		// offset counts pages: with 12 keys, offset 2 and limit 5 give from 10 and to 12, so two
		// keys; an offset past the end gives an empty list.
		int from = Math.min(offset*limit, keyList.size());
		int to = Math.min(from+limit, keyList.size());
		return new ArrayList<String>(keyList.subList(from, to));
	}

	/**
	 * The keys less those under one of the excluded sub dirs of dir.
	 */
	protected List<String> clearKeyInSubDirs(String dir, List<String> keyList, List<String> excludeSubDirs){
		// With nothing to exclude, the given list itself is returned, not a copy.
		if(excludeSubDirs==null||excludeSubDirs.isEmpty()){
			return keyList;
		}
		List<String> list = new ArrayList<String>(keyList.size());
		for(String key:keyList){
			boolean excluded = false;
			for(String subDir:excludeSubDirs){
				// With dir "dir/" and sub dir "sub" the prefix is "dir/sub/", so "dir/sub/k" is
				// dropped but "dir/subway" is kept, thanks to the trailing slash.
				if(key.startsWith(genCacheKey(dir, subDir)+"/")){
					excluded = true;
					break;
				}
			}
			if(!excluded){
				list.add(key);
			}
		}
		return list;
	}

	/**
	 * Checks every server every few seconds and records whether it answered, until told to stop.
	 */
	protected abstract static class CacheConnStatusMgrThread extends Thread{
		/**
		 * Milliseconds slept after each full round over the servers.
		 */
		private static final long CHECK_INTERVAL = 3000L;
		private final AbstractCache cacheClient;
		private final String[] servers;
		/**
		 * volatile so that setStoped, called from another thread, is seen by the run loop.
		 */
		private volatile boolean stoped = false;

		public CacheConnStatusMgrThread(AbstractCache cacheClient, String[] servers){
			this.cacheClient = cacheClient;
			this.servers = servers;
			// A daemon thread does not keep the JVM alive after the program's other threads end.
			setDaemon(true);
		}

		public void setStoped(boolean stoped){
			this.stoped = stoped;
			if(stoped){
				// The interrupt cuts short the sleep between rounds so the loop can see the flag
				// at once.
				interrupt();
			}
		}

		protected abstract boolean isServerAlive(String server);

		protected abstract void handleBeforeQuit();

		@Override
		public void run(){
			try{
				while(!stoped){
					for(String server:servers){
						boolean alive = isServerAlive(server);
						// Checked again after the possibly slow probe, so a stopped thread records
						// no answer.
						if(stoped){
							break;
						}
						String serverPort = cacheClient.getServerPort(server);
						// put returns the previous answer, so only changes are logged: a first
						// down (no prior answer counts as up) logs an error, and a return logs
						// info only after a recorded down.
						Boolean last = cacheClient.serverPortAlive.put(serverPort, alive);
						if(!alive&&(last==null||last.booleanValue())){
							log.error("Cache server {} is down", serverPort);
						}
						else if(alive&&last!=null&&!last.booleanValue()){
							log.info("Cache server {} is up again", serverPort);
						}
					}
					try{
						Thread.sleep(CHECK_INTERVAL);
					}
					catch(InterruptedException e){
						// setStoped(true) wakes the thread so it leaves at once.
					}
				}
			}
			finally{
				// Runs whether the loop ends by setStoped or by an exception from a probe or from
				// getServerPort.
				handleBeforeQuit();
			}
		}
	}
}

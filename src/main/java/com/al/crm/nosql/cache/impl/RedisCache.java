/*
 * Implements a Redis-backed cache on top of Jedis. It uses a single JedisPool when one URL is
 * configured, or a ShardedJedisPool when several comma-separated URLs are given. Most commands go
 * through invokeMethod, which looks up a reflected Jedis method in the static JEDIS_METHOD table
 * by a name key. It then borrows a client, invokes the method and hands the client back to the
 * pool. Counters live as members of a sorted set keyed by the dir, and incr/decr run ZINCRBY on
 * them. Key listing uses SCAN when the Jedis version offers it, paging across servers sorted by
 * URL and saving its resume position in this same cache. init builds the pools, per-server maps
 * and a connection-status thread; destroy stops the thread and the pool.
 */
package com.al.crm.nosql.cache.impl;

import com.al.crm.nosql.cache.CacheException;
import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.KeyCount;
import com.al.crm.nosql.cache.State;
import com.al.crm.nosql.cache.util.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import redis.clients.jedis.BinaryJedisCommands;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisCache extends AbstractCache implements ICache{
	private static Logger log = LoggerFactory.getLogger(RedisCache.class);
	/**
	 * Seconds; getRedisPoolByUrl multiplies it by 1000, giving 10000 ms when redis.soTimeout is
	 * absent or not positive.
	 */
	private static final int DEFAULT_TIMEOUT = 10;
	/**
	 * Sorted-set key used as the dir by the incr, decr, getKeyCount and removeKeyCount overloads
	 * that take no dir.
	 */
	private static final String DEFAULT_KEY_FOR_COUNT = "/DEFAULT_COUNT/";
	/**
	 * Database index parsed from the first server URL's path; it is applied to every shard each
	 * time a sharded client is borrowed.
	 */
	private int selectDb = 0;
	/**
	 * init sets exactly one of shardedPool and pool; methods test shardedPool != null to pick the
	 * sharded or single-server path.
	 */
	private ShardedJedisPool shardedPool;
	private JedisPool pool;
	/**
	 * Shard list kept so getServerPortByKey can build a ShardedJedis that maps a key to its shard.
	 */
	private List<JedisShardInfo> shards;
	private ShardedJedis shardedJedis;
	/**
	 * Server URL to "host:port", filled by buildMapServer2ServerPort.
	 */
	private Map<String,String> mapServerToServerPort;
	private Map<String,RedisDBInfo> redisDBInfos;
	private JedisPoolConfig redisPoolConfig;
	/**
	 * Comma-separated server URLs, read lazily from the "redis.url" setting by init or getServers.
	 */
	private String redisUrl = null;
	private State state = State.INIT;
	/**
	 * Names encode the command and parameter types, with "N" marking a varargs String array, for
	 * example "sadd_String_NString" for sadd(String, String...).
	 */
	private static final Map<String,Method> JEDIS_METHOD = new HashMap<String,Method>(); 
	/**
	 * Loaded by name; when the class can't be loaded, existsScanMethod returns false and listKeys
	 * falls back to the superclass.
	 */
	private static final String SCAN_PARAMS_CLASS = "redis.clients.jedis.ScanParams";
	static{
		// Resolved once at class load. A method declared on Jedis or ShardedJedis, rather than on
		// the shared interfaces, can be invoked only on that client type, which is why del has one
		// entry per pool mode.
		JEDIS_METHOD.put("get_String",Utils.getDeclaredMethod(JedisCommands.class,"get", String.class));
		JEDIS_METHOD.put("get_bytes",Utils.getDeclaredMethod(BinaryJedisCommands.class,"get", byte[].class));
		JEDIS_METHOD.put("set_String_String",Utils.getDeclaredMethod(JedisCommands.class,"set", String.class,String.class));
		JEDIS_METHOD.put("setnx_String_String",Utils.getDeclaredMethod(JedisCommands.class,"setnx",String.class,String.class));
		// The "set_..._int_..." keys map to SETEX, so setValue reaches the expiring variants
		// through the same naming scheme.
		JEDIS_METHOD.put("set_String_int_String",Utils.getDeclaredMethod(JedisCommands.class,"setex", String.class,int.class,String.class));
		JEDIS_METHOD.put("set_bytes_bytes",Utils.getDeclaredMethod(BinaryJedisCommands.class,"set", byte[].class,byte[].class));
		JEDIS_METHOD.put("set_bytes_int_bytes",Utils.getDeclaredMethod(BinaryJedisCommands.class,"setex", byte[].class,int.class,byte[].class));
		JEDIS_METHOD.put("del_NString",Utils.getDeclaredMethod(Jedis.class,"del", String[].class));
		JEDIS_METHOD.put("del_String",Utils.getDeclaredMethod(ShardedJedis.class,"del", String.class));
		JEDIS_METHOD.put("expire_String_int",Utils.getDeclaredMethod(JedisCommands.class,"expire",String.class, int.class));
		JEDIS_METHOD.put("expire_bytes_int",Utils.getDeclaredMethod(BinaryJedisCommands.class,"expire", byte[].class,int.class));
		JEDIS_METHOD.put("ttl_String",Utils.getDeclaredMethod(JedisCommands.class,"ttl", String.class));
		
		JEDIS_METHOD.put("zincrby_String_double_String",Utils.getDeclaredMethod(JedisCommands.class,"zincrby", String.class,double.class,String.class));
		JEDIS_METHOD.put("zscore_String_String",Utils.getDeclaredMethod(JedisCommands.class,"zscore", String.class,String.class));
		JEDIS_METHOD.put("zrangeWithScores_long_long",Utils.getDeclaredMethod(JedisCommands.class,"zrangeWithScores", String.class,long.class,long.class));
		JEDIS_METHOD.put("zrevrangeWithScores_long_long",Utils.getDeclaredMethod(JedisCommands.class,"zrevrangeWithScores", String.class,long.class,long.class));
		// zrem is found by name alone over all public methods; the last match wins, and if none is
		// found the entry is null, so invokeMethod logs and returns null.
		Method zremMethod = null;
		for(Method method:JedisCommands.class.getMethods()){
			if("zrem".equals(method.getName())){
				zremMethod = method;
			}
		}
		JEDIS_METHOD.put("zrem_String_NString",zremMethod);
		
		JEDIS_METHOD.put("sadd_String_NString",Utils.getDeclaredMethod(JedisCommands.class,"sadd",String.class,String[].class));
		JEDIS_METHOD.put("srem_String_NString",Utils.getDeclaredMethod(JedisCommands.class,"srem",String.class,String[].class));
		JEDIS_METHOD.put("smembers_String",Utils.getDeclaredMethod(JedisCommands.class,"smembers",String.class));
		JEDIS_METHOD.put("lpush_NString",Utils.getDeclaredMethod(JedisCommands.class,"lpush",String.class,String[].class));
		JEDIS_METHOD.put("rpush_NString",Utils.getDeclaredMethod(JedisCommands.class,"rpush",String.class,String[].class));
		JEDIS_METHOD.put("lpop_String",Utils.getDeclaredMethod(JedisCommands.class,"lpop",String.class));
		// Declared on Jedis, so it succeeds only with a single-pool client; on a ShardedJedis,
		// Method.invoke throws IllegalArgumentException, which invokeMethod logs before returning
		// null.
		JEDIS_METHOD.put("blpop_int_NString",Utils.getDeclaredMethod(Jedis.class,"blpop",int.class,String[].class));
	}
	public RedisCache(String propFile) throws IOException {
		super(propFile);
		// Every constructor derives selectDb from the first configured URL, so that URL must carry
		// a numeric database path.
		this.selectDb = getSelectDb(getServers()[0]);
	}

	public RedisCache(Properties props) {
		super(props);
		this.selectDb = getSelectDb(getServers()[0]);
	}

	public RedisCache() throws IOException {
		this.selectDb = getSelectDb(getServers()[0]);
	}

	/**
	 * Reads pool settings and the socket timeout from props, builds the pool that fits the URL
	 * count, fills the per-server maps and starts the status thread before marking the cache
	 * STARTED.
	 */
	protected void init(Properties props) {
		log.info("Redis config info:"+props.stringPropertyNames());
		this.state = State.STARTING;
		this.redisPoolConfig = getPoolConfig(props);
		// -1 stands for "no redis.soTimeout set"; getRedisPoolByUrl then falls back to
		// DEFAULT_TIMEOUT.
		int timeout = -1;
		if(props.getProperty("redis.soTimeout")!=null){
			timeout = Integer.parseInt(props.getProperty("redis.soTimeout"));
		}
		if(this.redisUrl==null){
			this.redisUrl = getCacheServerUrl("redis.url");
		}
		// One URL yields a JedisPool and several yield a ShardedJedisPool, so the instanceof test
		// decides which field is set.
		Object objPool = getRedisPoolByUrl(this.redisPoolConfig ,this.redisUrl,timeout);
		if(objPool instanceof ShardedJedisPool){
			this.shardedPool = (ShardedJedisPool)objPool;
		}
		else{
			this.pool = (JedisPool)objPool;
		}
		buildRedisDbInfo(timeout*1000);
		buildMapServer2ServerPort();
		startConnStatusMgrThread();
		this.state = State.STARTED;
	}
	private int getSelectDb(String redisUrl){
		URI uri = URI.create(redisUrl);
		int db = Integer.parseInt(uri.getPath().split("/",2)[1]);
		return db;
	}
	private Object getRedisPoolByUrl(JedisPoolConfig config,String redisUrls,int timeout){
		log.debug("getRedisPoolByUrl redisUrls : {}",redisUrls.replaceAll("://[^@/]*@", "://"));
		String[] urls = redisUrls.split(",");
		Object pool = null;
		int _timeout = DEFAULT_TIMEOUT * 1000;
		// Example: redis.soTimeout=5 gives 5000 ms; an absent or non-positive value keeps 10000
		// ms.
		if(timeout>0){_timeout=timeout*1000;}
		// With several URLs each becomes a JedisShardInfo carrying the millisecond timeout. With
		// one URL, host, port, password and db come from Utils.getRedisDBInfoFromURI.
		if(urls.length>1){
			List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
			for(String url:urls){
				JedisShardInfo jsi = new JedisShardInfo(url);
				jsi.setTimeout(_timeout);
				shards.add(jsi);
			}
			this.shards = shards;
			pool = new ShardedJedisPool(config, shards);
			return pool;
		}
		RedisDBInfo dbInfo = Utils.getRedisDBInfoFromURI(urls[0], _timeout);
		pool = new JedisPool(config,dbInfo.getHost(), dbInfo.getPort(),_timeout,dbInfo.getPassword(), dbInfo.getDb());
		return pool;
	}
	/**
	 * Called on every sharded borrow so each shard connection points at selectDb; SELECT is sent
	 * only to shards whose current DB differs.
	 */
	private void selectDB4Cluster(ShardedJedis shardedJedis,int db){
		for(Jedis jedis : shardedJedis.getAllShards()){
			if(jedis.getDB()!=db){
				log.debug("to select db::::{}, redis hc:{}",new Object[]{db,shardedJedis.hashCode()});
				jedis.select(db);
			}
		}
	}
	/**
	 * Each property is applied only when present; a numeric property that isn't a valid integer
	 * throws NumberFormatException.
	 */
	private JedisPoolConfig getPoolConfig(Properties props){
		JedisPoolConfig config = new JedisPoolConfig();
		if(props.getProperty("redis.maxIdle")!=null){
			config.setMaxIdle(Integer.parseInt(props.getProperty("redis.maxIdle")));
		}
		if(props.getProperty("redis.minIdle")!=null){
			config.setMinIdle(Integer.parseInt(props.getProperty("redis.minIdle")));
		}
		if(props.getProperty("redis.maxActive")!=null){
			// setMaxActive is tried first and setMaxTotal second, so redis.maxActive works with
			// either pool API; if neither exists the setting is ignored.
			Method method = ReflectionUtils.findMethod(JedisPoolConfig.class, "setMaxActive",new Class[]{int.class});
			if(method==null){
				method = ReflectionUtils.findMethod(JedisPoolConfig.class, "setMaxTotal",new Class[]{int.class});
			}
			if(method!=null){
				ReflectionUtils.invokeMethod(method, config,new Object[]{Integer.parseInt(props.getProperty("redis.maxActive"))});
			}
		}
		if(props.getProperty("redis.maxWait")!=null){
			// redis.maxWait is applied only if a setMaxWait(int) method exists; otherwise it is
			// silently skipped.
			Method method = ReflectionUtils.findMethod(JedisPoolConfig.class, "setMaxWait", new Class[]{int.class});
			if(method!=null){
				ReflectionUtils.invokeMethod(method, config,new Object[]{Integer.parseInt(props.getProperty("redis.maxWait"))});
			}
		}
		if(props.getProperty("redis.testWhileIdle")!=null){
			config.setTestWhileIdle(Boolean.parseBoolean(props.getProperty("redis.testWhileIdle")));
		}
		if(props.getProperty("redis.testOnBorrow")!=null){
			config.setTestOnBorrow(Boolean.parseBoolean(props.getProperty("redis.testOnBorrow")));
		}
		if(props.getProperty("redis.testOnReturn")!=null){
			config.setTestOnReturn(Boolean.parseBoolean(props.getProperty("redis.testOnReturn")));
		}
		return config;
	}
	public boolean isSharding(){
		if(this.shardedPool!=null){
			return true;
		}
		return false;
	}
	/**
	 * Returns null instead of throwing on failure, after returning any half-prepared client as
	 * broken. A non-null client must go back through returnResource or returnBrokenResource.
	 */
	public JedisCommands getRedisClient(){
		JedisCommands client = null;
		try{
			if(this.shardedPool!=null){
				client = shardedPool.getResource();
				selectDB4Cluster((ShardedJedis)client,selectDb);
			}
			else{
				client = pool.getResource();
			}
			return client;
		}
		catch(Exception e){
			log.error("Can't get a redis client instance!!!",e);
			if(client!=null){
				if(this.shardedPool!=null){
					shardedPool.returnBrokenResource((ShardedJedis)client);
				}
				else{
					pool.returnBrokenResource((Jedis)client);
				}
			}
			return null;
		}
	}
	/**
	 * The cast follows the pool mode, so the client must come from getRedisClient of this same
	 * instance.
	 */
	public void returnResource(JedisCommands jedisClient){
		if(this.shardedPool!=null){
			shardedPool.returnResource((ShardedJedis)jedisClient);
		}
		else{
			pool.returnResource((Jedis)jedisClient);
		}
	}
	public void returnBrokenResource(JedisCommands jedisClient){
		if(this.shardedPool!=null){
			shardedPool.returnBrokenResource((ShardedJedis)jedisClient);
		}
		else{
			pool.returnBrokenResource((Jedis)jedisClient);
		}
	}
	protected Object getValue(Object key) {
		// byte[] keys go to the binary GET; any other key is passed to the String GET.
		if(key instanceof byte[]){
			return invokeMethod("get_bytes", key);
		}
		else{
			return invokeMethod("get_String", key);
		}
	}
	
	public int getExpireTime(String dir,String key){
		// Reads the TTL of the key built by genCacheKey from dir and key.
		Long value = (Long)invokeMethod("ttl_String",this.genCacheKey(dir,key));
		return value.intValue();
	}
	
	public int getExpireTime(String key){
		return this.getExpireTime(null, key);
	}
	protected void setValue(String key, Object value, int expireTime) {
		// byte[] values are stored under key.getBytes() in the platform default charset, and other
		// values under their toString(). A positive expireTime uses SETEX, while zero or less uses
		// SET with no expiry; for example expireTime 60 becomes setex(key, 60, value).
		if(value instanceof byte[]){
			if(expireTime>0){
				invokeMethod("set_bytes_int_bytes",key.getBytes(),expireTime,value);
			}
			else{
				invokeMethod("set_bytes_bytes",key.getBytes(),value);
			}
		}
		else{
			if(expireTime>0){
				invokeMethod("set_String_int_String",key,expireTime,value.toString());
			}
			else{
				invokeMethod("set_String_String",key,value.toString());
			}
		}
	}
	
	public void setExpireTime(String dir,String key,int expireTime){
		invokeMethod("expire_String_int",this.genCacheKey(dir,key), expireTime);
	}
	
	public void setExpireTime(String key,int expireTime){
		this.setExpireTime(null, key, expireTime);
	}
	public long decr(String dir,String key,long value){
		// dir is the sorted-set key and key the member; the amount is negated for ZINCRBY.
		// Example: score 5, decr(dir,key,2) sends -2, Redis returns 3.0 and longValue gives 3.
		Double dValue = (Double)invokeMethod("zincrby_String_double_String", dir,value*-1,key);
		return dValue.longValue();
	}
	public long decr(String dir,String key){
		return decr(dir,key,1L);
	}
	public long decr(String key,long value){
		return decr(DEFAULT_KEY_FOR_COUNT,key,value);
	}
	public long decr(String key){
		return decr(key,1L);
	}
	public long incr(String dir,String key,long value){
		// A missing member starts from 0, so a first incr(key) returns 1; any fractional score is
		// truncated by longValue.
		Double dValue = (Double)invokeMethod("zincrby_String_double_String", dir,value,key);
		return dValue.longValue();
	}
	public long incr(String dir,String key){
		return incr(dir,key,1L);
	}
	public long incr(String key,long value){
		return incr(DEFAULT_KEY_FOR_COUNT,key,value);
	}
	public long incr(String key){
		return incr(key,1L);
	}
    public boolean remove(String dir,String key) {
    	// True only when DEL reports at least one removed key, so a missing key gives false.
    	return this.del(this.genCacheKey(dir,key))>0;
    }
    public boolean remove(String key) {
    	return this.remove(null, key);
    }
    private Long del(String _key){
    	// The ShardedJedis del(String) and the Jedis del(String...) can each be invoked only on
    	// their own client type, so the entry follows the pool mode.
    	if(this.shardedPool!=null){
    		return (Long)invokeMethod("del_String",_key);
    	}
    	else{
    		return (Long)invokeMethod("del_NString",_key);
    	}
    }
	public int getMaxKeyLen() {
		return -1;
	}
	/**
	 * KEYS fallback: opens a fresh, non-pooled connection to each server URL, merges all matches
	 * into one list and disconnects in finally even when KEYS fails.
	 */
	protected List<String> reGetListKeys(String dir,String keyWord) {
		List<String> list = new LinkedList<String>();
		String keyPattern = genKeyPattern(dir,keyWord);
		for(String server:getServers()){
			Jedis jedis = new Jedis(server);
			try{
				Set<String> keySet = jedis.keys(keyPattern);
				if(keySet!=null&&!keySet.isEmpty()){
					list.addAll(keySet);
				}
			}
			finally{
				jedis.disconnect();
				jedis = null;
			}
		}
		return list;
	}
	private String genKeyPattern(String dir,String keyWord){
		String keyPattern = null;
		if(keyWord==null||keyWord.trim().equals("")){
			keyPattern = dir + "*";
		} 
		else{
			String _keyWord = keyWord.replace('[','*').replace(']', '*');
			keyPattern = dir + "*" + _keyWord+ "*";
			}
		return keyPattern;
	}
	@Override
	public List<String> listKeys(String dir, List<String> excludeSubDirs, String keyWord, boolean refresh,int offset,int limit) {
		// Appends "/" so the pattern matches only keys under that directory, for example "user"
		// becomes "user/".
		if(dir!=null&&!dir.equals("")&&!dir.endsWith("/")){
			 dir = dir+"/";
		}
		// Uses SCAN only when Jedis has scan(int, ScanParams); otherwise the superclass listing
		// runs.
		if(existsScanMethod()){
			String keyPattern = genKeyPattern(dir,keyWord);
			List<String> list = listKeys(dir,keyPattern,excludeSubDirs,offset,limit);
			return list;
		}
		else{
			return super.listKeys(dir, excludeSubDirs, keyWord, refresh,offset,limit);
		}
	}
	private List<String> listKeys(String dir,String keyPattern,List<String> excludeSubDirs,int offset,int limit){
		
		return scanKeys(dir,keyPattern,excludeSubDirs,offset,limit);
	}
	// The scan position (server, cursor, index) is kept in the cache so the next page can resume from it.
	private List<String> scanKeys(String dir,String keyPattern,List<String> excludeSubDirs,int offset,int limit){
		// Paging state defaults to the first server at cursor 0; it is overwritten below only when
		// resuming.
		int cursor = 0;
		int currIndex = 0;
		String currServer = null;
		String keyOfScanKeys = genKeyOfScanKeys(keyPattern, 0, limit);
		String keyOfCursor = "SCAN_NEXT_CURSOR_"+keyOfScanKeys;
		String keyOfCurrServer = "SCAN_CurrServer_"+keyOfScanKeys;
		String keyOfCurrIndex = "SCAN_CURR_INDEX_"+keyOfScanKeys;
		// offset 0 starts a fresh listing; any non-zero offset, whatever its value, resumes from
		// the stored position.
		if(offset!=0){
			currServer = (String)this.get(keyOfCurrServer);
			Object objCur = this.get(keyOfCursor);
			if(objCur!=null){
				cursor = Integer.parseInt(objCur.toString());
			}
			String sIndex = (String)this.get(keyOfCurrIndex);
			currIndex = sIndex!=null?Integer.parseInt(sIndex):0;
		}
		String[] _servers = getServers();
		// A sorted copy keeps the server order stable between pages without reordering the array
		// from getServers.
		String[] servers = new String[_servers.length];
		System.arraycopy(_servers, 0, servers, 0, _servers.length);
		Arrays.sort(servers);
		int i = 0;
		if(currServer!=null){
			// A stored END with cursor 0 and index 0 means the previous page exhausted every
			// server, so there is no next page.
			if(cursor==0&&offset!=0&&currIndex==0&&currServer.equals("END")){
				return null;
			}
			// If the saved server isn't found, i reaches servers.length, the scan loop is skipped
			// and an empty list is returned with END stored.
			for(;i<servers.length;i++){
				if(servers[i].equals(currServer)){
					break;
				}
			}
		}
		
		try{
			Method scanMethod = ReflectionUtils.findMethod(Jedis.class, "scan", int.class,Class.forName(SCAN_PARAMS_CLASS));
			// 10000 is the COUNT hint per SCAN call, not the page size.
			Object scanParamsObj = buildScanParamsObj(keyPattern, 10000);
			int maxLen = limit;
			List<String> resList = new ArrayList<String>(maxLen);
			boolean firstScan = true;
			// Remembers the cursor that produced the current batch, so a partly used batch can be
			// rescanned from that cursor on the next page.
			int lastCursor = cursor;
			for(;i<servers.length;i++){
				// Each server gets a new, non-pooled connection that is disconnected in finally.
				Jedis jedis = new Jedis(servers[i]);
				try{
					while(true){
						if(resList.size()>=maxLen){
							break;
						}
						Object res = ReflectionUtils.invokeMethod(scanMethod, jedis, cursor,scanParamsObj);
						lastCursor = cursor;
						cursor = getCursorFromScanResult(res);
						List<String> keyList = getListFromScanResult(res);
						log.debug("scan len:"+keyList.size());
						// Keys in excluded subdirectories are dropped before counting toward the
						// page.
						keyList = clearKeyInSubDirs(dir, keyList, excludeSubDirs);
						boolean hasSurplus = false;
						// On the first batch of a resumed page, the first currIndex keys were
						// already returned by the previous page and are skipped; later batches
						// reset currIndex to 0.
						if(firstScan&&currIndex>0){
							keyList = keyList.subList(currIndex,keyList.size());
							firstScan = false;
						}
						else{
							currIndex = 0;
						}
						// Example: limit 20 with 15 collected and a 12-key batch gives need 5.
						// Five keys are taken, the cursor is reset to lastCursor and hasSurplus is
						// set.
						int needKeyCount = maxLen - resList.size();
						if(needKeyCount>=keyList.size()){
							resList.addAll(keyList);
						}
						else{
							resList.addAll(keyList.subList(0, needKeyCount));
							cursor = lastCursor;
							hasSurplus = true;
						}
						// A full page stores the cursor, server and index in the cache for the
						// next call, then returns.
						if(resList.size()==maxLen){
							this.put(keyOfCursor, cursor);
							this.put(keyOfCurrServer, servers[i]);
							// A server finished with nothing left over points the next page at the
							// following server, which then starts at cursor 0, or at END after the last.
							if(cursor==0&&!hasSurplus){
								this.put(keyOfCurrServer, i+1<servers.length?servers[i+1]:"END");
							}
							// Stores how far into the batch the next page starts. Example: resumed
							// at index 5, a 12-key batch shrinks to 7; taking 3 stores 8.
							if(needKeyCount<keyList.size()){
								this.put(keyOfCurrIndex, currIndex+needKeyCount);
							}
							else{
								this.put(keyOfCurrIndex, 0);
							}
							return resList;
						}
						// Cursor 0 means this server is fully scanned, so the outer loop moves on
						// and the next server starts at cursor 0.
						if(cursor==0){
							break;
						}
					}
				}
				finally{
					if(jedis!=null){jedis.disconnect();jedis=null;}
				}
			}
			// All servers ran out before the page filled, so END is stored and the next resumed
			// call returns null.
			this.put(keyOfCursor, cursor);
			this.put(keyOfCurrServer, "END");
			this.put(keyOfCurrIndex, 0);
			return resList;
		}
		catch(Exception e){
			// Any failure, including reflection errors, yields null rather than a partial list.
			log.error("Scan keys error!",e);
			return null;
		}
	}
	private int getCursorFromScanResult(Object res){
		// Reads the scan result's "cursor" field reflectively and parses it as an int; a null
		// field counts as 0, which ends the server's scan.
		Field field = ReflectionUtils.findField(res.getClass(), "cursor");
		ReflectionUtils.makeAccessible(field);
		Object cursor = ReflectionUtils.getField(field, res);
		if(cursor!=null){
			return Integer.parseInt(cursor.toString());
		}
		return 0;
		
	}
	private List<String> getListFromScanResult(Object res){
		// Reads the scan result's "results" field reflectively as the batch of keys.
		Field field = ReflectionUtils.findField(res.getClass(), "results");
		ReflectionUtils.makeAccessible(field);
		Object results = ReflectionUtils.getField(field, res);
		if(results!=null){
			return (List<String>)results;
		}
		return null;
	}
	/**
	 * Builds a ScanParams with MATCH pattern and COUNT count by reflection; any failure becomes a
	 * CacheException.
	 */
	private Object buildScanParamsObj(String pattern,int count){
		try{
			Class<?> clz = Class.forName(SCAN_PARAMS_CLASS);
			Object obj = clz.newInstance();
			Method matchMethod = ReflectionUtils.findMethod(clz, "match", String.class);
			ReflectionUtils.invokeMethod(matchMethod, obj, pattern);
			Method countMethod = ReflectionUtils.findMethod(clz, "count", int.class);
			ReflectionUtils.invokeMethod(countMethod, obj, count);
			return obj;
		}
		catch(Exception e){
			log.error("Can't find class {}",SCAN_PARAMS_CLASS,e);
			throw new CacheException("Can't find class "+SCAN_PARAMS_CLASS);
		}
	}
	private String genKeyOfScanKeys(String keyPattern,int offset,int limit){
		StringBuffer keyOfScanKeys = new StringBuffer();
		keyOfScanKeys.append("SCAN_KEYS");
		keyOfScanKeys.append("_");
		keyOfScanKeys.append(keyPattern);
		keyOfScanKeys.append("_");
		// scanKeys passes offset 0, so this segment is always "0".
		keyOfScanKeys.append(offset/10);
		keyOfScanKeys.append("_");
		keyOfScanKeys.append(limit);
		return keyOfScanKeys.toString();
	}
	private boolean existsScanMethod(){
		 // False when ScanParams can't be loaded or Jedis has no matching scan method.
		 boolean findScan = false;
			try {
				findScan = ReflectionUtils.findMethod(Jedis.class, "scan", int.class,Class.forName(SCAN_PARAMS_CLASS)) != null;
			} catch (ClassNotFoundException e) {
			}
		if(findScan){
			log.debug("Find scan method!");
		}
		return findScan;
	}
	@Override
	public String[] getServers() {
		if(this.redisUrl==null){
			this.redisUrl = getCacheServerUrl("redis.url");
		}
		return this.redisUrl.split(",");
	}

	@Override
	public long getKeyCount(String dir,String key) {
		// dir is the sorted-set key and key the member; a null score, from an absent member or a
		// failed call, is reported as -1.
		Double cnt = (Double)invokeMethod("zscore_String_String", dir,key);
		if(cnt==null){
			return -1;
		}
		return cnt.longValue();
	}
	public long getKeyCount(String key){
		return getKeyCount(DEFAULT_KEY_FOR_COUNT,key);
	}
	@Override
	public List<KeyCount> listTopCount(String dir, int sortFlag, int offset,int amount) {
		List<KeyCount> list = new LinkedList<KeyCount>();
		Set set = null;
		// sortFlag 0 lists ascending by score and any other value descending. Example: offset 2,
		// amount 10 gives ranks 20..29; a negative amount ends at -1, the last rank, so offset 0
		// with amount -1 returns the whole set.
		if(sortFlag==0){
			set = (Set)invokeMethod("zrangeWithScores_long_long", dir, offset*amount,amount<0?-1:((offset+1)*amount-1));
		}
		else{
			set = (Set)invokeMethod("zrevrangeWithScores_long_long", dir, offset*amount,amount<0?-1:((offset+1)*amount-1));
		}
		for(Object obj:set){
			Tuple one = (Tuple)obj;
			KeyCount kc = new KeyCount();
			kc.setKey(one.getElement());
			Double cnt = one.getScore();
			kc.setCount(cnt.longValue());
			list.add(kc);
		}
		return list;
	}
	
	@Override
	public List<KeyCount> listTopCount(String dir, int sortFlag, boolean refresh,int offset, int amount) {
		// The refresh flag is ignored; the sorted set is always read live.
		return listTopCount(dir,sortFlag,offset,amount);
	}

	@Override
	public void removeKeyCount(String dir, String key) {
		// Removes the member key from the sorted set dir.
		invokeMethod("zrem_String_NString", dir,key);
	}
	public void removeKeyCount(String key) {
		removeKeyCount(DEFAULT_KEY_FOR_COUNT,key);
	} 
	/**
	 * Each call borrows its own client. null is returned for an unknown name, no client or a
	 * reflective failure. A JedisConnectionException marks the client broken; any other failure
	 * still returns it to the pool normally. On success the result is computed before finally
	 * returns the client.
	 */
	private Object invokeMethod(String mtdName,Object... args){
		Method method = JEDIS_METHOD.get(mtdName);
		if(method==null){
			log.error("Can't not find Mehtod by ["+mtdName+"]!!!");
			return null;
		}
		JedisCommands client = this.getRedisClient();
		if(client==null){
			return null;
		}
		boolean isBroken = false;
		try{
			return method.invoke(client, Utils.getParamArray(method, args));
		} 
		catch (IllegalArgumentException e) {
			log.error("Invoke method["+mtdName+"] error!!!", e);
		} 
		catch (IllegalAccessException e) {
			log.error("Invoke method["+mtdName+"] error!!!", e);
		}
		catch (InvocationTargetException e) {
			log.error("Invoke method["+mtdName+"] error!!!", e.getTargetException());
			if(e.getTargetException() instanceof JedisConnectionException){
				isBroken = true;
				this.returnBrokenResource(client);
			}
		}
		finally{
			if(!isBroken){
				this.returnResource(client);
			}
		}
		return null;
	}
	
	@Override
	public synchronized void destroy() {
		if(this.state.equals(State.STOPING)||this.state.equals(State.STOPPED)){
			return;
		}
		this.state = State.STOPING;
		this.connStatusMgrThread.setStoped(true);
		if(this.shardedPool!=null){
			this.shardedPool.destroy();
		}
		else{
			this.pool.destroy();
		}
		this.state = State.STOPPED;
	}

	@Override
	protected String getServerPortByKey(String key) {
		// A single pool reports the first server's host:port; in sharded mode a ShardedJedis built
		// lazily from shards hashes the key to its shard.
		if(this.pool!=null){
			return this.getServerPort(this.getServers()[0]);
		}
		if(this.shardedJedis==null){
			this.shardedJedis = new ShardedJedis(this.shards);
		}
		JedisShardInfo shardInfo = shardedJedis.getShardInfo(key);
		return shardInfo.getHost()+":"+shardInfo.getPort();
	}
	/**
	 * Health checker whose isServerAlive borrows a pooled client instead of opening its own
	 * connection to the server.
	 */
	protected class RedisConnStatusMgrThread extends AbstractCache.CacheConnStatusMgrThread{
		private RedisCache client;
		@Override
		protected void handleBeforeQuit() {

		}
		public RedisConnStatusMgrThread(RedisCache cacheClient,String[] servers) {
			super(cacheClient,servers);
			this.client = cacheClient;
		}

		protected boolean isServerAlive(String server){
			JedisCommands resource = client.getRedisClient();
			if(resource==null){
				return false;
			}
			boolean isAlive = false;
			boolean isBroken = false;
			try{
				// Sharded mode pings only the shard whose host and port match the server URL; the
				// early return still runs finally, which hands the client back.
				if(!(resource instanceof Jedis)){
					URI uri = URI.create(server);
					ShardedJedis shardedJedis = (ShardedJedis)resource;
					for(Jedis jedis:shardedJedis.getAllShards()){
						if(uri.getHost().equals(jedis.getClient().getHost())&&uri.getPort()==jedis.getClient().getPort()){
							if("PONG".equalsIgnoreCase(jedis.ping())){
								isAlive = true;
								break;
							}
						}
					}
					uri = null;
					return isAlive;
				}
				// Single-pool mode pings the pooled connection whatever server is passed.
				Jedis jedis = (Jedis)resource;
				if("PONG".equalsIgnoreCase(jedis.ping())){
					isAlive = true;
				}
			}
			catch(Exception e){
				// Credentials are stripped from the URL before logging, as in getRedisPoolByUrl.
				log.error("Can't not get a jedis instance from pool!!! server={}",server.replaceAll("://[^@/]*@", "://"),e);
				isBroken = true;
				client.returnBrokenResource(resource);
				return isAlive;
			}
			finally{
				if(!isBroken){
					client.returnResource(resource);
				}
			}
			return isAlive;
			
		}
			
	
	}
	private void startConnStatusMgrThread(){
		// The thread is given every configured server URL.
		this.connStatusMgrThread = new RedisConnStatusMgrThread(this,this.getServers());
		this.connStatusMgrThread.start();
	}
	
	private void buildMapServer2ServerPort(){
		this.mapServerToServerPort = new HashMap<String,String>();
		for(String server:this.getServers()){
			URI uri = URI.create(server);
			this.mapServerToServerPort.put(server, uri.getHost()+":"+uri.getPort());
		}
	}
	private void buildRedisDbInfo(int timeout){
		this.redisDBInfos = new HashMap<String,RedisDBInfo>();
		for(String server:this.getServers()){
			// The timeout arrives from init already multiplied by 1000.
			RedisDBInfo dbInfo = Utils.getRedisDBInfoFromURI(server, timeout);
			this.redisDBInfos.put(server, dbInfo);
		}
	}
	
	
	protected String getServerPort(String server){
		// Returns null for a URL that isn't among the configured servers.
		return this.mapServerToServerPort.get(server);
	}

	@Override
	public void sadd(String key, String member) {
		invokeMethod("sadd_String_NString", key,member);
	}
	
	@Override
	public void sadd(String key, List<String> member) {
		// The list is converted to an array to match the varargs sadd entry.
		invokeMethod("sadd_String_NString", key,member.toArray(new String[0]));
	}

	@Override
	public void srem(String key, String member) {
		invokeMethod("srem_String_NString", key,member);
	}

	@Override
	public Collection getMembers(String key) {
		// null when the call fails, not an empty collection.
		return (Collection)invokeMethod("smembers_String", key );
	}

	@Override
	public void batchRemove(String dir, List<String> keyList) {
		// A null or empty list returns before any client is borrowed.
		if(keyList==null||keyList.size()==0){
			return;
		}
		JedisCommands client = getRedisClient();
		boolean isBroken = false;
		try{
			// A single server gets one DEL with all keys. In sharded mode the keys are grouped by
			// the shard connection that owns them, with one DEL per shard, since one DEL can't
			// span shards.
			if(client instanceof Jedis){
				Jedis jedis = (Jedis)client;
				List<String> newkeyList = new LinkedList<String>();
				for(String key:keyList){
					newkeyList.add(this.genCacheKey(dir,key));
				}
				jedis.del(newkeyList.toArray(new String[0]));
			}
			else{
				ShardedJedis shardedJedis = (ShardedJedis)client;
				Map<Jedis,List<String>> map = new HashMap<Jedis,List<String>>();
				for(String key:keyList){
					List<String> _keyList = map.get(shardedJedis.getShard(this.genCacheKey(dir,key)));
					if(_keyList==null){
						_keyList = new LinkedList<String>();
						map.put(shardedJedis.getShard(this.genCacheKey(dir,key)), _keyList);
					}
					_keyList.add(this.genCacheKey(dir,key));
				}
				for(Jedis jedis:map.keySet()){
					List<String> _keyList = map.get(jedis);
					if(_keyList!=null&&!_keyList.isEmpty()){
						jedis.del(_keyList.toArray(new String[0]));
					}
				}
			}
		}
		catch(Exception e){
			log.error("Can't batch remove keys:"+keyList,e);
			isBroken = true;
			this.returnBrokenResource(client);
		}
		finally{
			if(!isBroken){
				this.returnResource(client);
			}
		}
	}

	@Override
	public void removeAll() {
		JedisCommands client = getRedisClient();
		boolean isBroken = false;
		try{
			// FLUSHDB clears the selected database on every shard or on the single server; the
			// early return still runs finally, which returns the client.
			if(!(client instanceof Jedis)){
				ShardedJedis shardedJedis = (ShardedJedis)client;
				for(Jedis jedis:shardedJedis.getAllShards()){
					jedis.flushDB();
				}
				return;
			}
			Jedis jedis = (Jedis)client;
			jedis.flushDB();
		}
		catch(Exception e){
			log.error("Can't clear cache !!",e);
			isBroken = true;
			this.returnBrokenResource(client);
		}
		finally{
			if(!isBroken){
				this.returnResource(client);
			}
		}
	}

	@Override
	public String getCacheBackend() {
		return "redis";
	}

	/**
	 * init assigns this field from the properties, and the pool is created from that value.
	 */
	public JedisPoolConfig getRedisPoolConfig() {
		return redisPoolConfig;
	}

	public void setRedisPoolConfig(JedisPoolConfig redisPoolConfig) {
		this.redisPoolConfig = redisPoolConfig;
	}

	public Long lpush(String key,Object... values){
		// Values are converted to strings first; the returned count is the new list length, or
		// null if the call fails.
		String[] args = toStringArray(values);
		return (Long)invokeMethod("lpush_NString", key,args);
	}
	
	public Long rpush(String key,Object... values){
		String[] args = toStringArray(values);
		return (Long)invokeMethod("rpush_NString", key,args);
	}
	/**
	 * Basic types are stored by toString(), and other objects via buildCacheObject; an IOException
	 * from it is rethrown as CacheException.
	 */
	private String[] toStringArray(Object[] values){
		String[] args = new String[values.length];
		for(int i=0;i<values.length;i++){
			try {
				String value = null;
				if(Utils.isBasicType(values[i].getClass())){
					value = values[i].toString();
				}
				else{
					value = this.buildCacheObject(values[i]);
				}
				args[i] = value;
			} catch (IOException e) {
				throw new CacheException(e);
			}
		}
		return args;
	}
	
	@SuppressWarnings("unchecked")
	public Object blpop(int timeout,String key){
		// BLPOP replies [key, value], so index 1 holds the popped value; timeout is in seconds,
		// and a timeout gives null.
		List<String> list = (List<String>)invokeMethod("blpop_int_NString", timeout,key);
		if(list!=null&&list.get(1)!=null){
			String value = list.get(1);
			try {
				// Strings that look like JSON are turned back into objects via Utils, and others
				// are returned as-is.
				if(Utils.isPossibleJSON(value)){
					return Utils.getObjFromJson(value);
				}
				else{
					return value;
				}
			} catch (IOException e) {
				throw new CacheException(e);
			}
			catch (ClassNotFoundException e) {
				throw new CacheException(e);
			}
		}
		return null;
	}
	
	// Blocks for the first element, then pops up to maxElements-1 more in one pipeline.
	public List<Object> blpop(int timeout,String key,int maxElements){
		List<Object> returnList = null;
		// The extra pops use a pipeline on one Jedis connection, which the sharded mode doesn't
		// offer.
		if(this.shardedPool!=null){
			throw new CacheException("Can't use this method in shard redis!!!");
		}
		// A timed-out first pop returns null, not an empty list.
		Object firstObj = blpop(timeout,key);
		if(firstObj!=null){
			returnList = new LinkedList<Object>();
			returnList.add(firstObj);
			if(maxElements<2){
				return returnList;
			}
			Jedis jedis = null;
			boolean isBroken = false;
			try{
				jedis = (Jedis)this.getRedisClient();
				// maxElements-1 LPOPs are queued and sent together, and sync reads every reply.
				// Example: maxElements 5 with 2 items left returns 3 elements, because null
				// replies are skipped.
				Pipeline pl = jedis.pipelined();
				List<Response<String>> respList = new ArrayList<Response<String>>(maxElements-1);
				for(int i=0;i<maxElements-1;i++){
					Response<String> resp = pl.lpop(key);
					respList.add(resp);
				}
				pl.sync();
				for(Response<String> resp:respList){
					if(resp.get()!=null){
						if(Utils.isPossibleJSON(resp.get())){
							returnList.add(Utils.getObjFromJson(resp.get()));
						}
						else{
							returnList.add(resp.get());
						}
					}
				}
			}
			catch(Exception e){
				// On failure the list built so far is still returned and the connection goes back
				// as broken.
				log.error("Can't pop more elements from "+key,e);
				isBroken = true;
			}
			finally{
				if(jedis!=null){
					if(isBroken){
						this.returnBrokenResource(jedis);
					}
					else{
						this.returnResource(jedis);
					}
				}
			}
		}
		return returnList;
	}
	
	public Object lpop(String key){
		// The popped string is decoded like the blpop value: JSON-looking text becomes an object.
		String value = (String)invokeMethod("lpop_String", key);
		try {
			if(Utils.isPossibleJSON(value)){
				return Utils.getObjFromJson(value);
			}
			else{
				return value;
			}
		} catch (IOException e) {
			throw new CacheException(e);
		}
		catch (ClassNotFoundException e) {
			throw new CacheException(e);
		}
	}
	
	public long setnx(String key,String value){
		// SETNX replies 1 when the key was set and 0 when it already existed.
		return (Long)invokeMethod("setnx_String_String", key,value);
	}
	
	@Override
	public boolean checkAlive() {
		// Single mode is alive when the connection answers PONG; sharded mode is alive only when
		// every shard answers PONG, stopping at the first one that doesn't. Any exception yields
		// false and returns the client as broken.
		JedisCommands resource = this.getRedisClient();
		if(resource==null){
			log.error("Can't not get resource from jedis pool!!!");
			return false;
		}
		boolean isAlive = false;
		boolean isBroken = false;
		try{
			if(resource instanceof Jedis){
				Jedis jedis = (Jedis)resource;
				if("PONG".equalsIgnoreCase(jedis.ping())){
					isAlive = true;
				}
			}
			else{
				ShardedJedis shardedJedis = (ShardedJedis)resource;
				for(Jedis jedis:shardedJedis.getAllShards()){
					if("PONG".equalsIgnoreCase(jedis.ping())){
						isAlive = true;
					}
					else{
						isAlive = false;
						break;
					}
				}
			}
		}
		catch(Exception e){
			log.error("Check alive fail!!!",e);
			isBroken = true;
			this.returnBrokenResource(resource);
			return isAlive;
		}
		finally{
			if(!isBroken){
				this.returnResource(resource);
			}
		}
		return isAlive;
	}
    public boolean putIfNotExists(String key,Object object){
        if(object==null){
            return false;
        }
        // The value is prepared by toStoreValue with -1 as its second argument and stored with
        // SETNX as a string, so no expiry is set; the result is true only when SETNX returned 1.
        Object value = this.toStoreValue(object,-1);
        if(value==null){return false;}
        return this.setnx(key,value.toString())==1;
    }
	
}

package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;

import com.al.crm.nosql.cache.CacheException;

/**
 * Sharded mode over the two redis-servers on 127.0.0.1:6390 and :6391 that .ci/run starts.
 */
public class ShardedRedisCacheTest {
	private RedisCache cache;

	@Before
	public void setUp() throws Exception{
		cache = new RedisCache("redis-sharded.properties");
	}

	@After
	public void tearDown(){
		cache.removeAll();
		cache.destroy();
	}

	private long keysOn(String server){
		Jedis jedis = new Jedis(server);
		try{
			return jedis.dbSize();
		}
		finally{
			jedis.disconnect();
		}
	}

	@Test
	public void spreadsKeysAndClearsBothShards(){
		assertTrue(cache.isSharding());
		assertTrue(cache.checkAlive());
		String[] servers = cache.getServers();
		List<String> keys = new ArrayList<String>();
		for(int i=0;i<20;i++){
			cache.put("s/k"+i, i);
			keys.add("k"+i);
		}
		assertEquals("7", cache.get("s/k7"));
		assertTrue(keysOn(servers[0]) > 0);
		assertTrue(keysOn(servers[1]) > 0);

		Set<String> seen = new HashSet<String>();
		for(int page=0;page<10;page++){
			List<String> found = cache.listKeys("s", null, null, false, page, 6);
			if(found==null){
				break;
			}
			seen.addAll(found);
		}
		assertEquals(20, seen.size());

		cache.batchRemove("s", keys.subList(0, 10));
		assertNull(cache.get("s/k0"));
		assertEquals("15", cache.get("s/k15"));
		cache.removeAll();
		assertEquals(0, keysOn(servers[0]));
		assertEquals(0, keysOn(servers[1]));
	}

	@Test(expected = CacheException.class)
	public void refusesPipelinedPop(){
		cache.blpop(1, "q", 3);
	}

	@Test
	public void lendsShardedClients(){
		JedisCommands client = cache.getRedisClient();
		client.set("own", "cmd");
		cache.returnResource(client);
		assertEquals("cmd", cache.get("own"));
	}
}

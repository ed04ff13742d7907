/*
 * JUnit tests for RedisCache in sharded mode, built from redis-sharded.properties over two
 * servers, with each test ending by removeAll and destroy. They check that keys land on both
 * shards and that paged listing and removal work across them. They also check that blpop with a
 * count throws CacheException in this mode and that lent clients work.
 */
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
		// Connects to the server straight from its URL, bypassing the cache, and counts the keys
		// in that server's db.
		Jedis jedis = new Jedis(server);
		try{
			return jedis.dbSize();
		}
		finally{
			jedis.disconnect();
		}
	}

	@Test
	public void spreadsKeysAndClearsBothShards() throws Exception{
		assertTrue(cache.isSharding());
		assertTrue(cache.checkAlive());
		String[] servers = cache.getServers();
		// As in RedisCacheTest: the scan state keys first, and time for the rehash to finish.
		assertTrue(cache.listKeys("s", null, null, false, 0, 5).isEmpty());
		List<String> keys = new ArrayList<String>();
		for(int i=0;i<12;i++){
			cache.put("s/k"+i, i);
			keys.add("k"+i);
		}
		Thread.sleep(300);
		assertEquals("7", cache.get("s/k7"));
		// With twelve keys, both shards must hold some, showing the keys are spread by key.
		assertTrue(keysOn(servers[0]) > 0);
		assertTrue(keysOn(servers[1]) > 0);

		Set<String> seen = new HashSet<String>();
		for(int page=0;page<3;page++){
			seen.addAll(cache.listKeys("s", null, null, false, page, 5));
		}
		assertEquals(12, seen.size());
		// Page 3 of 5 lies past the 12 keys, so null.
		assertNull(cache.listKeys("s", null, null, false, 3, 5));

		// Removes the first six keys, k0 to k5, wherever each one lives.
		cache.batchRemove("s", keys.subList(0, 6));
		assertNull(cache.get("s/k0"));
		assertEquals("11", cache.get("s/k11"));
		cache.removeAll();
		// removeAll empties both shards.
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

/*
 * JUnit tests for RedisCache in single-server mode. Each test starts from a fresh instance built
 * from cache.properties and ends with removeAll and destroy, so no keys leak into the next test.
 * The tests cover settings and pool sizes, and storage of strings, numbers, bytes and objects.
 * They also cover expiry, setnx, counters and their ranking, paged key listing, batch removal,
 * sets, queues and lent clients. The last one checks that a server the status thread has seen go
 * down is skipped.
 */
package com.al.crm.nosql.cache.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;

import com.al.crm.nosql.cache.KeyCount;

/**
 * Single-server mode against the redis-server on 127.0.0.1:6390 that .ci/run starts.
 */
public class RedisCacheTest {
	/**
	 * Static, with public fields and the default constructor, so Jackson can write it and build it
	 * again from the class name in the stored JSON.
	 */
	public static class Item {
		public String name;
		public int qty;
	}

	private RedisCache cache;

	@Before
	public void setUp() throws Exception{
		cache = new RedisCache();
	}

	@After
	public void tearDown(){
		// Runs while the client is still open, clearing whatever the test wrote.
		cache.removeAll();
		cache.destroy();
	}

	@Test
	public void connectsFromSettingsAndDestroysOnce() throws Exception{
		assertFalse(cache.isSharding());
		// getServers returns the URLs exactly as written in the settings.
		assertArrayEquals(new String[]{"redis://:cachetest@127.0.0.1:6390/0"}, cache.getServers());
		assertEquals("redis", cache.getCacheBackend());
		assertEquals(8, cache.getRedisPoolConfig().getMaxTotal());
		assertEquals(4, cache.getRedisPoolConfig().getMaxIdle());
		// A second destroy must not throw, and the status thread must be gone within the 2-second
		// join.
		RedisCache other = new RedisCache();
		other.destroy();
		other.destroy();
		other.connStatusMgrThread.join(2000);
		assertFalse(other.connStatusMgrThread.isAlive());
	}

	@Test
	public void putsAndGetsValues() throws Exception{
		cache.put("s", "text");
		cache.put("n", 42);
		cache.put("b", "bytes".getBytes("UTF-8"));
		Item item = new Item();
		item.name = "pen";
		item.qty = 3;
		cache.put("o", item);
		assertEquals("text", cache.get("s"));
		// 42 is stored through toString, so it comes back as a String.
		assertEquals("42", cache.get("n"));
		// The raw bytes are read back as the String "bytes".
		assertEquals("bytes", cache.get("b"));
		// Rebuilt as an Item from the class name stored alongside its JSON.
		Item back = (Item)cache.get("o");
		assertEquals("pen", back.name);
		assertEquals(3, back.qty);

		// remove reports true only when the key existed.
		assertTrue(cache.remove("o"));
		assertFalse(cache.remove("o"));
		assertNull(cache.get("o"));
		cache.put("a/k", "v");
		// The dir form joins "a" and "k" into "a/k", the key written just before.
		assertTrue(cache.remove("a", "k"));
	}

	@Test
	public void expiresValues() throws Exception{
		cache.put("e", "v", 1);
		int ttl = cache.getExpireTime("e");
		// A 1-second expiry reads back in whole seconds, so only 1 is accepted.
		assertTrue(ttl > 0 && ttl <= 1);
		cache.put("p", "v");
		assertEquals(-1, cache.getExpireTime("p"));
		cache.setExpireTime("p", 100);
		// Above 90 rather than exactly 100 leaves slack for the time between the two calls.
		assertTrue(cache.getExpireTime("p") > 90);
		// Half a second past the 1-second expiry of "e".
		Thread.sleep(1500);
		assertNull(cache.get("e"));
	}

	@Test
	public void setsOnlyWhenMissing(){
		// 1 when the key was set, 0 when it already existed.
		assertEquals(1, cache.setnx("x", "1"));
		assertEquals(0, cache.setnx("x", "2"));
		assertFalse(cache.putIfNotExists("x", "3"));
		// A null value is not stored and counts as not put.
		assertFalse(cache.putIfNotExists("y", null));
		assertTrue(cache.putIfNotExists("y", 7));
		assertEquals("1", cache.get("x"));
		assertEquals("7", cache.get("y"));
	}

	@Test
	public void countsAndListsTopCounts(){
		// The three-argument form adds the given step and returns the new count; the two-argument
		// form adds 1.
		assertEquals(2, cache.incr("hits", "a", 2));
		assertEquals(5, cache.incr("hits", "b", 5));
		assertEquals(1, cache.incr("hits", "c"));
		assertEquals(4, cache.decr("hits", "b"));
		assertEquals(3, cache.incr("own", 3));
		assertEquals(2, cache.decr("own"));
		assertEquals(2, cache.getKeyCount("own"));
		// -1 stands for a counter that does not exist.
		assertEquals(-1, cache.getKeyCount("hits", "none"));

		// sortFlag 0 sorts ascending: a=2, b=4, c=1 order as c, a, b, so offset 0 with amount 2
		// gives c and a, and offset 1 is the next page, holding only b.
		List<KeyCount> asc = cache.listTopCount("hits", 0, 0, 2);
		assertEquals(Arrays.asList("c", "a"), keysOf(asc));
		assertEquals(1, asc.get(0).getCount());
		assertEquals(Arrays.asList("b"), keysOf(cache.listTopCount("hits", 0, 1, 2)));
		// sortFlag 1 sorts descending, b(4) before a(2).
		assertEquals(Arrays.asList("b", "a"), keysOf(cache.listTopCount("hits", 1, false, 0, 2)));
		// An amount of -1 returns all three counters.
		assertEquals(3, cache.listTopCount("hits", 1, 0, -1).size());

		cache.removeKeyCount("hits", "b");
		cache.removeKeyCount("own");
		assertEquals(-1, cache.getKeyCount("hits", "b"));
		assertEquals(-1, cache.getKeyCount("own"));
	}

	private static List<String> keysOf(List<KeyCount> counts){
		String[] keys = new String[counts.size()];
		for(int i=0;i<keys.length;i++){
			keys[i] = counts.get(i).getKey();
		}
		return Arrays.asList(keys);
	}

	@Test
	public void listsKeysPageByPageInsideOneScanBatch() throws Exception{
		// Paging resumes by an index into the SCAN batch, so the keyspace must not change
		// between pages: the scan state keys are made first and the rehash of the new table
		// is left to finish.
		assertTrue(cache.listKeys("dir", null, null, false, 0, 5).isEmpty());
		Set<String> expected = new HashSet<String>();
		for(int i=0;i<11;i++){
			cache.put("dir/k"+i, "v");
			expected.add("dir/k"+i);
		}
		cache.put("dir/sub/k", "v");
		expected.add("dir/sub/k");
		Thread.sleep(300);
		Set<String> seen = new HashSet<String>();
		// 12 keys in pages of 5 give 5, 5 and then 2.
		int[] sizes = {5, 5, 2};
		for(int page=0;page<3;page++){
			List<String> keys = cache.listKeys("dir", null, null, false, page, 5);
			assertEquals(sizes[page], keys.size());
			seen.addAll(keys);
		}
		assertEquals(expected, seen);
		// A page past the end gives null, not an empty list.
		assertNull(cache.listKeys("dir", null, null, false, 3, 5));
		// A page that the last batch fills exactly is the last one.
		assertEquals(12, cache.listKeys("dir", null, null, false, 0, 12).size());
		assertNull(cache.listKeys("dir", null, null, false, 1, 12));

		// Excluding "sub" under "dir/" leaves the 11 keys dir/k0 to dir/k10.
		List<String> kept = cache.listKeys("dir/", Arrays.asList("sub"), null, false, 0, 20);
		assertEquals(11, kept.size());
		assertFalse(kept.contains("dir/sub/k"));
		// keyWord "k1" matches dir/k1 and dir/k10 among k0 to k10; refresh true forces a new
		// listing.
		assertEquals(new HashSet<String>(Arrays.asList("dir/k1", "dir/k10")),
				new HashSet<String>(cache.listKeys("dir", Arrays.asList("sub"), "k1", true, 0, 20)));
	}

	@Test
	public void removesInBatchAndAll(){
		cache.put("d/a", "1");
		cache.put("d/b", "2");
		cache.put("d/c", "3");
		// batchRemove joins the dir with each key, removing d/a and d/b.
		cache.batchRemove("d", Arrays.asList("a", "b"));
		assertNull(cache.get("d/a"));
		assertNull(cache.get("d/b"));
		assertEquals("3", cache.get("d/c"));
		cache.removeAll();
		assertNull(cache.get("d/c"));
	}

	@Test
	public void addsAndRemovesSetMembers(){
		cache.sadd("set", "a");
		cache.sadd("set", Arrays.asList("b", "c"));
		cache.srem("set", "a");
		// The members are copied into a HashSet so the check ignores order.
		assertEquals(new HashSet<String>(Arrays.asList("b", "c")), new HashSet<Object>(cache.getMembers("set")));
	}

	@Test
	public void pushesAndPopsQueues(){
		Item item = new Item();
		item.name = "box";
		// The queue holds first, a and the item, in that order, once lpush has put first at the
		// head.
		cache.rpush("q", "a", item);
		cache.lpush("q", "first");
		assertEquals("first", cache.lpop("q"));
		// blpop waits at most 1 second and takes the head.
		assertEquals("a", cache.blpop(1, "q"));
		assertEquals("box", ((Item)cache.lpop("q")).name);
		// An empty queue pops null.
		assertNull(cache.lpop("q"));

		// The numbers come back as strings; blpop with a count takes up to three items, then the
		// one left, then null once the queue is empty.
		cache.rpush("q", 1, 2, 3, 4);
		assertEquals(Arrays.asList((Object)"1", "2", "3"), cache.blpop(1, "q", 3));
		assertEquals(Arrays.asList((Object)"4"), cache.blpop(1, "q", 3));
		assertNull(cache.blpop(1, "q", 3));
	}

	@Test
	public void lendsClientsForOwnCommands(){
		// A borrowed client goes back to the pool through returnResource.
		JedisCommands client = cache.getRedisClient();
		client.set("own", "cmd");
		cache.returnResource(client);
		assertEquals("cmd", cache.get("own"));
	}

	@Test
	public void seesAServerGoAway() throws Exception{
		// Port 0 lets the OS pick a free port, closed again so redis-server can bind to it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Process server = startServer(port);
		Properties props = new Properties();
		// A URL with no password, on db 0.
		props.setProperty("redis.url", "redis://127.0.0.1:"+port+"/0");
		RedisCache own = new RedisCache(props);
		try{
			own.put("k", "v");
			// Idle pooled connections, dead once the server is gone; one is spare for the status thread.
			JedisCommands[] idle = {own.getRedisClient(), own.getRedisClient(), own.getRedisClient(), own.getRedisClient()};
			for(JedisCommands client:idle){
				own.returnResource(client);
			}
			// The server answers while it runs, and fails to after it is killed.
			assertTrue(own.checkAlive());
			server.destroy();
			server.waitFor();
			assertFalse(own.checkAlive());
			// Neither call may throw while the server is down.
			own.batchRemove("d", Arrays.asList("a"));
			own.removeAll();
			// Once the status thread has seen the server down, get and put skip it, even
			// after it is back.
			Thread.sleep(4500);
			// 4.5 seconds is more than one 3-second round, so the down answer is recorded;
			// stopping the thread now keeps it from seeing the server come back.
			own.connStatusMgrThread.setStoped(true);
			own.connStatusMgrThread.join(2000);
			server = startServer(port);
			Jedis jedis = new Jedis("127.0.0.1", port);
			jedis.set("k", "back");
			own.put("k2", "v");
			// The value written directly is not read and the put never reaches the server, because
			// the key's server is still marked down.
			assertNull(own.get("k"));
			assertFalse(jedis.exists("k2"));
			jedis.disconnect();
		}
		finally{
			own.destroy();
			server.destroy();
		}
	}

	private static Process startServer(int port) throws Exception{
		// No snapshot and no append-only file, so the server writes no data files; its output goes
		// to a log under target.
		Process server = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(port),
				"--save", "", "--appendonly", "no").redirectOutput(new File("target/redis-"+port+".log")).start();
		// Up to 50 pings 100 ms apart, about 5 seconds, before giving up.
		for(int i=0;i<50;i++){
			try{
				Jedis jedis = new Jedis("127.0.0.1", port);
				jedis.ping();
				jedis.disconnect();
				return server;
			}
			catch(Exception e){
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("redis-server did not start on "+port);
	}
}

/*
 * Runs one pass over a RedisCache built by its no-argument constructor. It stores a string, stores
 * a map with a 600-second expiry and reads it back with its remaining lifetime, bumps a counter,
 * lists the first page of keys under dir example, and drains a two-element queue with lpop. The
 * finally block calls destroy even when a step throws.
 */
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.al.crm.nosql.cache.impl.RedisCache;

/**
 * Stores, reads back, counts, lists and queues through a RedisCache built from cache.properties.
 */
public class CacheExample {
	public static void main(String[] args) throws Exception{
		RedisCache cache = new RedisCache();
		try{
			cache.put("example/greeting", "hello redis");
			System.out.println("string: "+cache.get("example/greeting"));

			Map<String,Object> order = new HashMap<String,Object>();
			order.put("item", "pen");
			order.put("qty", 3);
			cache.put("example/order", order, 600);
			Object back = cache.get("example/order");
			System.out.println("object: "+back+" as "+back.getClass().getName()+", ttl "+cache.getExpireTime("example/order")+"s");

			System.out.println("counter: "+cache.incr("example-counts", "visits"));

			// Offset 0 with limit 10 asks for the first page of up to ten keys; null excludes no
			// sub dirs and null keyWord filters nothing.
			List<String> keys = cache.listKeys("example", null, null, false, 0, 10);
			System.out.println("keys of dir example: "+keys);

			cache.rpush("example-queue", "first", order);
			System.out.println("queue: "+cache.lpop("example-queue")+", "+cache.lpop("example-queue"));
		}
		finally{
			cache.destroy();
		}
	}
}

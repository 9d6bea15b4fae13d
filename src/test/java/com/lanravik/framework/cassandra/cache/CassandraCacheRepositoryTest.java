/*
 * JUnit tests against a live Cassandra for CassandraCacheRepository. They cover sequences per key
 * and their uniqueness under concurrent callers, cache round trips that keep the class, deletion
 * by writing null, separation by app id, time-to-live expiry, rejection of a null app id, and
 * failed initialisation. One repository is created and initialised before all tests and shared by
 * them. Every key starts with RUN, so rows left from earlier runs are not seen.
 */
package com.lanravik.framework.cassandra.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanravik.framework.cassandra.exception.DBInitException;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 需要127.0.0.1:9042上的cassandra(cassandra/run.sh启动)
 */
public class CassandraCacheRepositoryTest {

	//每次运行用自己的key，服务器上可能还有以前的数据
	private static final String RUN=String.valueOf(System.currentTimeMillis());

	private static CassandraCacheRepository repository;

	/**
	 * A public non-final class with a public field, so the codec can rebuild it from the class
	 * name stored in the JSON.
	 */
	public static class Item {
		public String name;
	}

	@BeforeClass
	public static void start() throws Exception {
		repository=new CassandraCacheRepository();
		repository.afterPropertiesSet();
	}

	@Test
	public void sequencesCountUpPerKeys() {
		// An unused key reads 0, and the first generate on a fresh key returns 1, as "b" shows.
		assertEquals(0, repository.getSequence(RUN, "new"));
		long n=repository.generateSequence(RUN, "a");
		assertEquals(n+1, repository.generateSequence(RUN, "a"));
		assertEquals(n+1, repository.getSequence(RUN, "a"));
		assertEquals(1, repository.generateSequence(RUN, "b"));
	}

	@Test
	public void sequencesStayUniqueAcrossThreads() throws Exception {
		// 4 threads times 25 calls give 100 values, so a set size of 100 means no value was handed
		// out twice.
		Set<Long> seen=ConcurrentHashMap.newKeySet();
		Thread[] threads=new Thread[4];
		for(int i=0;i<threads.length;i++){
			threads[i]=new Thread(() -> {
				for(int j=0;j<25;j++)
					seen.add(repository.generateSequence(RUN, "threads"));
			});
			threads[i].start();
		}
		for(Thread thread:threads)
			thread.join();
		assertEquals(100, seen.size());
	}

	@Test
	public void cacheKeepsClassAndValueAndNullDeletes() {
		String[] keys={RUN, "map"};
		HashMap<String, Object> map=new HashMap<>();
		map.put("count", 5L);
		repository.putInCache(keys, map);
		Object back=repository.getFromCache(keys);
		// The class check shows that the concrete HashMap was restored, not just some Map.
		assertEquals(HashMap.class, back.getClass());
		assertEquals(map, back);

		Item item=new Item();
		item.name="tom";
		repository.putInCache(new String[]{RUN, "item"}, item);
		assertEquals("tom", ((Item)repository.getFromCache(new String[]{RUN, "item"})).name);

		// Writing null removes the entry, so the next read yields null.
		repository.putInCache(keys, null);
		assertNull(repository.getFromCache(keys));
	}

	@Test
	public void appCacheKeepsAppsApartAndNullDeletes() {
		String[] keys={RUN, "app"};
		repository.putInCache("app1", keys, "one");
		repository.putInCache("app2", keys, "two");
		assertEquals("one", repository.getFromCache("app1", keys));
		assertEquals("two", repository.getFromCache("app2", keys));

		// Deleting app1's entry leaves app2's entry under the same keys untouched.
		repository.putInCache("app1", keys, null);
		assertNull(repository.getFromCache("app1", keys));
		assertEquals("two", repository.getFromCache("app2", keys));
	}

	@Test
	public void appCacheValueExpiresAfterTtl() throws Exception {
		String[] keys={RUN, "ttl"};
		// The last argument is a time-to-live of 1, which the 2000 ms sleep below outlasts.
		repository.putInCache("app1", keys, "short", 1);
		assertEquals("short", repository.getFromCache("app1", keys));
		Thread.sleep(2000);
		assertNull(repository.getFromCache("app1", keys));
	}

	@Test(expected=IllegalArgumentException.class)
	public void appCacheRefusesNullAppId() {
		repository.getFromCache(null, new String[]{RUN});
	}

	@Test(expected=DBInitException.class)
	public void initFailsWhereNothingListens() throws Exception {
		new CassandraCacheRepository().initRepository(new String[]{"127.0.0.2"}, "sys_cache", null, null, 1);
	}
}

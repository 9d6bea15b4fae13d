/*
 * Registers CassandraCacheRepository in a bare Spring bean factory, so getBean builds it and runs
 * its initialisation. It then writes and reads one value in the shared cache and one under app id
 * app1, and prints two sequence values for the same key.
 */
package com.lanravik.framework.cassandra.cache;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * 示例: 由Spring创建CassandraCacheRepository(调用afterPropertiesSet)，然后读写缓存，取两个序列值
 */
public class CacheExample {

	public static void main(String[] args) {
		DefaultListableBeanFactory factory=new DefaultListableBeanFactory();
		factory.registerBeanDefinition("cacheRepository", new RootBeanDefinition(CassandraCacheRepository.class));
		CassandraCacheRepository repository=factory.getBean(CassandraCacheRepository.class);

		String[] keys={"example","user"};
		repository.putInCache(keys, "Tom");
		System.out.println("cache: "+repository.getFromCache(keys));
		repository.putInCache("app1", keys, "Jerry");
		System.out.println("app1 cache: "+repository.getFromCache("app1", keys));
		// Two calls for one key print consecutive numbers, as the tests check.
		System.out.println("sequence: "+repository.generateSequence("example"));
		System.out.println("sequence: "+repository.generateSequence("example"));
		//驱动的线程会让JVM继续运行
		System.exit(0);
	}
}

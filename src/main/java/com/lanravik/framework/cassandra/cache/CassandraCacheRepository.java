/*
 * Stores Jackson-encoded objects in Cassandra tables as a key-value cache, and keeps named
 * counters that serve as sequences. Spring calls afterPropertiesSet, which reads connection
 * settings and passes them to initRepository. That method opens the session, creates the three
 * tables if absent and prepares the two sequence statements, so every other method needs it to
 * have run first. Cache keys are string arrays joined by getRowId into one row key. One table is
 * keyed by that row key alone, and the other by an application id plus the row key.
 */
package com.lanravik.framework.cassandra.cache;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Select;
import com.lanravik.framework.cassandra.codc.JacksonCodec;
import com.lanravik.framework.cassandra.exception.DBInitException;
import com.lanravik.framework.cassandra.repository.AbstractCassandraRepository;

import java.nio.ByteBuffer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class CassandraCacheRepository extends AbstractCassandraRepository implements InitializingBean{

	private static final String SYSCACHE_TABLE="sys_cache_table";
	private static final String SYSCACHE_TABLE_EX="sys_cacheex_table";
	private static final String SYSSEQTABLE="sys_sequence_table";
	private static final String APP_ID = "app_id";
	private static final String ENTRY_ID = "entry_id";
	
	/**
	 * Blob column holding the bytes produced by JacksonCodec.encode; getFromCache turns them back
	 * into an object with decodeObject.
	 */
	private static final String ENTRY_DATA = "entry_data";
	
	//////////////////// ------以下为sequence占用字段------/////////////
	private static final String GEN_SEQUENCE_PS="UPDATE "+SYSSEQTABLE+" SET sequence = sequence + 1 WHERE row_id = ? ;";
	private static final String GET_SEQUENCE_PS="SELECT sequence from "+SYSSEQTABLE+" WHERE row_id = ? ;";
	
	
	private static final Logger log = LoggerFactory.getLogger(CassandraCacheRepository.class);
	
	private  Session session;
	
	/**
	 * Both stay null until initRepository prepares them, so calling generateSequence or
	 * getSequence before initialisation fails.
	 */
	private PreparedStatement generateSequenceUpdatePs=null;
	private PreparedStatement generateSequenceSelectPs=null;
	
	public void initRepository(String[] hosts,String keyspace,String userName,String pwd,int factor) throws DBInitException {
		// The session is assigned first because getSession() returns this field, and the table
		// creation and prepare calls below need a live session.
		session=getSession(hosts,keyspace,userName,pwd,factor);
		System.out.println("===========================init cassandradb Repository====================================");
		
		String cql="CREATE TABLE IF NOT EXISTS "+SYSCACHE_TABLE+" (entry_id varchar, entry_data blob, PRIMARY KEY(entry_id));";
		execute(cql);

		cql="CREATE TABLE IF NOT EXISTS "+SYSCACHE_TABLE_EX+" (app_id varchar, entry_id varchar, entry_data blob, PRIMARY KEY(app_id,entry_id));";
		execute(cql);

		// The sequence is a counter column, so the UPDATE in GEN_SEQUENCE_PS creates the row at 0
		// and increments it on first use; no insert is needed.
		cql="CREATE TABLE IF NOT EXISTS "+SYSSEQTABLE+" (row_id varchar, sequence counter, PRIMARY KEY(row_id));";
		execute(cql);
		
		// Statements are prepared only after the table exists, because Cassandra rejects preparing
		// a query against a missing table.
		generateSequenceUpdatePs=session.prepare(GEN_SEQUENCE_PS);
		generateSequenceSelectPs=session.prepare(GET_SEQUENCE_PS);
	}
	

	
	/**
	 * 获取下一个序列(注意： 这里的序列值实际并不能保证完全循序，特别是在分布式概率下，只能保证在该session里序列值的循序递增)
	 * @param keys
	 * @return
	 */
	public synchronized long generateSequence(String... keys)
	{
		String rowId=getRowId(keys);
		// Stays 0 when no counter row exists yet, so the first call for a new key returns 1.
		long oldSeq=0;
		//先获取现值
		BoundStatement bs=generateSequenceSelectPs.bind(rowId);
		ResultSet rs=session.execute(bs);
		if(!rs.isExhausted())
		{
			Row row=rs.one();
			oldSeq=row.getLong(0);
		}
		
		//跟新当前值
		bs=generateSequenceUpdatePs.bind(rowId);
		session.execute(bs);
		
		// Result is the value read plus one, e.g. a stored counter of 5 is incremented and 6 is
		// returned.
		return oldSeq+1;
	}

	/**
	 *  获取序列的最后一个值
	 * @param keys
	 * @return
	 */
	public long getSequence(String... keys)
	{
		String rowId=getRowId(keys);
		BoundStatement bs=generateSequenceSelectPs.bind(rowId);
		ResultSet rs=session.execute(bs);
		// one() gives null when the counter row does not exist, so an unused sequence reports 0.
		Row row=rs.one();
		if(row!=null)
			return row.getLong(0);
		return 0;
	}
	
	@Override
	protected Session getSession() {
		return session;
	}

	public void putInCache(String[] keys, Object value, int ttlSeconds){
		String rowId=getRowId(keys);
		try{
			// Cassandra removes the row once ttlSeconds have passed, after which getFromCache
			// returns null for it.
			Statement insert=QueryBuilder.insertInto(SYSCACHE_TABLE)
					.value(ENTRY_ID,rowId)
					.value(ENTRY_DATA, JacksonCodec.getInstance().encode(value))
					.using(QueryBuilder.ttl(ttlSeconds));

			// Written at consistency ONE, so the write succeeds as soon as a single replica
			// acknowledges it.
			insert.setConsistencyLevel(ConsistencyLevel.ONE);
			execute(insert);
		}catch(Exception e){
			throw new RuntimeException("缓存数据时出错",e);
		}
	}
	
	public void putInCache(String[] keys, Object value){
		String rowId=getRowId(keys);
		try{
			// A null value deletes the entry rather than storing it, so passing null clears the
			// cache slot.
			if(value==null)
			{
				Delete del=QueryBuilder.delete().from(SYSCACHE_TABLE);
				del.where(QueryBuilder.eq(ENTRY_ID, rowId));
				execute(del);
			}
			else
			{
				Statement insert=QueryBuilder.insertInto(SYSCACHE_TABLE).value(ENTRY_ID,rowId).value(ENTRY_DATA, JacksonCodec.getInstance().encode(value));
				insert.setConsistencyLevel(ConsistencyLevel.ONE);
				execute(insert);
			}
		}catch(Exception e){
			throw new RuntimeException("缓存数据时出错",e);
		}
	}
	
	/**
	 * 查询数据
	 * @param keys
	 * @return
	 */
	public Object getFromCache(String[] keys){
		String rowId=getRowId(keys);
		try{
			Select select=QueryBuilder.select(ENTRY_DATA).from(SYSCACHE_TABLE);
			select.where(QueryBuilder.eq(ENTRY_ID, rowId));
			select.limit(1);
			select.setConsistencyLevel(ConsistencyLevel.ONE);
			
			ResultSet rs=execute(select);
			// A missing or expired entry gives an empty result, reported as null; a stored value
			// therefore cannot be told apart from a miss by the return value alone.
			if(rs.isExhausted())
				return null;
			Row row=rs.one();
			ByteBuffer bb=row.getBytes(ENTRY_DATA);
			return JacksonCodec.getInstance().decodeObject(bb);
		}catch(Exception e){
			throw new RuntimeException("获取缓存数据时发生错误",e);
		}
	}
	
	/**
	 * 缓存数据
	 * @param appId 应用ID，即某一类数据
	 * @param keys 数据对应的关键字(如果关键字多于一个，则用x连接起来作为key)
	 * @param value 数据
	 * @param ttlSeconds 生存时间
	 */
	public void putInCache(String appId,String[] keys, Object value, int ttlSeconds) {
		Assert.notNull(appId);
		Assert.notNull(keys);
		String rowId=getRowId(keys);
		try{
			// Goes to the table keyed by (app_id, entry_id), so identical keys under different
			// appIds do not collide.
			Statement insert=QueryBuilder.insertInto(SYSCACHE_TABLE_EX)
			.value(APP_ID,appId)
			.value(ENTRY_ID,rowId)
			.value(ENTRY_DATA, JacksonCodec.getInstance().encode(value))
			.using(QueryBuilder.ttl(ttlSeconds));

			insert.setConsistencyLevel(ConsistencyLevel.ONE);
			execute(insert);
		}catch(Exception e){
			throw new RuntimeException("缓存数据时出错",e);
		}
	}

	/**
	 * 缓存数据
	 * @param appId 应用ID，即某一类数据
	 * @param keys 数据对应的关键字(如果关键字多于一个，则用x连接起来作为key)
	 * @param value 数据
	 */
	public void putInCache(String appId,String[] keys, Object value) {
		Assert.notNull(appId);
		Assert.notNull(keys);
		String rowId=getRowId(keys);
		try{
			if(value==null)
			{
				Delete del=QueryBuilder.delete().from(SYSCACHE_TABLE_EX);
				// Both key columns are matched, so only the entry for this appId is removed.
				del.where(QueryBuilder.eq(APP_ID, appId)).and(QueryBuilder.eq(ENTRY_ID, rowId));
				execute(del);
			}
			else
			{
				Statement insert=QueryBuilder.insertInto(SYSCACHE_TABLE_EX).value(APP_ID,appId).value(ENTRY_ID,rowId).value(ENTRY_DATA, JacksonCodec.getInstance().encode(value));
				insert.setConsistencyLevel(ConsistencyLevel.ONE);
				execute(insert);
			}
		}catch(Exception e){
			throw new RuntimeException("缓存数据时出错",e);
		}
	}
	
	/**
	 * 查询缓存的数据(如果不存在，或者过期则返回null)
	 * @param appId 应用ID，即某一类数据
	 * @param keys 数据对应的关键字(如果关键字多于一个，则用x连接起来作为key)
	 * @return
	 */
	public Object getFromCache(String appId,String[] keys) {
		Assert.notNull(appId);
		Assert.notNull(keys);
		
		String rowId=getRowId(keys);
		try{
			Select select=QueryBuilder.select(ENTRY_DATA).from(SYSCACHE_TABLE_EX);
			// Full primary key equality, so at most one row can match.
			select.where(QueryBuilder.eq(APP_ID, appId)).and(QueryBuilder.eq(ENTRY_ID, rowId));
			select.limit(1);
			select.setConsistencyLevel(ConsistencyLevel.ONE);
			
			ResultSet rs=execute(select);
			if(rs.isExhausted())
				return null;
			Row row=rs.one();
			ByteBuffer bb=row.getBytes(ENTRY_DATA);
			return JacksonCodec.getInstance().decodeObject(bb);
		}catch(Exception e){
			throw new RuntimeException("获取缓存数据时发生错误",e);
		}	
	}

	/**
	 * 获取行键
	 * @param keys
	 * @return
	 */
	private String getRowId(String... keys)
	{
		Assert.notNull(keys);
		// Elements are joined with the letter x, e.g. {"user","42"} becomes "userx42"; an empty
		// array gives an empty key.
		return StringUtils.join(keys, 'x');
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		String hosts=readValue("cassandra.hosts");
		String schema=readValue("cassandra.cache.db");
		Assert.notNull(schema,"schema 未设置");
		String replication_factor=readValue("cassandra.cache.replication_factor");
		// If the property is missing or not an integer, the exception is swallowed and factor
		// stays 0.
		int factor=0;
		try{
			factor=Integer.parseInt(replication_factor);
		}catch(Exception e){	}
		// Hosts are split on ';', e.g. "h1;h2" gives two contact points; user name and password
		// are passed as null.
		this.initRepository(hosts.split(";"), schema, null, null, factor);
	}
}

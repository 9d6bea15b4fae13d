/*
 * Base for repositories: a subclass supplies its session through getSession(), and the execute
 * helpers run CQL strings or statements on it. The parameterised getSession connects to the hosts,
 * creates the keyspace with SimpleStrategy if absent and switches to it, wrapping any failure in
 * DBInitException. readValue reloads cassandra.properties from the classpath on each call.
 */
package com.lanravik.framework.cassandra.repository;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.lanravik.framework.cassandra.exception.DBInitException;

import java.io.IOException;

import org.springframework.core.io.support.PropertiesLoaderUtils;

public abstract class AbstractCassandraRepository {

	protected abstract Session getSession();

	/**
	 * 连接数据库，创建keyspace(如果不存在)并以之为当前keyspace
	 * @param factor 副本数，0时取1
	 */
	protected Session getSession(String[] hosts,String keyspace,String userName,String pwd,int factor) throws DBInitException {
		try{
			Cluster.Builder builder=Cluster.builder().addContactPoints(hosts);
			// Credentials are set only when a user name is given; the password is passed as it is.
			if(userName!=null)
				builder.withCredentials(userName, pwd);
			Session session=builder.build().connect();
			// Keyspace and factor are joined into the CQL text; factor 0 becomes 1, and factor 3
			// gives replication_factor 3.
			session.execute("CREATE KEYSPACE IF NOT EXISTS "+keyspace+" WITH replication = {'class':'SimpleStrategy','replication_factor':"+(factor==0?1:factor)+"};");
			// USE makes later unqualified table names resolve in this keyspace for this session.
			session.execute("USE "+keyspace+";");
			return session;
		}catch(Exception e){
			throw new DBInitException("初始化cassandra数据库时出错",e);
		}
	}

	protected ResultSet execute(String cql) {
		return getSession().execute(cql);
	}

	protected ResultSet execute(Statement statement) {
		return getSession().execute(statement);
	}

	/**
	 * 读取classpath下cassandra.properties中的配置
	 */
	protected String readValue(String key) throws IOException {
		// Returns null when the key is absent.
		return PropertiesLoaderUtils.loadAllProperties("cassandra.properties").getProperty(key);
	}
}

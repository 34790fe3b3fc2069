/*
 * Static helpers that convert HTTP-style date strings to and from Date in GMT, and that build a
 * DBCP pooled DataSource from a JDBC driver, URL and credentials. The two shared SimpleDateFormat
 * instances are not thread-safe, so each use locks the instance and sets the zone to GMT before
 * parsing or formatting. The DataSource is assembled in order: load the driver class, configure a
 * GenericObjectPool, wrap a DriverManager connection factory, then tie a PoolableConnectionFactory
 * to the pool.
 */
package cn.synoza.common;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

public class Misc {
  private static DateFormat gmtFormat = new SimpleDateFormat(
      "EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
  private static DateFormat zFormat = new SimpleDateFormat(
      "EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
  private static TimeZone GMT = TimeZone.getTimeZone("GMT");

  public static Date parseDateFormat(String time) throws ParseException {
    DateFormat format = null;
    // Strings ending in the literal "GMT" use the quoted-GMT pattern; any other string must carry
    // a numeric zone such as "+0800" for the Z pattern. A null string throws NullPointerException
    // here.
    if (time.endsWith("GMT"))
      format = gmtFormat;
    else
      format = zFormat;

    Date d = null;
    synchronized (format) {
      format.setTimeZone(GMT);
      d = format.parse(time);
    }
    return d;
  }

  public static String formatGMTTime(Date date) {
    String s;
    synchronized (gmtFormat) {
      gmtFormat.setTimeZone(GMT);
      s = gmtFormat.format(date);
    }

    return s;
  }

  /**
   * Create DBCP DataSource
   */
  public static DataSource createPoolableDataSource(String driverClass,
      String url, String user, String passwd,
      long minEvictableIdleTimeMillis, long timeBetweenEvictionRunsMillis,
      int maxActive) throws ClassNotFoundException {
    Class.forName(driverClass);

    // The pool starts with no object factory; the PoolableConnectionFactory built below supplies
    // it. Connections are tested on return and during idle eviction runs, not on borrow.
    GenericObjectPool connectionPool = new GenericObjectPool(null);
    connectionPool.setTestOnBorrow(false);
    connectionPool.setTestOnReturn(true);
    connectionPool.setTestWhileIdle(true);

    connectionPool.setMaxActive(maxActive);
    connectionPool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
    connectionPool.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);

    ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(
        url, user, passwd);

    // the constructor registers itself as the pool's object factory
    new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);

    return new PoolingDataSource(connectionPool);
  }

  public static void main(String args[]) throws Exception {
    BasicDataSource ds = new BasicDataSource();
    ds.setDriverClassName("com.mysql.jdbc.Driver");
    Connection conn = ds.getConnection();
    conn.close();
  }
}

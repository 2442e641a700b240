/*
 * Plain serializable bean for Redis client settings: server list, sharding and serialization
 * choices, credentials, and connection-pool tuning. Each value is read and written through a
 * getter and setter pair, so population by property name can fill it. The class holds no logic;
 * the values are interpreted only by whatever builds the client from it.
 */
package com.pingan.pafa.redis;

import java.io.Serializable;

import redis.clients.jedis.Protocol;

/**
 * Redis配置, 由属性(BeanUtils.populate)按同名字段填充.<br>
 * 连接池数值项不大于0时沿用连接池的默认值.
 */
public class RedisConfigDTO implements Serializable {

    /**
     * Fixed so serialized instances stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** 服务器地址列表,逗号分隔: host:port,host2:port */
    private String servers;

    /** 分片方式: modular(默认),consistentHash,crcmodular或类名 */
    private String sharding;

    /** 默认序列化: string(默认),json,java或类名 */
    private String defSerialization;

    /** 字符集 */
    private String charset;

    /** 密码 */
    private String password;

    /** 用户名,无密码时用于查询密码 */
    private String user;

    /** 查询密码的键,默认为user */
    private String passwordKey;

    /**
     * The only flag that is on by default; the other booleans start false.
     */
    private boolean jmxEnabled = true;

    private boolean testOnBorrow;

    private boolean testOnReturn;

    private boolean testWhileIdle;

    /**
     * The int pool values below start at 0 unless set, so a value that is never populated counts
     * as unset.
     */
    private int maxIdle;

    private int minIdle;

    /**
     * maxActive and maxTotal are kept side by side; this class does not reconcile them.
     */
    private int maxActive;

    private int maxTotal;

    private int numTestsPerEvictionRun;

    /** 连接与读写超时(毫秒) */
    private int timeout = Protocol.DEFAULT_TIMEOUT;

    /**
     * maxWait and the two eviction times are longs that start at 0 until set.
     */
    private long maxWait;

    private long timeBetweenEvictionRunsMillis;

    private long minEvictableIdleTimeMillis;

    public String getServers() {
        return servers;
    }

    /**
     * Population by name sends a property called servers here; the text is stored as given, with
     * no splitting or trimming.
     */
    public void setServers(String servers) {
        this.servers = servers;
    }

    public String getSharding() {
        return sharding;
    }

    public void setSharding(String sharding) {
        this.sharding = sharding;
    }

    public String getDefSerialization() {
        return defSerialization;
    }

    public void setDefSerialization(String defSerialization) {
        this.defSerialization = defSerialization;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Kept as a name only; it is not resolved to a Charset here, so an unknown name passes
     * unnoticed until something uses it.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Returns null when unset; this class applies no fallback to user.
     */
    public String getPasswordKey() {
        return passwordKey;
    }

    public void setPasswordKey(String passwordKey) {
        this.passwordKey = passwordKey;
    }

    public boolean isJmxEnabled() {
        return jmxEnabled;
    }

    public void setJmxEnabled(boolean jmxEnabled) {
        this.jmxEnabled = jmxEnabled;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public boolean isTestOnReturn() {
        return testOnReturn;
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }

    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public int getNumTestsPerEvictionRun() {
        return numTestsPerEvictionRun;
    }

    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
        this.numTestsPerEvictionRun = numTestsPerEvictionRun;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Stored without checks, so 0 or a negative number is kept as given.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public long getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(long maxWait) {
        this.maxWait = maxWait;
    }

    public long getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }

    public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
    }

    public long getMinEvictableIdleTimeMillis() {
        return minEvictableIdleTimeMillis;
    }

    public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
        this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
    }
}

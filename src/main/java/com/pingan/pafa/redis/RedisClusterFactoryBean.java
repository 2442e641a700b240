/*
 * Builds a single JedisCluster for Spring from either a connection string or a properties
 * resource. afterPropertiesSet reads the settings into a RedisConfigDTO, turns the servers list
 * into host-port pairs, copies the positive pool settings onto a commons-pool config and opens the
 * cluster. getObject then hands out that one instance. The connection string wins when both
 * sources are set, and destroy closes the cluster.
 */
package com.pingan.pafa.redis;

import com.pingan.pafa.common.utils.PURL;
import com.pingan.pafa.common.utils.Pafa5ConfigUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.Protocol;

/**
 * This is a FactoryBean variant for obtaining a JedisCluster using Spring.
 */
public class RedisClusterFactoryBean implements FactoryBean<JedisCluster>, InitializingBean, DisposableBean {

    private Logger logger = LoggerFactory.getLogger(RedisClusterFactoryBean.class);

    private JedisCluster cluster;

    private String configUrl;

    /**
     * Read only when configUrl is null or empty.
     */
    private Resource configureResource;

    public String getConfigUrl() {
        return configUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public Resource getConfigureResource() {
        return configureResource;
    }

    public void setConfigureResource(Resource configureResource) {
        this.configureResource = configureResource;
    }

    /*
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    public void destroy() throws Exception {
        // Closes the node pools; getObject returns null afterwards.
        if (cluster != null) {
            cluster.close();
        }
        cluster = null;
    }

    /*
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {

        RedisConfigDTO configDTO = loadConfig();
        Set<HostAndPort> nodes = new HashSet<HostAndPort>();
        String servers = configDTO.getServers();
        if (StringUtils.isBlank(servers))
            throw new IllegalArgumentException("property<servers> requried.");

        // Addresses are collected into a HashSet, so a server listed twice yields one seed node;
        // an address without a port gets the Jedis default port.
        Set<String> addrs = Pafa5ConfigUtils.split(servers);
        for (String addr : addrs) {
            PURL url = PURL.valueOf(addr);
            nodes.add(new HostAndPort(url.getHost(), url.getPort(Protocol.DEFAULT_PORT)));
        }
        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        config.setJmxEnabled(configDTO.isJmxEnabled());
        // The test flags can only switch checks on; a false value leaves the pool default in
        // place.
        if(configDTO.isTestOnBorrow()){
            config.setTestOnBorrow(true);
        }
        if(configDTO.isTestOnReturn()){
            config.setTestOnReturn(true);
        }
        if(configDTO.isTestWhileIdle()){
            config.setTestWhileIdle(true);
        }
        // Zero or negative values count as unset and keep the commons-pool default.
        if (configDTO.getMaxIdle() > 0)
            config.setMaxIdle(configDTO.getMaxIdle());
        if (configDTO.getMinIdle() > 0)
            config.setMinIdle(configDTO.getMinIdle());
        // maxActive and maxTotal both feed maxTotal; with maxActive=50 and maxTotal=80 the later
        // write wins and the pool allows 80.
        if (configDTO.getMaxActive() > 0)
            config.setMaxTotal(configDTO.getMaxActive());
        if (configDTO.getMaxTotal() > 0)
            config.setMaxTotal(configDTO.getMaxTotal());
        if (configDTO.getMaxWait() > 0)
            config.setMaxWaitMillis(configDTO.getMaxWait());
        if (configDTO.getNumTestsPerEvictionRun() > 0)
            config.setNumTestsPerEvictionRun(configDTO.getNumTestsPerEvictionRun());
        if (configDTO.getTimeBetweenEvictionRunsMillis() > 0) config.setTimeBetweenEvictionRunsMillis(configDTO.getTimeBetweenEvictionRunsMillis());
        if (configDTO.getMinEvictableIdleTimeMillis() > 0) config.setMinEvictableIdleTimeMillis(configDTO.getMinEvictableIdleTimeMillis());
        // One timeout serves as both the connection and the socket timeout, and 5 is the maximum
        // number of attempts the cluster client makes per command.
        cluster = new JedisCluster(nodes, configDTO.getTimeout(), configDTO.getTimeout(), 5, configDTO.getPassword(), config);
    }
    /**
     * 加载redis的配置信息.
     */
    private RedisConfigDTO loadConfig() throws IOException {
        RedisConfigDTO config=new RedisConfigDTO();

        Properties prop = new Properties();

        // configUrl: 地址映射成servers, 参数映射成同名属性
        if (configUrl != null && configUrl.length() > 0) {
            PURL purl = PURL.valueOf(configUrl);
            // Parameters go in first, so servers and a non-null password taken from the URL itself
            // override any parameter of the same name.
            prop.putAll(purl.getParameters());
            prop.put("servers", purl.getAddress());
            if (purl.getPassword() != null) {
                prop.put("password", purl.getPassword());
            }
            try {
                // BeanUtils matches property names to DTO setters and converts the string values;
                // any failure is rethrown as RedisException naming the URL.
                BeanUtils.populate(config, prop);
            } catch (Exception e) {
                throw new RedisException("Process configUrl:" + configUrl + " error:" + e.getMessage(), e);
            }
        } else if (null != configureResource) {
            // Opened outside the try, so an IOException here propagates unchanged and there is no
            // stream to close.
            InputStream input = configureResource.getInputStream();
            try {
                prop.load(input);
                BeanUtils.populate(config, prop);
            } catch (Exception e) {
                throw new RedisException("Process properties to class<" + this.getClass().getName()
                    + "> error:" + e.getMessage(), e);
            } finally {
                try {
                    // A failure to close is only logged, so it cannot replace an error raised
                    // while loading.
                    input.close();
                } catch (IOException e) {
                    logger.error("close redis input stream error", e);
                }
            }
        }

        // With neither source set, the DTO comes back exactly as constructed.
        return config;
    }
    /*
     *
     * @see org.springframework.beans.factory.FactoryBean#getObject()
     */
    @Override
    public JedisCluster getObject() throws Exception {
        // Null until afterPropertiesSet has run.
        return cluster;
    }

    /*
     *
     * @see org.springframework.beans.factory.FactoryBean#getObjectType()
     */
    @Override
    public Class<?> getObjectType() {
        return JedisCluster.class;
    }

    /*
     *
     * @see org.springframework.beans.factory.FactoryBean#isSingleton()
     */
    @Override
    public boolean isSingleton() {
        // Spring therefore keeps the one cluster rather than calling getObject again.
        return true;
    }
}

/*
 * Builds the Redis bean that Spring exposes from this factory. Settings from an injected
 * properties object, a resource file and a URL are merged into one Properties set, copied onto a
 * RedisConfigDTO, and turned into one pooled node per server address. getObject builds the
 * instance once via get(), which calls getNodes, which calls newJedisPool for each address, with
 * readPassword as the last fallback for a node password. The built RedisBean is kept in a field so
 * destroy can release its pools. Setters must be called before the first getObject, since later
 * changes are not reapplied to the cached instance.
 */
package com.pingan.pafa.redis;

import com.alibaba.fastjson.JSONObject;
import com.pingan.pafa.common.security.PasswordContext;
import com.pingan.pafa.common.security.PasswordProviderFactory;
import com.pingan.pafa.common.utils.PURL;
import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.redis.serialize.SerializationFactory;
import com.pingan.pafa.redis.sharding.ShardingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.core.io.Resource;

import redis.clients.jedis.JedisPool;

/**
 * FactoryBean方式创建{@link Redis}实例<br>
 * <br>
 * 
 * <b>配置说明：</b><br>
 * 该类负责将配置映射成{@link RedisBean}实例:<br>
 * <ul>
 * <li>configureURL:String类型,解析成{@link Properties},地址映射成servers,参数映射成同名属性</li>
 * <li>properties:Properties类型,被映射成{@link RedisConfigDTO}实例</li>
 * <li>configureResource:Resource类型,文件内容加载到properties中</li>
 * <li>configure:Redis配置数据</li>
 * </ul>
 * 由此配置<b>优先级：configureURL>configureResource>properties>configure</b><br>
 * <br>
 * <b>密码说明</b><br>
 * <ul>
 * <li>优先使用服务器地址中的密码,其次使用password属性</li>
 * <li>设置了user但没有密码时,通过passwordKey(默认为user)从读取密码工厂查询</li>
 * </ul>
 * <br>
 * <b>Redis缓存池配置说明：</b>参考{@link RedisConfigDTO}<br>
 */
public class RedisFactoryBean extends SerializationFactory implements
                FactoryBean<Redis>, DisposableBean {

    /**REDIS的默认端口**/
    private static final int DEFAULT_REDIS_PORT = 6379;
    /**日志*/
    protected Log logger = LogFactory.getLog(this.getClass());

    /**属性映射配置**/
    private Properties properties;
    /**发布实例**/
    private RedisBean redis;
    /**配置映射**/
    private RedisConfigDTO configure;
    /**配置文件路径**/
    private Resource configureResource;
    /**配置URL**/
    private String configureURL;

    /**
     * Builds the instance on the first call and returns the cached one afterwards, which matches
     * isSingleton returning true.
     */
    @Override
    public Redis getObject() throws Exception {
        if (redis == null) {
            redis = get();
        }
        return redis;
    }

    /**
     * Does nothing if getObject was never called, because no pools exist yet.
     */
    @Override
    public void destroy() throws Exception {
        if (redis != null) {
            redis.destroy();
        }
    }

    public Class<?> getObjectType() {
        return Redis.class;
    }

    public boolean isSingleton() {
        return true;
    }

    /**
     * 保护级API,用于构造Redis实例
     */
    protected synchronized RedisBean get() {
        // Any failure below is rewrapped as a FatalBeanException whose message also lists the
        // merged properties. This includes the IllegalArgumentException from getNodes and the
        // RedisExceptions raised here.
        try {
            // An injected configure object is the base. Keys applied later from properties
            // overwrite its matching fields, and fields with no key keep their values.
            if (configure == null) {
                configure = new RedisConfigDTO();
            }
            if (configureResource != null) {
                // Resource keys are loaded into the injected properties object itself. A key
                // present in both takes the resource value, and the caller's Properties instance
                // is changed.
                InputStream input = configureResource.getInputStream();
                if (input != null) {
                    if (properties == null)
                        properties = new Properties();
                    try {
                        properties.load(input);
                        if (logger.isInfoEnabled())
                            logger.info("Load properties by resource:"
                                            + configureResource + ",properties="
                                            + properties);
                    } finally {
                        // The stream is closed even when load fails, and a close failure is
                        // ignored so it cannot hide the load result.
                        try {
                            input.close();
                        } catch (IOException ex) {

                        }
                    }
                }
            }
            // Applied after the resource, so URL parameters overwrite resource and injected keys.
            // The URL address always replaces "servers", and a password in the URL replaces
            // "password".
            if (configureURL != null && configureURL.length() > 0) {
                try {
                    if (logger.isInfoEnabled())
                        logger.info("configureURL="
                                        + configureURL);
                    PURL purl = PURL.valueOf(configureURL);
                    if (properties == null)
                        properties = new Properties();
                    properties.putAll(purl.getParameters());
                    properties.put("servers", purl.getAddress());
                    if (purl.getPassword() != null)
                        properties.put("password", purl.getPassword());
                } catch (Exception e) {
                    // A URL that cannot be processed stops construction here, before any pool is
                    // created.
                    throw new RedisException("Process configureURL:"
                                    + configureURL + " error,cause:" + e.getMessage(),
                                    e);
                }
            }
            if (properties != null) {
                try {
                    if (logger.isInfoEnabled())
                        logger.info("properties=" + properties);
                    // Commons BeanUtils copies each key onto the configure property of the same
                    // name and converts the string value to that property's type; for example
                    // maxTotal=80 sets maxTotal to 80.
                    BeanUtils.populate(configure, properties);
                } catch (Exception e) {
                    throw new RedisException("Process properties to class<"
                                    + this.getClass().getName() + "> error:"
                                    + e.getMessage(), e);
                }
            }
            if (logger.isInfoEnabled())
                logger.info("configure="
                                + JSONObject.toJSONString(configure));
            // Pools are opened for every server before sharding and serialization are attached.
            List<RedisNode> nodes = getNodes(configure);
            // This local variable shadows the field; getObject is what stores it.
            RedisBean redis = new RedisBean(nodes);
            redis.setSharding(ShardingFactory.getInstance(redis,
                            configure.getSharding()));
            redis.setDefSerialization(getSerialization(redis, configure.getDefSerialization()));

            String charset = configure.getCharset();
            // A null or empty charset leaves the RedisBean's own charset unchanged.
            if (charset != null && charset.length() != 0) {
                redis.setCharset(Charset.forName(charset));
            }
            return redis;
        } catch (Throwable th) {
            throw new FatalBeanException("Redis config error:" + th.getMessage()
                            + ",Properties:\n" + properties, th);
        }
    }

    /**
     * Translates the pool settings in configure into a commons-pool config and opens one JedisPool
     * for the host in serverURL. Numeric settings apply only when positive, and the boolean tests
     * can only switch checks on, so zero or false keeps the pool library's defaults.
     */
    protected JedisPool newJedisPool(RedisConfigDTO configure, PURL serverURL) {
        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        config.setJmxEnabled(configure.isJmxEnabled());
        if (configure.isTestOnBorrow()) {
            config.setTestOnBorrow(true);
        }
        if (configure.isTestOnReturn()) {
            config.setTestOnReturn(true);
        }
        if (configure.isTestWhileIdle()) {
            config.setTestWhileIdle(true);
        }
        if (configure.getMaxIdle() > 0) {
            config.setMaxIdle(configure.getMaxIdle());
        }
        if (configure.getMinIdle() > 0) {
            config.setMinIdle(configure.getMinIdle());
        }
        if (configure.getMaxActive() > 0) {
            config.setMaxTotal(configure.getMaxActive());
        }
        // This is applied after maxActive, so when both are positive maxTotal wins: maxActive=50
        // and maxTotal=80 give a pool limit of 80.
        if (configure.getMaxTotal() > 0) {
            config.setMaxTotal(configure.getMaxTotal());
        }
        if (configure.getMaxWait() > 0) {
            config.setMaxWaitMillis(configure.getMaxWait());
        }
        if (configure.getNumTestsPerEvictionRun() > 0) {
            config.setNumTestsPerEvictionRun(configure.getNumTestsPerEvictionRun());
        }
        if (configure.getTimeBetweenEvictionRunsMillis() > 0) {
            config.setTimeBetweenEvictionRunsMillis(configure.getTimeBetweenEvictionRunsMillis());
        }
        if (configure.getMinEvictableIdleTimeMillis() > 0) {
            config.setMinEvictableIdleTimeMillis(configure.getMinEvictableIdleTimeMillis());
        }
        // The password comes first from the server address, then from configure.password. The
        // password provider is consulted only when a user is known, from the address or configure,
        // and no password was found.
        String password = serverURL.getPassword();
        if (password == null)
            password = configure.getPassword();
        String user = serverURL.getUsername();
        if (user == null)
            user = configure.getUser();
        if (user != null && password == null) {
            password = readPassword(user, configure.getPasswordKey());
        }
        // The user serves only to look up a password and is not passed to the pool. 6379 is
        // supplied as the fallback port for an address that names none.
        return new JedisPool(config, serverURL.getHost(),
                        serverURL.getPort(DEFAULT_REDIS_PORT),
                        configure.getTimeout(), password);
    }

    /**
     * The trimmed servers string is split by Pafa5ConfigUtils.split into a Set, so an address
     * repeated exactly yields one node. Each address gets its own pool and is kept as the node's
     * name. A null or blank value throws IllegalArgumentException, which get() rewraps.
     */
    protected List<RedisNode> getNodes(RedisConfigDTO configure) {
        String servers = configure.getServers();
        if (servers != null && (servers = servers.trim()).length() != 0) {
            Set<String> addresses = Pafa5ConfigUtils.split(servers);
            List<RedisNode> nodes = new ArrayList<RedisNode>();
            for (String address : addresses) {
                PURL serverURL = PURL.valueOf(address);
                JedisPool jp = newJedisPool(configure, serverURL);
                nodes.add(new RedisNodeImpl(address, jp));
            }
            return nodes;
        }
        throw new IllegalArgumentException("property<servers> requried.");
    }

    /**
     * Looks the password up under passwordKey, or under the user name when no key is set, and
     * marks the context as required.
     */
    protected String readPassword(String user, String passwordKey) {
        if (passwordKey == null)
            passwordKey = user;
        return PasswordProviderFactory.getDefaultProvider().getPassword(
                        new PasswordContext(passwordKey).setRequired(true));
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public RedisConfigDTO getConfigure() {
        return configure;
    }

    public void setConfigure(RedisConfigDTO configure) {
        this.configure = configure;
    }

    public Resource getConfigureResource() {
        return configureResource;
    }

    public void setConfigureResource(Resource configureResource) {
        this.configureResource = configureResource;
    }

    public String getConfigureURL() {
        return configureURL;
    }

    public void setConfigureURL(String configureURL) {
        this.configureURL = configureURL;
    }

}

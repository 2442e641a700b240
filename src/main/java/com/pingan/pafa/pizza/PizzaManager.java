package com.pingan.pafa.pizza;

import com.pingan.pafa.common.utils.PURL;

import java.util.List;

/**
 * 配置管理器接口.
 */
public interface PizzaManager {

    /**
     * 搜索指定路径group下的key
     * @param group 节点路径
     * @param startKey 开始节点名称
     * @param maxCount 最大数量
     * @param limit 限制
     * @return key列表
     */
    public List<String> searchKeys(String group, String startKey, int maxCount, int limit);

    /**
     * 删除指定的配置key
     * @param group 节点路径
     * @param key 节点名
     * @return 是否删除成功
     */
    public boolean del(String group, String key);

    /**
     * 设置节点数据
     * @param group 节点路径(组名)
     * @param key 节点名称(健名)
     * @param value 节点值(键名的值)
     */
    public void set(String group, String key, String value);

    /**
     * 如果指定节点不存，则设置节点数据，如果已存在，则不设置
     * @param group 节点路径(组名)
     * @param key 节点名称(健名)
     * @param value 节点值(键名的值)
     * @return 是否成功
     */
    public boolean add(String group, String key, String value);

    /**
     * 初始化数据管理器
     * @param url 地址
     */
    public void init(PURL url);

    /**
     * 获取键名对应的值
     * @param group 组名
     * @param key 键名
     * @return 键名对应的值
     */
    public String get(String group, String key);

    /**
     * 判断是否存在指定group下的key
     * @param group 组名
     * @param key 键名
     * @return 是否存在指定group下的key
     */
    public boolean exists(String group, String key);

    /**
     * 设置监听指定节点group/key
     * @param group 节点路径(组名)
     * @param key 节点名称(健名)
     * @param configChangedListener 节点监听器
     */
    public void setListener(String group, String key, ConfigChangedListener configChangedListener);

    /**
     * 移除指定group/key的所有事件挂钩
     * @param group 节点路径(组名)
     * @param key 节点名称(健名)
     * @return 是否成功
     */
    public boolean removeListener(String group, String key);

    /**
     * 移除指定group/key的指定事件挂钩
     * @param group 节点路径(组名)
     * @param key 节点名称(健名)
     * @param configChangedListener 节点名称监听器
     * @return 是否成功
     */
    public boolean removeListener(String group, String key, ConfigChangedListener configChangedListener);

    /**
     * 当应用停止时，关闭数据管理器,链接
     */
    public void shutdown();
}

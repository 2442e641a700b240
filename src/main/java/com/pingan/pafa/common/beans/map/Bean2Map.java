/*
 * Turns an object graph into plain Java structures. Simple values and primitive arrays pass
 * through unchanged, other arrays and collections become ArrayLists, and maps become
 * LinkedHashMaps with the same keys. Any other object becomes a LinkedHashMap of its readable
 * properties. Every step into a container or bean uses one unit of level, so depth is bounded even
 * for self-referencing beans. toMapField applies the same conversion but lets a single
 * simple-bound parameter through unchanged.
 */
package com.pingan.pafa.common.beans.map;

import com.pingan.pafa.common.beans.ParameterInfo;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * JavaBean转换为Map: 简单值原样返回,数组/集合转为List,Map的值及JavaBean的可读属性逐个转换.
 */
public class Bean2Map {

    /** 默认最大转换层数 */
    public static final int DEF_LEVEL = 10;

    /**
     * Uses DEF_LEVEL, so a non-simple value ten steps below the root becomes null: the root gets
     * level 10, its children 9, and so on down to 0.
     */
    public static Object toMap(Object obj) {
        return toMap(obj, DEF_LEVEL);
    }

    /**
     * @param obj 对象
     * @param level 最大展开层数,超过该层数的数组/集合/Map/JavaBean转为null
     */
    public static Object toMap(Object obj, int level) {
        if (obj == null) {
            return null;
        }
        Class<?> clazz = obj.getClass();
        // Simple values are checked before the level, so a String or int[] is kept even at level
        // 0; only containers and beans are cut off.
        if (isSimple(clazz)) {
            return obj;
        }
        if (level <= 0) {
            return null;
        }
        if (clazz.isArray()) {
            int length = Array.getLength(obj);
            List<Object> list = new ArrayList<Object>(length);
            for (int i = 0; i < length; i++) {
                // A null element stays in the list as null, so indexes match the source array.
                list.add(toMap(Array.get(obj, i), level - 1));
            }
            return list;
        }
        if (obj instanceof Collection) {
            Collection<?> collection = (Collection<?>) obj;
            List<Object> list = new ArrayList<Object>(collection.size());
            for (Object item : collection) {
                list.add(toMap(item, level - 1));
            }
            return list;
        }
        if (obj instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                // Keys are copied without conversion; only the values recurse.
                map.put(entry.getKey(), toMap(entry.getValue(), level - 1));
            }
            return map;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(clazz)) {
            Method readMethod = pd.getReadMethod();
            // Write-only properties are skipped, and the getClass() pseudo-property is dropped, so
            // the map holds only bean data.
            if (readMethod == null || "class".equals(pd.getName())) {
                continue;
            }
            ReflectionUtils.makeAccessible(readMethod);
            Object value = ReflectionUtils.invokeMethod(readMethod, obj);
            map.put(pd.getName(), toMap(value, level - 1));
        }
        return map;
    }

    /**
     * 按属性描述转换值: 单个简单值原样返回,其余按{@link #toMap(Object)}转换.
     */
    public static Object toMapField(ParameterInfo field, Object source) {
        if (source == null) {
            return null;
        }
        // With COMPONENT_TYPE_NONE and BIND_TYPE_SIMPLE the source is returned untouched; every
        // other combination goes through toMap at the default level.
        if (field.getComponentType() == ParameterInfo.COMPONENT_TYPE_NONE
                && field.getBindType() == ParameterInfo.BIND_TYPE_SIMPLE) {
            return source;
        }
        return toMap(source);
    }

    private static boolean isSimple(Class<?> clazz) {
        // An int[] or byte[] counts as simple and is returned as the same array, while an
        // Integer[] or String[] is converted element by element into a List.
        return BeanUtils.isSimpleValueType(clazz) || (clazz.isArray() && clazz.getComponentType().isPrimitive());
    }
}

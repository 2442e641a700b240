/*
 * Builds JavaBeans and typed values from loosely typed data such as nested maps and lists.
 * transform(Class, Map) instantiates the bean and, for each writable property present in the map,
 * wraps the descriptor in a PropertyInfo and passes the raw value to transform(ParameterInfo,
 * Object). That method picks a result shape from the component type (array, list or set, map, or
 * single value) and routes every element through convert. convert either recurses into
 * transform(Class, Map) for bean-bound types or uses Spring type conversion, so nested beans are
 * built depth first.
 */
package com.pingan.pafa.common.beans.map;

import com.pingan.pafa.common.beans.ParameterInfo;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.core.CollectionFactory;
import org.springframework.util.ReflectionUtils;

/**
 * Map转换为JavaBean: 按属性名取值,依属性声明的类型转换(简单值类型转换,嵌套Map转JavaBean,
 * 数组/集合/Map逐个元素转换).
 */
public class Map2Bean {

    /**
     * @param clazz JavaBean类型(需有无参构造器)
     * @param data 属性数据,未包含的属性保持默认值
     */
    public static Object transform(Class<?> clazz, Map<?, ?> data) {
        if (data == null) {
            return null;
        }
        // instantiateClass needs a usable no-argument constructor; if it fails, Spring's
        // BeanInstantiationException propagates before any property is read.
        Object bean = BeanUtils.instantiateClass(clazz);
        for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(clazz)) {
            // Only keys that are present are applied. A key mapped to null still counts and sets a
            // nullable property to null, while a missing key leaves the constructor default.
            if (pd.getWriteMethod() == null || !data.containsKey(pd.getName())) {
                continue;
            }
            PropertyInfo field = new PropertyInfo(pd);
            Object value = transform(field, data.get(pd.getName()));
            // Method.invoke cannot pass null to a primitive parameter, so a null value for an int
            // or boolean property keeps its default instead.
            if (value == null && pd.getPropertyType().isPrimitive()) {
                continue;
            }
            try {
                field.set(bean, value);
            } catch (Exception ex) {
                // Reflection failures are rethrown naming the property and class, with the
                // original exception kept as the cause.
                throw new IllegalArgumentException("Set property<" + pd.getName() + "> of class<" + clazz.getName()
                        + "> error:" + ex.getMessage(), ex);
            }
        }
        return bean;
    }

    /**
     * 将数据转换为属性描述的类型
     */
    public static Object transform(ParameterInfo field, Object data) {
        if (data == null) {
            return null;
        }
        // The component type decides the shape of the result; in the default case the whole value
        // is converted to the bind class.
        switch (field.getComponentType()) {
        case ParameterInfo.COMPONENT_TYPE_ARRAY: {
            // The input may be a collection, any array or a single value; e.g. with bind class
            // int, a List of "1","2" becomes an int[] {1, 2}.
            Collection<?> items = toCollection(data);
            Object array = Array.newInstance(field.getBindClass(), items.size());
            int i = 0;
            for (Object item : items) {
                Object value = convert(field, item);
                // A null element cannot be stored in a primitive array, so that slot keeps its
                // zero default while the index still advances.
                if (value != null || !field.getBindClass().isPrimitive()) {
                    Array.set(array, i, value);
                }
                i++;
            }
            return array;
        }
        case ParameterInfo.COMPONENT_TYPE_LIST:
        case ParameterInfo.COMPONENT_TYPE_SET: {
            Collection<?> items = toCollection(data);
            // CollectionFactory picks a concrete class for the declared type, e.g. ArrayList for
            // List and LinkedHashSet for Set; in a set, elements that convert to equal values
            // collapse into one.
            Collection<Object> collection = CollectionFactory.createCollection(field.getType(), items.size());
            for (Object item : items) {
                collection.add(convert(field, item));
            }
            return collection;
        }
        case ParameterInfo.COMPONENT_TYPE_MAP: {
            // Unlike the collection branches, a map-typed value is never wrapped from a single
            // value; any input that is not a Map is rejected.
            if (!(data instanceof Map)) {
                throw new IllegalArgumentException("Parameter<" + field.getName() + "> required Map,but "
                        + data.getClass().getName());
            }
            Map<?, ?> source = (Map<?, ?>) data;
            Map<Object, Object> map = CollectionFactory.createMap(field.getType(), source.size());
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                map.put(entry.getKey(), convert(field, entry.getValue()));
            }
            return map;
        }
        default:
            return convert(field, data);
        }
    }

    /** 转换单个元素为bindClass */
    private static Object convert(ParameterInfo field, Object value) {
        if (value == null) {
            return null;
        }
        Class<?> bindClass = field.getBindClass();
        if (field.getBindType() == ParameterInfo.BIND_TYPE_BEAN) {
            // An already-built instance of the bind class is passed through rather than rebuilt.
            if (bindClass.isInstance(value)) {
                return value;
            }
            if (value instanceof Map) {
                return transform(bindClass, (Map<?, ?>) value);
            }
            throw new IllegalArgumentException("Parameter<" + field.getName() + "> required Map for class<"
                    + bindClass.getName() + ">,but " + value.getClass().getName());
        }
        // Non-bean types go through a new SimpleTypeConverter for each element, e.g. "42" to
        // Integer 42; a value already of the target type is returned as is, and an impossible
        // conversion throws TypeMismatchException.
        return new SimpleTypeConverter().convertIfNecessary(value, bindClass);
    }

    private static Collection<?> toCollection(Object data) {
        if (data instanceof Collection) {
            return (Collection<?>) data;
        }
        // Object arrays are viewed directly through Arrays.asList. Primitive arrays need the
        // boxing copy below, because asList would wrap the whole array as one element.
        if (data instanceof Object[]) {
            return Arrays.asList((Object[]) data);
        }
        if (data.getClass().isArray()) {
            int length = Array.getLength(data);
            Object[] items = new Object[length];
            for (int i = 0; i < length; i++) {
                items[i] = Array.get(data, i);
            }
            return Arrays.asList(items);
        }
        // Any other value counts as a one-element collection, so a scalar fills an array or list
        // of size one.
        return Collections.singletonList(data);
    }

    /** JavaBean属性描述 */
    private static class PropertyInfo extends ParameterInfo {

        private final PropertyDescriptor pd;

        PropertyInfo(PropertyDescriptor pd) {
            // Passes both the raw property type and the setter's generic parameter type to
            // ParameterInfo; getWriteMethod() must not be null here, which transform(Class, Map)
            // checks before constructing.
            super(pd.getPropertyType(), pd.getWriteMethod().getGenericParameterTypes()[0]);
            this.pd = pd;
            // The name set here is the one reported in the error messages of transform and
            // convert.
            setName(pd.getName());
        }

        public Object get(Object target) throws Exception {
            Method readMethod = pd.getReadMethod();
            if (readMethod == null) {
                return null;
            }
            ReflectionUtils.makeAccessible(readMethod);
            return readMethod.invoke(target);
        }

        public void set(Object target, Object value) throws Exception {
            Method writeMethod = pd.getWriteMethod();
            ReflectionUtils.makeAccessible(writeMethod);
            writeMethod.invoke(target, value);
        }
    }
}

/*
 * Describes one parameter or property for binding. The constructor classifies the declared class
 * into a container kind and an element class, then derives from that element how it should be
 * bound. Subclasses supply the actual read and write through get and set. The name is set
 * separately and stays null until setName is called.
 */
package com.pingan.pafa.common.beans;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanUtils;

/**
 * 参数/属性描述: 声明类型、容器类型及绑定的元素类型.
 * <pre>
 * componentType: 0=单值 1=数组 2=List(Collection) 3=Set 4=Map
 * bindType:      0=简单值(基本类型、字符串、数字、日期、枚举、Object) 1=JavaBean 2=Map
 * </pre>
 * bindClass为单值的类型,或数组/集合的元素类型,或Map的值类型.
 */
public abstract class ParameterInfo {

    public static final int COMPONENT_TYPE_NONE = 0;
    public static final int COMPONENT_TYPE_ARRAY = 1;
    public static final int COMPONENT_TYPE_LIST = 2;
    public static final int COMPONENT_TYPE_SET = 3;
    public static final int COMPONENT_TYPE_MAP = 4;

    public static final int BIND_TYPE_SIMPLE = 0;
    public static final int BIND_TYPE_BEAN = 1;
    public static final int BIND_TYPE_MAP = 2;

    private String name;

    private final Class<?> type;

    private int componentType;

    private Class<?> bindClass;

    private int bindType;

    public ParameterInfo(Class<?> type, Type genericType) {
        this.type = type;
        // The checks run in order, so a type that implements both Map and Collection is classed as
        // a Map.
        if (type.isArray()) {
            componentType = COMPONENT_TYPE_ARRAY;
            bindClass = type.getComponentType();
        } else if (Map.class.isAssignableFrom(type)) {
            componentType = COMPONENT_TYPE_MAP;
            // For a Map, the value type at argument index 1 is bound and keys are not described;
            // for example, Map<String, Integer> gives bindClass Integer.
            bindClass = typeArgument(genericType, 1);
        } else if (Collection.class.isAssignableFrom(type)) {
            // Any Collection that is not a Set, a Queue included, is classed as a List.
            componentType = Set.class.isAssignableFrom(type) ? COMPONENT_TYPE_SET : COMPONENT_TYPE_LIST;
            bindClass = typeArgument(genericType, 0);
        } else {
            componentType = COMPONENT_TYPE_NONE;
            // For a single value, the bind class is the declared class itself.
            bindClass = type;
        }
        // Derived from the element class, not the container. For example, String[] gets a simple
        // bindType, while List<Map<String, Object>> resolves its element to Map and gets the map
        // bindType.
        bindType = resolveBindType(bindClass);
    }

    /** 泛型参数的类型,无法确定时为Object */
    private static Class<?> typeArgument(Type genericType, int index) {
        if (genericType instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
            if (args.length > index) {
                Type arg = args[index];
                // A nested generic, such as List<String> inside a Map, is reduced to its raw class
                // List.
                if (arg instanceof ParameterizedType) {
                    arg = ((ParameterizedType) arg).getRawType();
                }
                // Type variables and wildcards are neither a Class nor a GenericArrayType, so they
                // fall through to Object.
                if (arg instanceof Class) {
                    return (Class<?>) arg;
                }
                if (arg instanceof GenericArrayType) {
                    // A generic array element such as T[] becomes Object[].
                    return Object[].class;
                }
            }
        }
        // Raw types and missing arguments also end here; for example, a raw List gives Object.
        return Object.class;
    }

    private static int resolveBindType(Class<?> clazz) {
        // Map is checked first, so a Map element is bound as a map even though it is not a simple
        // value.
        if (Map.class.isAssignableFrom(clazz)) {
            return BIND_TYPE_MAP;
        }
        // Arrays and collections as elements, for example in List<int[]>, are classed as simple
        // values.
        if (clazz == Object.class || BeanUtils.isSimpleValueType(clazz) || Date.class.isAssignableFrom(clazz)
                || clazz.isArray() || Collection.class.isAssignableFrom(clazz)) {
            return BIND_TYPE_SIMPLE;
        }
        // Everything else, such as a user class with properties, counts as a JavaBean.
        return BIND_TYPE_BEAN;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 声明的类型 */
    public Class<?> getType() {
        return type;
    }

    public int getComponentType() {
        return componentType;
    }

    public Class<?> getBindClass() {
        return bindClass;
    }

    public int getBindType() {
        return bindType;
    }

    /**
     * 从目标对象读取值
     */
    public abstract Object get(Object target) throws Exception;

    /**
     * 设置目标对象的值
     */
    public abstract void set(Object target, Object value) throws Exception;

}

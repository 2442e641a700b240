package com.pingan.pafa.common.beans.map;

import com.pingan.pafa.common.beans.ParameterInfo;

import java.util.Map;

/**
 * Static facade: each method passes its arguments unchanged to Bean2Map or Map2Bean. Results are
 * typed Object, so callers must cast them.
 */
public class BeanMapUtils {

    public static Object toMap(Object obj) {
        return Bean2Map.toMap(obj);
    }

    public static Object toMap(Object obj, int level) {
        return Bean2Map.toMap(obj, level);
    }
    
    /**
     * 按属性描述参数将值转换成MAP
     * @param field
     * @param source
     * @return
     */
    public static Object toMap(ParameterInfo field, Object source) {
        return Bean2Map.toMapField(field, source);
    }
    
    /**
     * 
     * Title: toBean<BR>
     * Description: 将MAP转换成javabean<BR>
     * @param clazz
     * @param data
     * @return
     */
    public static Object toBean(Class<?> clazz,Map<?, ?> data){
        return Map2Bean.transform(clazz, data);
    } 

    /**
     * 
     * Title: toBean<BR>
     * Description: 将MAP转换成javabean<BR>
     * @param field
     * @param data
     * @return
     */
    public static Object toBean(ParameterInfo field,Object data){
       return Map2Bean.transform(field, data);
    } 


}

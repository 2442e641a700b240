/*
 * Stand-in for TDDL's extension annotation: not the real library; it only carries the order in
 * which an activated extension is preferred (lower first).
 */
package com.taobao.tddl.common.utils.extension;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Activate {

    int order() default 0;
}

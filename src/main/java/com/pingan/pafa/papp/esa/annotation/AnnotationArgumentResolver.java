/*
 * Contract for building an Action method argument from a ServiceRequest: a resolver reports the
 * annotation type it handles, then resolves a parameter carrying that annotation.
 */
package com.pingan.pafa.papp.esa.annotation;

import com.garnonia.pafa.app.dto.ServiceRequest;

import java.lang.annotation.Annotation;

import org.springframework.core.MethodParameter;

/**
 * 到达 Action层时参数绑定的解析器 <br>
 */
public interface AnnotationArgumentResolver {

    Class<? extends Annotation> getAnnotationClass();

    Object resolveArgument(MethodParameter methodParameter, Annotation annotation, ServiceRequest request)
            throws Exception;

}

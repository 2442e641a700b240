/*
 * Describes one Action method parameter and classifies how it gets bound, reading its annotations
 * once at construction. @RequestParam supplies the name, default value and required flag. An
 * annotation whose simple name is Valid marks the parameter for validation, and any other
 * unrecognised annotation is kept for lookup through findAnnotation. A parameter with no binding
 * annotation is then classified by its type as a service request, an Errors binding result or a
 * model attribute.
 */
package com.pingan.pafa.papp.esa.annotation;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.pingan.pafa.common.beans.ParameterInfo;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.MethodParameter;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Action方法的参数描述对象<br>
 */
public class MethodParameterInfo extends ParameterInfo {

    private boolean validateable;

    private String defValue;

    private boolean required;

    private boolean isServiceRequest;

    private boolean isBindResult;

    private boolean isModelAttribute;

    private MethodParameter meta;

    private List<Annotation> unkownAnnotations;

    /**
     * Runs after the super constructor has been given the raw and generic parameter types, which
     * the type-based checks in initByMeta read through the inherited getters.
     */
    public MethodParameterInfo(MethodParameter meta) {
        super(meta.getParameterType(), meta.getGenericParameterType());
        this.meta = meta;
        initByMeta(meta);
    }

    protected void initByMeta(MethodParameter meta) {
        Annotation[] annotations = meta.getParameterAnnotations();
        if (annotations != null && annotations.length != 0) {
            for (int i = 0; i < annotations.length; i++) {
                Annotation annotation = annotations[i];
                if (annotation instanceof RequestParam) {
                    RequestParam rp = (RequestParam) annotation;
                    // A @RequestParam parameter is flagged as a model attribute too, which skips
                    // the type-based classification below.
                    this.isModelAttribute = true;
                    String name = rp.value();
                    // A blank or whitespace-only value leaves the inherited name unchanged.
                    name = name.trim();
                    if (name.length() > 0) {
                        setName(name);
                    }
                    this.defValue = rp.defaultValue();
                    // An empty default becomes null, so getDefValue returns either null or a
                    // non-empty string.
                    if (defValue.length() == 0 || "".equals(defValue)) {
                        defValue = null;
                    }
                    this.required = rp.required();
                } else if ("Valid".equals(annotation.annotationType().getSimpleName())) {
                    this.validateable = true;
                } else if (annotation instanceof ModelAttribute) {
                    this.isModelAttribute = true;
                } else {
                    // 添加其他未知的注解 ，供扩展使用
                    if (this.unkownAnnotations == null) {
                        this.unkownAnnotations = new ArrayList<Annotation>();
                    }
                    this.unkownAnnotations.add(annotation);
                }
            }
        }
        // Type-based classification happens only when neither @RequestParam nor @ModelAttribute
        // was found.
        if (!this.isModelAttribute) {
            if (ServiceRequest.class.isAssignableFrom(meta.getParameterType())) {
                this.isServiceRequest = true;
            } else if (Errors.class.isAssignableFrom(meta.getParameterType())) {
                this.isBindResult = true;
            } else if (this.unkownAnnotations == null) {
                Class<?> bindClazz = getBindClass();
                // A non-null bind class that is not an interface, with COMPONENT_TYPE_NONE and
                // BIND_TYPE_BEAN, binds as a model attribute.
                if (bindClazz != null && !bindClazz.isInterface() && getComponentType() == COMPONENT_TYPE_NONE
                        && getBindType() == BIND_TYPE_BEAN) {
                    this.isModelAttribute = true;
                }

                // A parameter whose component type is COMPONENT_TYPE_MAP also binds as a model
                // attribute.
                if (getComponentType() == COMPONENT_TYPE_MAP) {
                    this.isModelAttribute = true;
                }
            }
        }

    }

    /**
     * Searches only the unrecognised annotations and returns the first instance of the given type,
     * so asking for RequestParam or ModelAttribute always returns null.
     */
    public Annotation findAnnotation(Class<? extends Annotation> annotationClass) {
        if (this.unkownAnnotations == null || annotationClass == null) {
            return null;
        }
        for (Annotation ann : this.unkownAnnotations) {
            if (annotationClass.isInstance(ann)) {
                return ann;
            }
        }
        return null;
    }

    public Object get(Object target) throws Exception {
        return null;
    }

    public void set(Object target, Object value) throws Exception {

    }

    public boolean isModelAttribute() {
        return isModelAttribute;
    }

    public boolean isValidateable() {
        return validateable;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isServiceRequest() {
        return isServiceRequest;
    }

    public MethodParameter getMeta() {
        return meta;
    }

    public boolean isBindResult() {
        return isBindResult;
    }
}

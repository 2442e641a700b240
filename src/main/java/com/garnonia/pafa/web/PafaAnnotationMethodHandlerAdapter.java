package com.garnonia.pafa.web;

import org.springframework.context.ApplicationContextAware;
import org.springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter;

/**
 * Base of the framework's annotation handler adapters. The ApplicationContext is injected through
 * ApplicationContextAware and read with getApplicationContext() (both inherited from Spring's
 * ApplicationObjectSupport).
 */
public class PafaAnnotationMethodHandlerAdapter extends AnnotationMethodHandlerAdapter implements ApplicationContextAware {
}

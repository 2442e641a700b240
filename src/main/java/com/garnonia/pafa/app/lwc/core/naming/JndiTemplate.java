package com.garnonia.pafa.app.lwc.core.naming;

/**
 * The framework's JNDI template (Spring's JndiTemplate), configured by its environment.
 */
public class JndiTemplate extends org.springframework.jndi.JndiTemplate {
}

/*
 * Tests password providers: a Spring context whose JNDI lookup gets its credentials from the
 * default provider, the switch of default provider through refreshProviderConfig, and the
 * fallbacks when no password is found. The VAULT properties are copied into system properties once
 * before all tests. The second test changes the enable flag in that same shared VAULT object.
 */
package com.pingan.pafa.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pingan.pafa.common.security.cyber.CyberPasswordProvider;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PasswordProviderTest {

	private static final Properties VAULT = new Properties();

	@BeforeClass
	public static void vault() {
		VAULT.setProperty("cyberArk.credFilePath", "src/test/resources/cyberark.cred");
		VAULT.setProperty("cyberArk.safe", "safe");
		VAULT.setProperty("cyberArk.folder", "folder");
		VAULT.setProperty("cyberArk.enable", "true");
		System.getProperties().putAll(VAULT);
	}

	@Test
	public void jndiTemplateTakesPasswordFromDefaultProvider() {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("com/pingan/pafa/common/security/jndi.spring.xml");
		assertEquals("from-vault", context.getBean("credentials"));
		context.close();
		assertTrue(PasswordProviderFactory.getDefaultProvider() instanceof CyberPasswordProvider);
		Properties configure = new Properties();
		configure.setProperty(PasswordProviderFactory.PROPERTY_KEY, NullPasswordProvider.class.getName());
		// The assertion after the empty refresh checks that the provider chosen by the first
		// refresh survives a refresh that has no PROPERTY_KEY.
		PasswordProviderFactory.refreshProviderConfig(configure);
		PasswordProviderFactory.refreshProviderConfig(new Properties());
		assertTrue(PasswordProviderFactory.getDefaultProvider() instanceof NullPasswordProvider);
	}

	@Test
	public void providersFallBackToDefaultPassword() {
		CyberPasswordProvider cyber = new CyberPasswordProvider();
		// Asserted while enable is still true: a name without a stored password still yields the
		// default.
		assertEquals("dflt", cyber.getPassword(new PasswordContext("nobody").setDefaultPassword("dflt")));
		VAULT.setProperty("cyberArk.enable", "false");
		// After this refresh the vault provider must behave like NullPasswordProvider in the loop.
		cyber.refreshConfig(VAULT, false);
		for (PasswordProvider provider : new PasswordProvider[] { cyber, new NullPasswordProvider() }) {
			// Three cases for each provider: a given default is returned, no default gives null,
			// and a required password throws PasswordProviderException.
			assertEquals("dflt", provider.getPassword(new PasswordContext("pizza").setDefaultPassword("dflt")));
			assertNull(provider.getPassword(new PasswordContext("pizza")));
			try {
				provider.getPassword(new PasswordContext("pizza").setRequired(true));
				throw new AssertionError("a required password");
			} catch (PasswordProviderException ex) {
				// expected
			}
		}
	}

	/** Answers a name with the environment entry of that name. */
	public static class EnvContextFactory implements InitialContextFactory {
		/**
		 * Every Context method on the proxy returns null except lookup, which returns the
		 * environment entry keyed by the looked-up name, so values can be supplied through the
		 * JNDI environment.
		 */
		public Context getInitialContext(final Hashtable<?, ?> environment) {
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> "lookup".equals(method.getName()) ? environment.get(args[0]) : null);
		}
	}
}

/*
 * Starts the example PApp with Dubbo export enabled and keeps the demo SAR's Spring context for
 * the tests. The tests call the ESAs through that SAR's "_sar_dubbo_pafa_ac" bean, which
 * references port 18501 directly. They check that a remote call crosses the socket while a call
 * without local priority set stays in-process, using RpcContext and pafa_local_flag to tell them
 * apart. Further tests cover synchronous, asynchronous and one-way action clients, fast failure
 * for an unknown ESA, and DubboProtocolConfigBean's settings across stop and start.
 */
package com.pingan.pafa.papp.protocol.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.garnonia.pafa.app.biz.ac.ApplicationController;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.garnonia.pafa.appclient.ServiceParams;
import com.garnonia.pafa.appclient.dubbo.DubboAsyncFuture;
import com.garnonia.pafa.appclient.dubbo.DubboAsyncHandler;
import com.pingan.pafa.papp.PApp;
import com.pingan.pafa.papp.esa.client.ActionClientFactoryBean;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The example PApp started with Dubbo on: its ESAs are exported on 127.1:18501 (loopback) and called through the demo
 * SAR's default pafa ac (a direct Dubbo reference to that port).
 */
public class PAppDubboTest {

	private static PApp papp;
	private static ApplicationContext demo;

	@BeforeClass
	public static void startWithDubbo() {
		// All properties are set before startup, so the PApp and its Dubbo beans see them.
		System.setProperty("pizza.config.file", "file:example/pizza.properties");
		System.setProperty("papp.jetty.port", "18500");
		System.setProperty("papp.dubbo.enable", "true");
		System.setProperty("papp.dubbo.port", "18501");
		// Dubbo 2.5.3 replaces a 127.x.x.x or localhost host by the machine's address; the example's papp.dubbo.host
		// and this URL say loopback as 127.1, a form it keeps.
		System.setProperty("dubbo.reference.url", "dubbo://127.1:18501");
		// The 3000 ms reference timeout is the bound that the fast-failure test measures against.
		System.setProperty("dubbo.reference.timeout", "3000");
		papp = PApp.getInstance();
		assertTrue(papp.startup());
		demo = papp.getSARContainer("demo").getSpringContext();
	}

	@AfterClass
	public static void shutdown() {
		papp.shutdown();
	}

	/**
	 * When localPriority is null, no pafa_local_priority parameter is sent, which lets the call
	 * take the local route.
	 */
	private static ServiceRequest request(String esa, String name, Boolean localPriority) {
		ServiceRequest request = new ServiceRequest();
		request.setRequestedServiceID(esa);
		request.setParameter("name", name);
		if (localPriority != null) {
			request.setParameter("pafa_local_priority", localPriority);
		}
		return request;
	}

	@Test
	public void remoteCallCrossesTheSocketAndLocalPriorityStaysLocal() throws Exception {
		ApplicationController ac = demo.getBean("_sar_dubbo_pafa_ac", ApplicationController.class);
		// The thread's RpcContext is cleared before each call, so the remote address reflects only
		// that call.
		RpcContext.removeContext();
		ServiceRequest remote = request("demo.echo", "Ann", false);
		ServiceResponse response = ac.handleRequest(remote);
		assertEquals("Hello Ann", response.getModel().get("message"));
		assertEquals("pappFilter,demoFilter", response.getModel().get("filteredBy"));
		// A remote call records the reference's host and port as the remote address.
		assertEquals("127.1:18501", RpcContext.getContext().getRemoteAddressString());
		assertNull(remote.getParameter("pafa_local_flag"));

		RpcContext.removeContext();
		ServiceRequest local = request("demo.echo", "Bob", null);
		assertEquals("Hello Bob", ac.handleRequest(local).getModel().get("message"));
		// The local route marks the request with pafa_local_flag and makes no Dubbo call, so there
		// is no remote address.
		assertEquals(true, local.getParameter("pafa_local_flag"));
		assertNull("no Dubbo call", RpcContext.getContext().getRemoteAddress());
	}

	@Test
	public void actionClientsCallThroughTheDubboAcAsyncAndOneWay() throws Exception {
		ActionClientFactoryBean clients = new ActionClientFactoryBean();
		// The factory bean is wired by hand with the demo context, outside a Spring container.
		clients.setApplicationContext(demo);
		clients.setPafaAc("_sar_dubbo_pafa_ac");
		ServiceParams params = new ServiceParams();
		params.set("name", "Cy");
		assertEquals("Hello Cy", ((Map<?, ?>) clients.get("demo.echo").invoke(params)).get("message"));

		DubboAsyncFuture future = DubboAsyncHandler.concurrentInvoke(clients.get("demo.echo"), params);
		// concurrentInvoke returns a future, and the 5-second bound keeps a hung call from
		// blocking the test.
		ServiceResponse response = (ServiceResponse) future.get(5, TimeUnit.SECONDS);
		assertEquals("Hello Cy", response.getModel().get("message"));
		// After the async call, params hold pafa_local_priority false, which forces the remote
		// route.
		assertEquals(false, params.get("pafa_local_priority"));
		try {
			// A callable that throws before reaching any provider still reports the failure
			// through the future, as the ExecutionException cause.
			DubboAsyncHandler.concurrentInvoke(() -> { throw new IllegalStateException("no call"); }).get();
			fail("a call failing before the provider");
		} catch (ExecutionException ex) {
			assertEquals("no call", ex.getCause().getMessage());
		}

		// An unknown ESA is also reported through the future, with a cause that names it.
		DubboAsyncFuture failed = DubboAsyncHandler.concurrentInvoke(clients.get("demo.missing"), params);
		try {
			failed.get(5, TimeUnit.SECONDS);
			fail("unknown ESA");
		} catch (ExecutionException ex) {
			assertTrue(String.valueOf(ex.getCause()), String.valueOf(ex.getCause()).contains("demo.missing"));
		}
		// The one-way call is sent without waiting for a reply, and nothing about it is checked.
		DubboAsyncHandler.asyncInvoke(clients.get("demo.echo"), params);
	}

	@Test
	public void remoteCallToAnUnknownESAFailsWithoutWaiting() throws Exception {
		ApplicationController ac = demo.getBean("_sar_dubbo_pafa_ac", ApplicationController.class);
		long start = System.currentTimeMillis();
		try {
			ac.handleRequest(request("demo.missing", "x", false));
			fail("unknown ESA");
		} catch (RpcException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("demo.missing"));
		}
		// Finishing in under 3000 ms, the reference timeout, shows that the provider's error came
		// back without waiting for the timeout.
		assertTrue("failed in time", System.currentTimeMillis() - start < 3000);
	}

	@Test
	public void protocolSettingsComeFromTheTemplateAndSurviveStopStart() {
		// The bean lives in the PApp's Spring context, and the values checked come from the
		// example's configuration and the system properties set above.
		DubboProtocolConfigBean bean = papp.getSpringContext().getBean(DubboProtocolConfigBean.class);
		assertEquals("demo-papp", bean.getAppName());
		assertEquals(Integer.valueOf(18501), bean.getProtocol().getPort());
		assertEquals("127.1", bean.getProtocol().getHost());
		// A registry address of "N/A" means Dubbo uses no registry, which matches the direct
		// reference URL.
		assertEquals("N/A", bean.getRegistry().getAddress());
		bean.stop();
		assertFalse(bean.isRunning());
		try {
			// While stopped, getProtocolConfig throws IllegalStateException. After start it
			// returns the same port again.
			bean.getProtocolConfig();
			fail("stopped");
		} catch (IllegalStateException expected) {
		}
		bean.start();
		assertTrue(bean.isRunning());
		assertEquals(Integer.valueOf(18501), bean.getProtocolConfig().getPort());

		DubboProtocolConfigBean empty = new DubboProtocolConfigBean();
		empty.setAppName("");
		try {
			// An empty appName makes init throw before any protocol is built, so getProtocol stays
			// null.
			empty.init();
			fail("empty appName");
		} catch (IllegalArgumentException ex) {
			assertNull(empty.getProtocol());
		}
	}
}

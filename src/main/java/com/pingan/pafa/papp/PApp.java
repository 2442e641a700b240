/*
 * Holds the process-wide PApp instance, which the static initializer creates as a
 * PAppContainerBean after it fetches the root context. It also registers a JVM shutdown hook. When
 * the JVM stops, the hook first shuts down the root context, then prints the app name and time,
 * then calls shutdown(false) on the instance.
 */
package com.pingan.pafa.papp;

import com.pingan.pafa.papp.root.RootContext;
import com.pingan.pafa.pizza.Pizza;

import java.text.DateFormat;
import java.util.Date;

/**
 * 一个{@link java.lang.ClassLoader}对应一个{@link com.pingan.pafa.papp.PApp}对象，它是
 * {@link com.pingan.pafa.papp}在当前应用上下文加载的实例对象。
 */
public abstract class PApp implements PAppContainer {

	private static PApp papp;
	
	//load the root context before creating the PApp instance
	static {
		// The root context is fetched before the container is built and may be null, which the
		// hook checks.
		final RootContext root = RootContext.get();
		papp = new PAppContainerBean();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				if(root != null){
					// Root shutdown
					root.shutdown();
				}
				System.out.println("PApp<" + Pizza.getAppName() +"> shutdown now"
							+ ",datetime=" + DateFormat.getDateTimeInstance().format(new Date()) + ".");

				// The static field is read when the hook runs, not when the hook is registered.
				if(papp != null){
					papp.shutdown(false);
				}
			}
		}, "PAppShutdownHook"));
	}
	
	public static PApp getInstance(){
		return papp;
	}
	
}

/*
 * Declares overloaded error reports taking a throwable with optional text or service name, plus
 * SAR startup, startup-failure and shutdown reports, each returning a String.
 */
package com.pingan.pafa.fling.monitor;

public interface FlingMonitor {
	public String reportError(String errorInfo, Throwable error, String serviceName);

	public String reportError(Throwable error, String serviceName);

	public String reportError(Throwable error);

	/**
	 * Takes the same arguments as the overload above, but with the service name first.
	 */
	public String reportError(String service,Throwable error);

	public String reportForSARStartup(String message);

	public String reportForSARStartupFailure(String message);

	public String reportForSARShutdown(String message);
}

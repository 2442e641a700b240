/*
 * Runs one application container. Startup reads the app's properties, builds a class loader and a
 * Spring context, takes the filter, resolver, exporter and web-dispatch objects from that context,
 * and then starts each SAR in the sar list. SARs publish ESAs through export, which records each
 * name in esaContainers and hands non-local ones to the exporters. handleRequest routes a service
 * request by its ESA name, either through the filter chain or straight to the owning container. A
 * single ReentrantLock serializes startup, shutdown, export, unexport and config changes, and
 * startup registers this bean as the listener that later feeds handleConfigChange.
 */
package com.pingan.pafa.papp;

import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.garnonia.pafa.app.dto.SessionDTO;
import com.garnonia.pafa.utils.ESAPatternUtils;
import com.garnonia.pafa.utils.MDCData;
import com.garnonia.pafa.utils.MDCUtil;
import com.pingan.pafa.common.utils.Pafa5ConfigUtils;
import com.pingan.pafa.fling.monitor.FlingMonitor;
import com.pingan.pafa.papp.context.PAppSpringContext;
import com.pingan.pafa.papp.esa.ESAConfigBean;
import com.pingan.pafa.papp.esa.exception.ESAExceptionResolver;
import com.pingan.pafa.papp.esa.filter.DefESAFilterChain;
import com.pingan.pafa.papp.esa.filter.ESAFilter;
import com.pingan.pafa.papp.lib.HomeDirectory;
import com.pingan.pafa.papp.lib.HomeDirectoryImpl;
import com.pingan.pafa.papp.lib.PAppClassLoaderFactory;
import com.pingan.pafa.papp.sar.SARContainer;
import com.pingan.pafa.papp.sar.SARContainerBean;
import com.pingan.pafa.papp.sar.SARContext;
import com.pingan.pafa.papp.web.PAppWebDispatcher;
import com.pingan.pafa.papp.web.WebSAResolver;
import com.pingan.pafa.pizza.ConfigChangedListener;
import com.pingan.pafa.pizza.Pizza;
import com.pingan.pafa.pizza.classloader.PizzaClassLoader;
import com.pingan.pafa.pizza.utils.PizzaProperties;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.OrderComparator;

public class PAppContainerBean extends PApp implements
		ConfigChangedListener, PAppContainer {

	/**
	 * Appended to the app name to build the config key: app "demo" reads "papp/demo.properties" at
	 * startup and listens on "demo.properties" in group "papp".
	 */
	private static final String KEY_PREFIX_CONFIG = ".properties";

	/**
	 * The logger comes from PApp.class, so messages from this subclass appear under the
	 * superclass's log category.
	 */
	private Log logger = LogFactory.getLog(PApp.class);

	/**
	 * Guards every lifecycle change and the ESA registry writes; readers such as isExported and
	 * handleRequest do not take it and rely on volatile fields and concurrent maps instead.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Replaced on every accepted config change; a change whose status is "stop" leaves the
	 * previous attrs in place.
	 */
	private volatile PAppAttrs attrs;

	// 排除了本地对应的ESA
	private volatile List<ESAExporter> exporters;

	/**
	 * Stays null when the factory supplies no loader; getClassLoader then falls back to the root
	 * class loader.
	 */
	private volatile ClassLoader classLoader;
	private volatile PAppClassLoaderFactory classLoaderFactory;
	private volatile HomeDirectory homeDirectory;

	private volatile ServletContext servletContext;
	private volatile PAppWebDispatcher webDispatcher;
	private volatile ConfigurableApplicationContext springContext;

	// esa filter chain
	private volatile List<ESAFilter> esaFilters;
	private volatile List<ESAExceptionResolver> exceptionResolvers;
	private volatile List<WebSAResolver> webSAResolvers;

	private volatile boolean isRunning = false;// 标志:papp是否正常run
	/**
	 * Set only when startup throws and cleared by every shutdown and by a successful start; its
	 * only use is choosing the wording of runningCheck's message.
	 */
	private volatile boolean startedFail=false;

	/**
	 * Notified only when a single SAR started through startup(String) reports failure.
	 */
	private volatile FlingMonitor flingMonitor;

	// all esa names with all esa containers
	private volatile Map<String, SARContainer> esaContainers;

	/**
	 * SAR name to its container; a fresh map is made on each start and the field is set to null on
	 * shutdown, so any code running without runningCheck must handle null.
	 */
	private volatile Map<String, SARContainer> sars;

	/** 获取SAR的容器 */
	public SARContainer getSARContainer(String sarName) {
		return getSARContainer(sarName, true);
	}

	/** 获取SAR的容器 */
	public SARContainer getSARContainer(String sarName, boolean requiredExists) {
		// A stopped container throws here, before the lookup.
		this.runningCheck();
		SARContainer sar = this.sars.get(sarName);

		if (sar == null && requiredExists) {
			throw new PAppException("SAR<" + sarName + ">Not exists...");
		}

		return sar;
	}

	public boolean isRunning() {
		return this.isRunning;
	}

	protected PAppContainerBean() {
	}

	/** 启动SarConfigs */
	protected void statupSARs() {
		Set<String> sarNames = getSARNameSet();
		if (sarNames != null) {
			SARContainer sar = null;
			// Each SAR is started before it enters sars, so if startup throws, that SAR is absent
			// and innnerStartup's catch stops only the ones already added.
			for (String sarName : sarNames) {
				sar = new SARContainerBean(sarName, this);
				sar.startup();
				sars.put(sarName, sar);
			}
		}
	}

	public boolean unexport(String esaName) {
		lock.lock();
		try {
			boolean flag = false;
			SARContainer container = null;
			// The registry entry is removed before any exporter is told, so isExported turns false
			// even if an exporter then fails.
			if ((container = esaContainers.remove(esaName)) != null) {
				flag = true;
				if (this.exporters != null && !this.exporters.isEmpty()) {
					for (ESAExporter exporter : this.exporters) {
						// The flag keeps only the last exporter's answer: with two exporters
						// returning true then false, the result is false. With no exporters, a
						// known name yields true.
						flag = exporter.unexport(esaName, container);
					}
				}
			}
			return flag;
		} finally {
			lock.unlock();
		}
	}

	public boolean isExported(String esaName) {
		return this.esaContainers.containsKey(esaName);
	}

	public boolean export(String esaName, SARContainer container,
			Properties configures) {

		lock.lock();
		try {
			ESAPatternUtils.check(esaName);
			// A name already in the registry is refused with PAppException, whether it is local or
			// remote.
			if (this.isExported(esaName)) {
				throw new PAppException("ESA<" + esaName + "> export repeat.");
			}

			if (this.exporters != null && !this.exporters.isEmpty()) {
				ESAConfigBean config = new ESAConfigBean(esaName, configures);
				// Local ESAs skip the exporters but are still recorded below, so
				// handleRequestByLocal can reach them. If an exporter throws, the name is never
				// recorded.
				if (!config.isLocal()) {// 添加非本地的ESA
					for (final ESAExporter exporter : exporters) {
						exporter.export(esaName, container, config.getProperties());
					}
				}
			}
			this.esaContainers.put(esaName, container);

			if (logger.isInfoEnabled())
				logger.info("ExportESA<" + esaName + "> by SAR<"
						+ container.getSARName() + ">...");

			return true;
		} finally {
			lock.unlock();
		}
	}

	public Set<String> getSARNameSet() {
		return getSARNameSet(this.attrs);
	}

	private Set<String> getSARNameSet(PAppAttrs attrs) {
		String sarList = attrs.getSarList();

		// A missing sar list yields null: statupSARs then starts nothing, and refreshSARs treats
		// it as empty, which stops every current SAR.
		if (sarList != null) {
			return Pafa5ConfigUtils.split(sarList);
		}
		return null;
	}

	public ClassLoader getClassLoader() {
		if (classLoader == null) {
			return Pafa5ConfigUtils.getRootClassLoader();
		}
		return classLoader;
	}

	public ConfigurableApplicationContext getSpringContext() {
		return springContext;
	}

	protected ServiceResponse processHandlerException(ServiceRequest request,
			Throwable ex) {
		if (exceptionResolvers == null)
			return null;

		ServiceResponse resp = null;
		// Resolvers are asked in list order and the first non-null response wins; null overall
		// makes handleRequestByLocal rethrow the original error.
		for (ESAExceptionResolver exceptionResolver : exceptionResolvers) {
			resp = exceptionResolver.resolveException(request, ex);
			if (resp != null)
				break;
		}

		return resp;
	}

	protected void forMDC(ServiceRequest request) {
		SessionDTO session = request.getSessionDTO();
		// A caller transaction id is carried into the MDC with the user id; otherwise a new
		// request id is stored under "T", and only when the current MDC data already holds a
		// request id.
		if (session != null && session.getTxnId() != null) {
			// 有前一个requestid
			MDCUtil.set(session.getTxnId(), session.getUserId());
		} else {
			// 没有前一个requestid
			MDCData data = MDCUtil.peek();
			if (data.getRequestId() != null) {
				data.set("T",
						MDCUtil.generateRequestId());
			}
		}
	}

	public ServiceResponse handleRequestByLocal(final ServiceRequest request,
			boolean includeFilters) {
		// Called outside the try, so a not-running error never reaches the exception resolvers.
		this.runningCheck();
		String esaName = request.getRequestedServiceID();
		try {
			// 如果定义了filters,必须走过滤器链
			if (includeFilters && (esaFilters != null) && esaFilters.size() > 0) {
				DefESAFilterChain chain = null;
				try {
					// In this branch a missing ESA is passed to the chain as null; the not-found
					// check exists only in the branch without filters.
					SARContainer container = esaContainers.get(esaName);
					chain = new DefESAFilterChain(esaFilters, container);
					return chain.doFilter(request);
				} finally {
					if (chain != null) {
						// The chain is cleared whether doFilter returns or throws.
						chain.clear();
					}
				}
			} else {// 没有过滤器
				SARContainer container = esaContainers.get(esaName);
				if (container == null) {
					throw new PAppException("ESA:" + esaName + " Not found .");
				}
				return container.handleRequest(request);
			}
		} catch (Throwable e) {
			// Everything thrown inside the try, including the not-found PAppException, is offered
			// to the resolvers first; unresolved RuntimeExceptions are rethrown unchanged and
			// checked ones are wrapped in PAppException.
			ServiceResponse response = this.processHandlerException(request, e);
			if (response != null) {
				return response;
			} else {
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				} else {
					throw new PAppException(e.getMessage(), e);
				}
			}
		}
	}

	public ServiceResponse handleRequest(ServiceRequest request)
			throws PAppException {
		try {
			forMDC(request);

			if (classLoader != null) {
				final Thread curThread = Thread.currentThread();
				final ClassLoader curCL = curThread.getContextClassLoader();
				// The app loader is installed only when the thread has a loader that is not
				// already a PizzaClassLoader.
				if (classLoader != null && curCL != null
						&& !(curCL instanceof PizzaClassLoader)) {
					curThread.setContextClassLoader(classLoader);
				}
			}
			return handleRequestByLocal(request, true);
		} finally {
			// Clears the MDC set by forMDC even when handling throws.
			MDCUtil.clear();
		}
	}

	public void handleConfigChange(String configValue) {
		/*
		 * 重新设置properties,并刷新SAR
		 */
		final String appName = this.attrs.getAppName();
		// The app name is read before locking; the new attrs below are built under that same name.
		lock.lock();
		try {
			MDCUtil.set();
			// A null config is treated as empty text before it is parsed into properties.
			if (configValue == null) {
				configValue = "";
			}

			final Properties properties = Pafa5ConfigUtils.toProperties(configValue);
			PAppAttrs newAttrs = new PAppAttrs(appName, properties);

			// 使PAPP为不可用
			if ("stop".equals(newAttrs.getStatus())) {
				logger.warn("PApp<" + appName + "> disabled, cause status="
						+ newAttrs.getStatus());

				// A "stop" status shuts a running app down, unexporting its ESAs, and returns
				// without storing the new attrs.
				if (isRunning) {
					logger.info("PApp<" + appName + "> shutdown...");
					this.innerShutdown(true);
				}

				this.isRunning = false;
				return;
			}

			this.attrs = newAttrs;

			if (isRunning) {
				// When the app is running, only the lib list and the SAR set are re-applied; the
				// Spring context and filters from startup are kept.
				this.classLoaderFactory.onListChanged(newAttrs.getLibList());
				if (this.classLoader != null) {
					Thread.currentThread()
							.setContextClassLoader(this.classLoader);
				}
				Set<String> sarNameList = getSARNameSet(newAttrs);
				// Each SAR added or removed here is a single put or remove on the concurrent map,
				// so readers of sars may see a partly refreshed set while this runs.
				synchronized (sars) {
					this.refreshSARs(sarNameList, sars);
				}
			} else {
				// A stopped or never-started app is fully started with the new attrs, so a config
				// change can recover from a failed startup.
				this.innnerStartup(appName);
			}
		} catch (Throwable ex) {
			// Errors are logged with the raw config text and are not thrown to the caller.
			logger.error("Refresh PApp config <papp/" + appName
					+ KEY_PREFIX_CONFIG + ">error:\n" + configValue, ex);
		} finally {
			MDCUtil.clear();
			lock.unlock();
		}
	}

	/** 判断是否已经启动SAR */
	public boolean exists(String SARName) {
		return sars != null && sars.containsKey(SARName);
	}

	/** 检测SAR是启动或是停止 */
	protected void refreshSARs(Set<String> sarNewSet,
			final Map<String, SARContainer> sarCurMap) {
		Set<String> sarCurSet = null;
		// A null set becomes empty, so every running SAR is stopped.
		if (sarNewSet == null) {
			sarNewSet = new HashSet<String>(0);
		}
		/*
		 * 1). 启动新的SAR 2). 停止,删除原有SAR
		 */
		if (logger.isInfoEnabled()) {
			logger.info("sarNewSet=" + sarNewSet);
		}
		if (logger.isInfoEnabled()) {
			logger.info("sarCurSet=" + sarCurMap.keySet());
		}

		// Example: current {a,b} and new {b,c} start c and then remove a, shutting it down with
		// its ESAs unexported; b is untouched.
		for (String sarName : sarNewSet) {
			// 开启新的SAR
			if (!sarCurMap.containsKey(sarName)) {
				SARContainerBean SAR = new SARContainerBean(sarName, this);
				// Unlike statupSARs, the SAR enters the map before startup, so it stays listed
				// even if startup throws.
				sarCurMap.put(sarName, SAR);
				SAR.startup();
			}
		}

		sarCurSet = sarCurMap.keySet();
		for (String sarName : sarCurSet) {// 删除原有的sar，且停止服务
			if (!sarNewSet.contains(sarName)) {
				// Removing while walking the key set relies on the map's key-set view; the null
				// check covers a SAR removed elsewhere in the meantime.
				SARContainer sar = sarCurMap.remove(sarName);
				if (sar != null)
					sar.shutdown(true);
			}
		}
	}

	protected void runningCheck() {
		if (isRunning)
			return;

		// The message says "startup failed" after a thrown startup, otherwise "not startup".
		throw new PAppException("PApp<" + Pizza.getAppName() + "> "+(startedFail?" startup failed":"not startup ")+"...");
	}

	public boolean startup() {
		final String appName = Pizza.getAppName();
		lock.lock();
		try {
			// A second call while running returns false without rereading the config.
			if (isRunning) {
				return false;
			}

			this.startedFail=false;

			Properties properties = new PizzaProperties("papp/" + appName
					+ KEY_PREFIX_CONFIG);

			if (logger.isInfoEnabled()) {
				logger.info("PAPP:" + appName + " configure properties="
						+ properties);
			}

			this.attrs = new PAppAttrs(appName, properties);
			return this.innnerStartup(appName);
		} catch (Throwable ex) {
			// Any failure, including a "stop" status that is not an error, ends up here only if it
			// throws; the flag is set before the exception is wrapped and rethrown.
			this.startedFail=true;
			if (logger != null)
				logger.error("PApp<" + appName + "> startup error:"
						+ ex.getMessage(), ex);

			throw new PAppException("Papp<" + appName + "> startup error:"
					+ ex.getMessage(), ex);
		} finally {
			// 开始关注属性的变化
			Pizza.setListener("papp", appName
					+ KEY_PREFIX_CONFIG, this);

			lock.unlock();
		}
	}

	protected boolean innnerStartup(String appName) {
		if (isRunning) {
			return false;
		}

		// A "stop" status ends startup with false and builds nothing.
		if ("stop".equals(this.attrs.getStatus())) {
			logger.warn("PApp<" + appName + "> disabled, cause status="
					+ this.attrs.getStatus());

			if (isRunning) {
				this.innerShutdown(true);
			}

			this.isRunning = false;
			return false;
		}

		/** 启动 */
		long t1 = System.nanoTime();
		if (logger.isInfoEnabled())
			logger.info("PApp<"
					+ this.attrs.getAppName()
					+ "> startup,datetime="
					+ DateFormat.getDateTimeInstance().format(new Date())
					+ ".");

		// A new ESA registry is created before anything else, so ESAs from an earlier run are not
		// carried over.
		esaContainers = new ConcurrentHashMap<String, SARContainer>();/* 索引:ESAName:ESAContainer */

		this.homeDirectory = new HomeDirectoryImpl(this.attrs);

		this.classLoaderFactory = new PAppClassLoaderFactory(
				this.attrs, this.homeDirectory);

		this.classLoader = classLoaderFactory.getClassLoader();
		if (classLoader != null) {
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		if (logger.isInfoEnabled())
			logger.info("PappClassLoader=" + classLoader);

		PAppSpringContext pctx = new PAppSpringContext();
		springContext = pctx.newContext(this.attrs);
		webDispatcher = pctx.getWebDispatcher();

		esaFilters = pctx.getEsaFilters();
		exceptionResolvers = pctx.getExceptionResolvers();
		webSAResolvers = pctx.getWebSAResolvers();

		exporters = pctx.getExporters();
		flingMonitor = pctx.getFlingMonitor();

		// The context is replaced only when the Spring side supplies one, so a context registered
		// earlier through setServletContext survives.
		ServletContext servletContext = pctx.getServletContext();
		if (servletContext != null) {
			this.servletContext = servletContext;
		}

		// isRunning turns true before any SAR starts, so runningCheck-guarded calls made during
		// SAR startup pass.
		this.isRunning = true;
		this.startedFail = false;
		sars = new ConcurrentHashMap<String, SARContainer>();

		try {
			// If a SAR fails to start, innerShutdown also closes the Spring context and clears the
			// loader, and the exception reaches startup, which sets startedFail.
			statupSARs();
		} catch (RuntimeException ex) {
			// The SARs already started stop again, so a retried startup begins anew.
			this.innerShutdown(true);
			throw ex;
		}

		// Nanoseconds become milliseconds with a fraction: 2,345,678,000 ns / 1000 gives 2,345,678
		// by long division, and / 1000.0 gives 2345.678 ms.
		if (logger.isInfoEnabled())
			logger.info("PApp<"
					+ this.attrs.getAppName()
					+ "> startup completed, times="
					+ ((System.nanoTime() - t1) / 1000 / 1000.0)
					+ "ms.");

		return isRunning;
	}

	// 将web请求交给排序后的SAR列表(或WebSAResolvers解析出的SAR列表)处理
	public boolean handleWebRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		this.runningCheck();

		// A static resource returns false, meaning the request was not handled here.
		if (checkResources(request)) { // 资源忽略
			return false;
		}

		if (this.webDispatcher != null) {
			try {
				if (classLoader != null) {
					final Thread curThread = Thread.currentThread();
					final ClassLoader curCL = curThread.getContextClassLoader();
					if (classLoader != null && curCL != null
							&& !(curCL instanceof PizzaClassLoader)) {
						curThread.setContextClassLoader(classLoader);
					}
				}

				// 按order从小到大的顺序排序SAR
				List<SARContext> sarList = new ArrayList<SARContext>(
						sars.size());
				sarList.addAll(sars.values());
				if (sarList.size() > 0) {
					// OrderComparator sorts ascending by each SAR's order, so lower values are
					// dispatched first.
					OrderComparator.sort(sarList);
				}

				// 如果定义了WebSAResolvers,将优先通过WebSAResolvers获取SAR;
				// 如果定义了WebSAResolvers,未解析出SAR,则使用所有SAR的列表;
				// 如果没有定义WebSAResolvers,将使用所有SAR的列表;
				List<SARContext> resolvedSARs = resolveSARs(sarList, request,
						response);
				// A null result, whether from no resolvers or no match, falls back to the full
				// sorted list.
				if (resolvedSARs != null) {
					webDispatcher.dispatch(resolvedSARs, request, response);
				} else {
					webDispatcher.dispatch(sarList, request, response);
				}
			} catch (Throwable e) {
				throw e;
			}
		} else {
			throw new ServletException("Not found dispatcher for web request");
		}

		return true;
	}

	/**
	 * 如果定义了WebSAResolvers,将优先通过WebSAResolvers获取SAR.如果定义了WebSAResolvers,
	 * 未解析出SAR,则返回null;如果没有定义WebSAResolvers,则也返回null;
	 */
	protected List<SARContext> resolveSARs(List<SARContext> sars,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		if (webSAResolvers == null || webSAResolvers.size() <= 0) {
			return null; // 采用所有SAR的列表
		}

		for (WebSAResolver resolver : webSAResolvers) {
			List<SARContext> resolvedSars = resolver
					.resolve(sars, request, response);
			// An empty list counts as unresolved, and the next resolver in the list is asked.
			if (resolvedSars != null && !resolvedSars.isEmpty())
				return resolvedSars;
		}

		return null; // 采用所有SAR的列表
	}

	// URI资源判断
	protected boolean checkResources(HttpServletRequest request) {
		boolean isResource = false;
		String[] resourcesSuffix = this.attrs.getResourcesSuffix();
		if (null != resourcesSuffix && resourcesSuffix.length > 0) {
			// The request URI, which excludes the query string, is lowercased but the suffixes are
			// not: "/App/Main.JS" becomes "/app/main.js" and matches ".js", whereas a suffix
			// stored as ".JS" never matches.
			String uri = request.getRequestURI().toLowerCase();
			for (int i = 0; i < resourcesSuffix.length; i++) {
				if (uri.endsWith(resourcesSuffix[i])) {
					isResource = true;
					break;
				}
			}
		}
		return isResource;
	}

	@Override
	public boolean shutdown() {
		return shutdown(true);
	}

	public boolean shutdown(boolean unexportESAs) {
		lock.lock();
		try {
			if (!isRunning)
				return false;

			return this.innerShutdown(unexportESAs);
		} finally {
			// Runs even when the app was not running, so both flags always end false.
			this.isRunning = false;
			startedFail=false;
			lock.unlock();
		}
	}

	protected boolean innerShutdown(boolean unexportESAs) {
		if (classLoader != null) {
			// SAR shutdown runs with the app loader as the thread's context loader; the context
			// loader is reset to null at the end.
			Thread.currentThread().setContextClassLoader(classLoader);
		}

		logger.info("PApp<" + this.attrs.getAppName() + "> shutdown now.");
		this.isRunning = false;
		if (sars != null) {
			// Keys are copied first, and each SAR's shutdown error is printed and swallowed so the
			// remaining SARs still shut down.
			Object[] sarNames = sars.keySet().toArray();
			for (Object key : sarNames) {
				try {
					SARContainer sar = sars.get(key);
					sar.shutdown(unexportESAs);
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
			sars.clear();
			sars = null;
		}

		if (springContext != null) {
			try {
				springContext.close();
				// The field is cleared only after a successful close.
				springContext = null;
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		if (classLoader != null) {
			Thread.currentThread().setContextClassLoader(null);
			classLoader = null;
		}
		this.startedFail=false;
		logger.info("PApp<" + this.attrs.getAppName() + "> shutdown completed.");
		return true;
	}

	@Override
	public boolean shutdown(String sarName) {
		lock.lock();
		try {
			if (isRunning) {
				// The SAR is removed before it stops and its ESAs are always unexported; an
				// unknown name or a stopped app only logs and returns false.
				SARContainer sarCtx = sars.remove(sarName);
				if (sarCtx != null) {
					sarCtx.shutdown(true);
					return true;
				} else {
					logger.error("Shutdown sar failured,"
							+ "Cause not found running sar<" + sarName
							+ "> . ");
				}
			} else {
				logger.error("Shutdown sar failured,Cause PApp is shutdowned.");

			}
			return false;
		} finally {
			lock.unlock();
		}
	}

	public boolean isRunning(String sarName) {
		// The field is copied once because innerShutdown may set it to null between a null check
		// and the get.
		Map<String, SARContainer> currentSars = sars;
		SARContainer sarCtx = currentSars == null ? null : currentSars.get(sarName);
		return (isRunning && sarCtx != null && sarCtx.isRunning());
	}

	@Override
	public boolean startup(String sarName) {
		lock.lock();
		try {
			if (isRunning) {
				SARContainer sarCtx = sars.get(sarName);

				if (sarCtx != null) {
					logger.error("Startup sar failured,"
							+ "Cause  sar<" + sarName
							+ "> be running . ");
				}else{
					SARContainerBean SAR = new SARContainerBean(sarName, this);
					// The SAR is listed before it starts, so it stays in sars even when startup
					// returns false, and the monitor is told of the failure.
					sars.put(sarName, SAR);
					boolean successFlag = SAR.startup();
					if(!successFlag && flingMonitor !=null){
						flingMonitor.reportForSARStartupFailure(sarName);
					}
					return successFlag;
				}
			} else {
				logger.error("Startup sar failured,Cause PApp is shutdowned.");
			}
			return false;
		} finally {
			lock.unlock();
		}
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	/** 提供注册能力 */
	public void setServletContext(ServletContext servletContext) {

		lock.lock();
		try {
			// Only the first non-null context is accepted; it is then pushed to every SAR that is
			// currently listed.
			if (this.servletContext != null) {
				return;
			}
			this.servletContext = servletContext;
			if (sars != null && sars.size() > 0) {
				Object[] sarNames = sars.keySet().toArray();
				for (Object key : sarNames) {
					SARContainer sar = sars.get(key);
					if (sar != null) {
						sar.setServletContext(servletContext);
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public HomeDirectory getHomeDirectory() {
		// Null until the first successful start reaches the home directory step.
		return this.homeDirectory;
	}

}

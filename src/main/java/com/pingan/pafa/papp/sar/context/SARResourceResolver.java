/*
 * Translates resource locations for a SAR. The constructor turns the package list into path
 * prefixes once. resolveResourceLocation maps a single location onto the first prefix, and
 * resolveResources expands a pattern under every prefix through the given ResourcePatternResolver.
 * Both use getSubPath, which strips the prefix, surrounding spaces and leading slashes.
 */
package com.pingan.pafa.papp.sar.context;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.StringUtils;

/**
 * Maps "sar:" locations onto the SAR's base packages, e.g. with base package "com.x.demo",
 * "sar:*.spring.xml" becomes "classpath*:com/x/demo/*.spring.xml". Other locations pass through
 * unchanged. With no base package, "sar:" stands for the class path root.
 */
public class SARResourceResolver {

	public static final String PREFIX_SAR = "sar:";

	private static final String PREFIX_CLASSPATH = "classpath:";

	private static final String PREFIX_CLASSPATH_ALL = "classpath*:";

	/** base packages as resource paths, e.g. "com/x/demo/" */
	private final String[] basePaths;

	public SARResourceResolver(String basePackage) {
		// A comma list of packages; blanks are dropped, and null gives none.
		String[] packages = basePackage == null ? new String[0]
				: StringUtils.tokenizeToStringArray(basePackage, ",");
		// E.g. "com.a.x, com.b.y" gives {"com/a/x/", "com/b/y/"}.
		basePaths = new String[packages.length];
		for (int i = 0; i < packages.length; i++) {
			basePaths[i] = packages[i].replace('.', '/') + "/";
		}
	}

	/**
	 * A single "sar:" location is resolved against the first base package.
	 */
	public String resolveResourceLocation(String location) {
		if (location == null || !location.startsWith(PREFIX_SAR)) {
			return location;
		}
		String path = getSubPath(location);
		// E.g. with packages "com.a.x,com.b.y", "sar:/conf/app.xml" gives
		// "classpath:com/a/x/conf/app.xml"; the second package is not used here.
		return PREFIX_CLASSPATH + (basePaths.length == 0 ? "" : basePaths[0]) + path;
	}

	/**
	 * A "sar:" pattern is looked up under every base package, results in package order without
	 * duplicates.
	 */
	public Resource[] resolveResources(String pattern, ResourcePatternResolver resolver)
			throws IOException {
		if (pattern == null || !pattern.startsWith(PREFIX_SAR)) {
			// Other patterns, null included, go to the resolver unchanged, so its own handling of
			// them applies.
			return resolver.getResources(pattern);
		}
		String path = getSubPath(pattern);
		if (basePaths.length == 0) {
			return resolver.getResources(PREFIX_CLASSPATH_ALL + path);
		}
		// LinkedHashSet keeps first-seen order and drops a resource found again under an
		// overlapping package, going by Resource equality.
		Set<Resource> resources = new LinkedHashSet<Resource>();
		for (String basePath : basePaths) {
			Resource[] found = resolver.getResources(PREFIX_CLASSPATH_ALL + basePath + path);
			for (Resource resource : found) {
				resources.add(resource);
			}
		}
		return resources.toArray(new Resource[resources.size()]);
	}

	private String getSubPath(String location) {
		String path = location.substring(PREFIX_SAR.length()).trim();
		// E.g. "sar: //a.xml" is trimmed to "//a.xml" and then stripped to "a.xml".
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

}

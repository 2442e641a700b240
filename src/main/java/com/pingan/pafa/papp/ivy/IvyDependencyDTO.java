/*
 * Plain data holder for an ivy module. Organisation, module and revision are fixed through the
 * constructor and have no setters, while content path, artifacts and dependencies are set
 * afterwards. Dependencies nest further IvyDependencyDTO objects, forming a tree.
 */
package com.pingan.pafa.papp.ivy;

import java.util.List;

/**
 * One ivy module (organisation/module/revision) with its artifacts and dependencies as read from
 * its ivy.xml.
 */
public class IvyDependencyDTO {

	/** 默认的构件库目录; 历史库为 /his-libs */
	public static final String DEF_CONTENT_PATH = "/libs";

	private String organization;

	private String module;

	private String revision;

	/**
	 * Starts as DEF_CONTENT_PATH unless setContentPath changes it.
	 */
	private String contentPath = DEF_CONTENT_PATH;

	/** artifact file names, e.g. core.jar */
	private List<String> artifacts;

	/**
	 * Null until set; the setter and getter pass the same list through, so callers share it.
	 */
	private List<IvyDependencyDTO> dependencies;

	/**
	 * Leaves organisation, module and revision null, so toString then prints "null/null/null".
	 */
	public IvyDependencyDTO() {
	}

	public IvyDependencyDTO(String organization, String module, String revision) {
		this.organization = organization;
		this.module = module;
		this.revision = revision;
	}

	public String getOrganization() {
		return organization;
	}

	public String getModule() {
		return module;
	}

	public String getRevision() {
		return revision;
	}

	public String getContentPath() {
		return contentPath;
	}

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}

	public List<String> getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(List<String> artifacts) {
		this.artifacts = artifacts;
	}

	public List<IvyDependencyDTO> getDependencies() {
		return dependencies;
	}

	public void setDependencies(List<IvyDependencyDTO> dependencies) {
		this.dependencies = dependencies;
	}

	@Override
	public String toString() {
		// E.g. organisation "org", module "core" and revision "1.0" give "org/core/1.0".
		return organization + "/" + module + "/" + revision;
	}

}

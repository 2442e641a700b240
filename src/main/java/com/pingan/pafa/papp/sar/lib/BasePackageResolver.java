/*
 * Guesses base package names from a directory tree of classes. It walks the tree recursively,
 * picks folders that are deep enough and unambiguous enough to be package roots, and turns each
 * chosen folder's path below the root into a dotted name. Several names are joined with commas.
 */
package com.pingan.pafa.papp.sar.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BasePackageResolver {

	/**
	 * Chosen package-root folders in walk order; replaced with a new list at the start of every
	 * resolve call.
	 */
	private List<File> basepackageDirectorys;

	/**
	 * Depth (root is 0) below which a folder is never chosen and is always descended into.
	 */
	private int limitLeves = 4;

	public String resolve(final File rootDirectory) {
		basepackageDirectorys = new ArrayList<File>();
		this.checkDirectory(rootDirectory, 0, 1);
		if (basepackageDirectorys.size() > 0) {
			StringBuilder basePackage = new StringBuilder(32);
			String root = rootDirectory.getAbsolutePath();
			int rootLen = root.length();
			for (int i = 0; i < basepackageDirectorys.size(); i++) {
				File dir = basepackageDirectorys.get(i);

				if (i != 0) {
					basePackage.append(',');
				}
				// Example: root /x/classes and folder /x/classes/com/foo/bar/app give
				// "/com/foo/bar/app", which becomes "com.foo.bar.app"; the leading separator is
				// dropped rather than turned into a dot.
				char[] name = dir.getAbsolutePath().substring(rootLen).toCharArray();
				for (int m = 0; m < name.length; m++) {
					if (name[m] == '/' || name[m] == '\\') {
						if (m != 0) {
							basePackage.append('.');
						}
					} else {
						basePackage.append(name[m]);
					}
				}
			}
			return basePackage.toString();
		}
		return null;
	}

	/**
	 * sameLevelDirectoryCount is the parent's number of subfolders, including this one, so 1 means
	 * this folder has no sibling folders.
	 */
	protected int checkDirectory(File directory, int curLevel, int sameLevelDirectoryCount) {

		if (!directory.isDirectory()) {
			return 0;
		}
		File[] files = directory.listFiles();
		if (files == null || files.length == 0) {
			return 0;
		}
		boolean hasFile = false;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()) {
				hasFile = true;
				break;
			}
		}

		int directoryCount = 0;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				directoryCount++;
			}
		}
		// A folder is chosen only when its depth is at least limitLeves, it has no sibling
		// folders, and it holds a file or two or more subfolders. Example: com/foo/bar/app with
		// files in app is chosen at depth 4 and gives "com.foo.bar.app". A deep folder that has
		// files and also has siblings is neither chosen nor descended into.
		if ((directoryCount <= 1 && !hasFile) || curLevel < limitLeves
				|| sameLevelDirectoryCount != 1) {
			if (curLevel < limitLeves || !hasFile) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isDirectory()) {
						this.checkDirectory(file, curLevel + 1, directoryCount);
					}
				}
			}
		} else {
			basepackageDirectorys.add(directory);
		}
		return directoryCount;
	}
}

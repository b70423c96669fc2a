/*
 * Returns dirPath+bareName+suffix if free, otherwise the first free name with (1), (2)… before the
 * suffix: "a.txt" taken gives "a(1).txt".
 */
package org.alrenor.ui.file;

import org.alrenor.utils.FileUtils;

public class BXFileNameGenerator {

	public static String generate(String dirPath, String bareName, String suffix) {
		suffix = suffix == null ? "" : suffix;

		StringBuilder strbld = new StringBuilder();
		// No separator is added, so dirPath must end with one.
		strbld.append(dirPath).append(bareName).append(suffix);
		if (FileUtils.fileExists(strbld.toString())) {
			for (int i = 1; i < Integer.MAX_VALUE; i++) {
				strbld = new StringBuilder();
				strbld.append(dirPath).append(bareName).append("(").append(i)
						.append(")").append(suffix);
				if (!FileUtils.fileExists(strbld.toString())) {
					return strbld.toString();
				}
			}
			strbld = new StringBuilder();
			strbld.append(dirPath).append(bareName).append(suffix);
		}
		return strbld.toString();
	}

}

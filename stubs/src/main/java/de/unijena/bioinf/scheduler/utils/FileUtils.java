/*
 * Stand-in for the job-scheduler library's FileUtils, which no registry serves.
 */
package de.unijena.bioinf.scheduler.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	public static File createTempDir(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	/** A '/'-separated relative path under base. */
	public static File fromUnixrelative(String path, File base) {
		return new File(base, path.replace('/', File.separatorChar));
	}

	/** Copies a file, creating the target's folders. */
	public static void copyFile(File from, File to) throws IOException {
		File parent = to.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

}

/*
 * Stand-in for the job-scheduler library's LocalCommands, which no registry serves: Commands on
 * the local file system.
 */
package de.unijena.bioinf.scheduler.commands;

import de.unijena.bioinf.scheduler.ConnectionException;
import de.unijena.bioinf.scheduler.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LocalCommands implements Commands {

	@Override
	public void mkDir(String path) throws ConnectionException {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new ConnectionException("cannot create " + path);
		}
	}

	@Override
	public String mkTempDir(String base) throws ConnectionException {
		try {
			return Files.createTempDirectory(new File(base).toPath(), "job").toString();
		} catch (IOException e) {
			throw new ConnectionException("cannot create a folder in " + base, e);
		}
	}

	@Override
	public boolean isAbsolutePath(String path) {
		return new File(path).isAbsolute();
	}

	@Override
	public String getAbsolutePath(String dir, String path) {
		return new File(dir, path).getAbsolutePath();
	}

	@Override
	public void copyTo(File local, String path) throws ConnectionException {
		copy(local, new File(path));
	}

	@Override
	public void copyFrom(String path, File local) throws ConnectionException {
		copy(new File(path), local);
	}

	private void copy(File from, File to) throws ConnectionException {
		if (!from.exists()) {
			return;
		}
		try {
			FileUtils.copyFile(from, to);
		} catch (IOException e) {
			throw new ConnectionException("cannot copy " + from + " to " + to, e);
		}
	}

	@Override
	public void delete(String path) throws ConnectionException {
		delete(new File(path));
	}

	private void delete(File file) throws ConnectionException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (file.exists() && !file.delete()) {
			throw new ConnectionException("cannot delete " + file);
		}
	}

}

/*
 * Stand-in for the job-scheduler library's Commands, which no registry serves: the file
 * operations a scheduler runs where its jobs run.
 */
package de.unijena.bioinf.scheduler.commands;

import de.unijena.bioinf.scheduler.ConnectionException;

import java.io.File;

public interface Commands {

	/** Creates the folder with its parents; an existing folder is fine. */
	void mkDir(String path) throws ConnectionException;

	/** Creates a new, uniquely named folder inside base and returns its path. */
	String mkTempDir(String base) throws ConnectionException;

	boolean isAbsolutePath(String path);

	String getAbsolutePath(String dir, String path);

	void copyTo(File local, String path) throws ConnectionException;

	/** A source that does not exist copies nothing. */
	void copyFrom(String path, File local) throws ConnectionException;

	/** Deletes recursively. */
	void delete(String path) throws ConnectionException;

}

/*
 * Stand-in for the job-scheduler library's Job, which no registry serves: only the members
 * this project calls.
 */
package de.unijena.bioinf.scheduler;

import java.io.File;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Map;

public abstract class Job implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum State {
		Queued, Waiting, Done, Error, Deleted
	}

	private int id;
	private String name;
	private String queue;
	private String owner;
	private String time;
	private int tasks;
	private int slots;
	private String workingDirectory;
	private String baseDir;
	private String errorFile;
	private String logFile;
	private EnumSet<State> state;
	private Map<File, String> files;
	private Map<String, String> results;

	public abstract void prepare(Scheduler scheduler);

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQueue() {
		return queue;
	}

	public String getOwner() {
		return owner;
	}

	public String getTime() {
		return time;
	}

	public int getTasks() {
		return tasks;
	}

	public int getSlots() {
		return slots;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public String getErrorFile() {
		return errorFile;
	}

	public void setErrorFile(String errorFile) {
		this.errorFile = errorFile;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public EnumSet<State> getState() {
		return state;
	}

	public void setState(EnumSet<State> state) {
		this.state = state;
	}

	/** Local file to target path. */
	public Map<File, String> getFiles() {
		return files;
	}

	/** Path in the working folder to local path. */
	public Map<String, String> getResults() {
		return results;
	}

}

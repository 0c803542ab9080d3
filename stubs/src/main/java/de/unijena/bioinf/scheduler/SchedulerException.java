/*
 * Stand-in for the job-scheduler library's SchedulerException, which no registry serves.
 */
package de.unijena.bioinf.scheduler;

public class SchedulerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchedulerException(String message) {
		super(message);
	}

	public SchedulerException(String message, Throwable cause) {
		super(message, cause);
	}

}

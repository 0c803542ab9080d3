/*
 * Stand-in for the job-scheduler library's ConnectionException, which no registry serves.
 */
package de.unijena.bioinf.scheduler;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

}

/*
 * Stand-in for the job-scheduler library's Scheduler, which no registry serves: the methods
 * this project implements.
 */
package de.unijena.bioinf.scheduler;

import de.unijena.bioinf.scheduler.commands.Commands;

import java.io.File;
import java.util.List;

public interface Scheduler<T extends Job> {

	List<JobState> list() throws ConnectionException, SchedulerException;

	boolean submit(T job) throws ConnectionException, SchedulerException;

	boolean delete(T job) throws ConnectionException, SchedulerException;

	void fetchResults(T job, File targetDirectory) throws ConnectionException, SchedulerException;

	void fetchLogFile(T job, File file) throws ConnectionException, SchedulerException;

	void fetchErrorFile(T job, File file) throws ConnectionException, SchedulerException;

	void cleanUp(T job) throws ConnectionException, SchedulerException;

	Commands getCommands();

	void dispose();

	boolean validate() throws ConnectionException, SchedulerException;

}

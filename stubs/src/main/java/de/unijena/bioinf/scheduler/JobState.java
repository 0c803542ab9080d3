/*
 * Stand-in for the job-scheduler library's JobState, which no registry serves: a job's state
 * as a scheduler lists it.
 */
package de.unijena.bioinf.scheduler;

import java.util.EnumSet;

public class JobState {

	private int id;
	private String name;
	private EnumSet<Job.State> state;

	public JobState(int id, String name, String queue, String owner, String time, int tasks, int slots, EnumSet<Job.State> state) {
		this.id = id;
		this.name = name;
		this.state = state;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public EnumSet<Job.State> getState() {
		return state;
	}

}

/*
 * Runs BLAST jobs on the NCBI web service behind the generic Scheduler interface. submit sets up
 * the local working directory, sends the job through NcbiSubmitBlastJob and renames it to the
 * returned NCBI request id; list polls each job with NcbiBlastJobStatus and records error text per
 * id; fetchResults downloads the result through NcbiFetchBlastResult into blast.xml beside the log
 * and error files. The jobs list is the shared state and is guarded by synchronizing on it, while
 * files are handled through LocalCommands. Listeners are notified after each poll and each
 * submission.
 */
package epos.ncbi.blast;

import de.unijena.bioinf.scheduler.ConnectionException;
import de.unijena.bioinf.scheduler.Job;
import de.unijena.bioinf.scheduler.JobState;
import de.unijena.bioinf.scheduler.Scheduler;
import de.unijena.bioinf.scheduler.SchedulerException;
import de.unijena.bioinf.scheduler.commands.Commands;
import de.unijena.bioinf.scheduler.commands.LocalCommands;
import de.unijena.bioinf.scheduler.utils.FileUtils;

import epos.ncbi.NcbiService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NcbiBlastScheduler implements Scheduler<NcbiBlastJob> {
    /**
     * Next local job id, starting at 1 and only advanced inside the jobs lock in submit.
     */
    protected int ids = 1;

    private final List<NcbiBlastJob> jobs;
    private Commands commands;
    private NcbiService ncbiService;
    
    /**
     * Maps an NCBI request id to the last error text reported for it; written in list outside any
     * lock.
     */
    private final Map<String, String> errorStates;

    private final List<NcbiBlastQueueListener> listeners = new ArrayList<NcbiBlastQueueListener>();
    
    public NcbiBlastScheduler(NcbiService service) {
        ncbiService = service;
        jobs = new ArrayList<NcbiBlastJob>();
        errorStates = new HashMap<String, String>();
        commands = new LocalCommands();
    }
    
    @Override
    public List<JobState> list() throws ConnectionException, SchedulerException {
        // A copy taken under the jobs lock, so submit and delete may run meanwhile.
        final List<NcbiBlastJob> current;
        synchronized (jobs) {
            current = new ArrayList<NcbiBlastJob>(jobs);
        }
        final List<JobState> states = new ArrayList<JobState>(current.size());
        
        for (NcbiBlastJob job : current) {
            // After submit the job's name is its NCBI request id, which is what the status query
            // needs.
            NcbiBlastJobStatus statusQuery = new NcbiBlastJobStatus(job.getName());
            NcbiBlast.JobStatus status;
            try {
                status = ncbiService.execute(statusQuery);
            } catch(Exception e) {
                // A single failed poll aborts the whole listing; no partial state list is
                // returned.
                throw new SchedulerException("Error updating NCBI blast job status!", e);
            }
            if (status == NcbiBlast.JobStatus.Error) {
            	errorStates.put(job.getName(), statusQuery.getErrorString());
            	BufferedWriter writer = null;
            	try {
					// Opened in append mode, so each poll that still reports Error adds the
					// message again; write failures are ignored.
					writer = new BufferedWriter(new FileWriter(new File(job.getErrorFile()), true));
					writer.write(statusQuery.getErrorString());
					writer.close();
				} catch (IOException e) {
				}
            }
            final JobState state = new JobState(
            		job.getId(), job.getName(), job.getQueue(), job.getOwner(), job.getTime(), job.getTasks(), job.getSlots(), 
            		EnumSet.of(translateNcbiStatus(status))
            );
            states.add(state);
        }
        // These status events carry no job, since they cover the whole queue.
        for (NcbiBlastQueueListener listener : listeners) {
            listener.statusUpdate(new NcbiBlastQueueEvent(this));
        }
        
        return states;
    }

    @Override
    public boolean submit(NcbiBlastJob job) throws ConnectionException, SchedulerException {
		String workDir = job.getWorkingDirectory();
		// Without a working directory but with a base directory, a temporary directory is made
		// under the base and becomes the job's working directory.
		if (workDir == null && job.getBaseDir() != null) {
			commands.mkDir(job.getBaseDir());
			workDir = commands.mkTempDir(job.getBaseDir());
			job.setWorkingDirectory(workDir);
		}
		if (workDir != null) {
			/***********************************************
			 * create working directory
			 **********************************************/
			commands.mkDir(workDir);
			/*
			 * prepare scheduler dependent
			 * Methods fill us with additional information
			 * and may also depend on the workingDirectory!
			 */
			job.prepare(this);
			/**********************************************
			 * copy files to working directory
			 ***********************************************/
			if (job.getFiles() != null) {
				copyFiles(job, workDir);
			}
			// The file names use the job name as it is now, before it is replaced by the NCBI id
			// below, so these paths keep the earlier name.
			job.setErrorFile(new File(workDir, job.getName() + ".e").getAbsolutePath());
			job.setLogFile(new File(workDir, job.getName() + ".o").getAbsolutePath());
		}
        
        // The lock is held across the web request, so list's snapshot and delete wait until the
        // submission returns.
        synchronized (jobs) {
            // The id is used up even if submission then fails; the job is not added but keeps its
            // Queued state.
            job.setId(ids++);
            job.setState(EnumSet.of(Job.State.Queued));
            final String ncbiID;
            try {
                ncbiID = ncbiService.execute(new NcbiSubmitBlastJob(job));
            } catch(Exception e) {
                throw new SchedulerException("Error submitting NCBI blast job!", e);
            }
            // An empty reply counts as a failed submission.
            if (ncbiID.equals("")) {
                throw new SchedulerException("Error submitting NCBI blast job! No name was returned");
            }
            job.setName(ncbiID);
            
            jobs.add(job);
        }
        // Listeners are called after the lock is released.
        for (NcbiBlastQueueListener listener : listeners) {
            listener.jobSubmitted(new NcbiBlastQueueEvent(this, job));
        }
        return true;
    }

    private void copyFiles(Job job, String workDir) throws ConnectionException {
		if (job.getFiles() == null) {
			return;
		}
		for (Map.Entry<File, String> e : job.getFiles().entrySet()) {
			// Absolute targets are used as given; relative ones are resolved against the working
			// directory.
			if (commands.isAbsolutePath(e.getValue())) {
				commands.copyTo(e.getKey(), e.getValue());
			} else {
				commands.copyTo(e.getKey(), commands.getAbsolutePath(workDir, e.getValue()));
			}
		}
	}

	@Override
    public boolean delete(NcbiBlastJob ncbiBlastJob) throws ConnectionException, SchedulerException {
        synchronized (jobs) {
            final int index = jobs.indexOf(ncbiBlastJob);
            if (index != -1 ) {
                ncbiBlastJob.setState(EnumSet.of(Job.State.Deleted));
                jobs.remove(index);

                // Only the local working directory is removed; no call reaches the NCBI service.
                if (ncbiBlastJob.getWorkingDirectory()  != null) {
                	commands.delete(ncbiBlastJob.getWorkingDirectory());
                }
                
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void fetchResults(NcbiBlastJob ncbiBlastJob, File targetDirectory) throws ConnectionException, SchedulerException {
        // A target directory that cannot be created raises an unchecked RuntimeException, not a
        // SchedulerException.
        if (!targetDirectory.exists())
            if (!targetDirectory.mkdirs())
                throw new RuntimeException("Unable to create target directory " + targetDirectory.getAbsolutePath());
		try {
			/*********************************************
			 * copy additional remote files
			 *********************************************/
			if (ncbiBlastJob.getResults() != null) {
				// Each key is resolved against the working directory and each value, through
				// fromUnixrelative, against the target directory.
				for (Map.Entry<String, String> e : ncbiBlastJob.getResults().entrySet()) {
					final String remote = commands.getAbsolutePath(ncbiBlastJob.getWorkingDirectory(), e.getKey());
					final File local = FileUtils.fromUnixrelative(e.getValue(), targetDirectory);
					commands.copyFrom(remote, local);
				}
			}
			/*********************************************
			 * copy main result file
			 *********************************************/
            final File resultFile = ncbiService.execute(new NcbiFetchBlastResult(ncbiBlastJob.getName()));
            // The downloaded file is copied under the fixed name blast.xml and then deleted; any
            // failure in this block, including connection errors, is rethrown as a
            // SchedulerException.
            FileUtils.copyFile(resultFile, new File(targetDirectory, "blast.xml"));
            resultFile.delete();
			/*********************************************
			 * copy errors + logs
			 *********************************************/
			fetchLogFile(ncbiBlastJob, new File(targetDirectory, "stdout.log"));
			fetchErrorFile(ncbiBlastJob, new File(targetDirectory, "stderr.log"));
        } catch(Exception e) {
            throw new SchedulerException("Error fetching NCBI blast job results!", e);
        }
    }

	@Override
	public void fetchLogFile(NcbiBlastJob ncbiBlastJob, File file) throws ConnectionException, SchedulerException {
		commands.copyFrom(ncbiBlastJob.getLogFile(), file);
	}

	@Override
	public void fetchErrorFile(NcbiBlastJob ncbiBlastJob, File file) throws ConnectionException, SchedulerException {
		commands.copyFrom(ncbiBlastJob.getErrorFile(), file);
	}

	@Override
    public void cleanUp(NcbiBlastJob ncbiBlastJob) throws ConnectionException, SchedulerException {
		if (ncbiBlastJob.getWorkingDirectory()  != null) {
			commands.delete(ncbiBlastJob.getWorkingDirectory());
		}
    }

    @Override
    public Commands getCommands() {
        // A new LocalCommands is returned each time, separate from the instance this scheduler
        // uses itself.
        return new LocalCommands();
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean validate() throws ConnectionException, SchedulerException {
        return true;
    }

    public void addQueueListener(NcbiBlastQueueListener listener) {
        listeners.add(listener);
    }

    public void removeQueueListener(NcbiBlastQueueListener listener) {
        listeners.remove(listener);
    }

    /**
     * Keyed by NCBI request id, i.e. the job name; null when no error was recorded.
     */
    public String getErrorMessage(String jobId) {
    	return errorStates.get(jobId);
    }
    
    private Job.State translateNcbiStatus(NcbiBlast.JobStatus ncbiStatus) {
        if (ncbiStatus == null) return Job.State.Error; // no status known, and switch on null would throw
        // Failed, Error and Unknown all map to Error, so an Unknown reply also shows up as an
        // error.
        switch(ncbiStatus) {
        case Failed:
        	return Job.State.Error;
        case Error:
        	return Job.State.Error;
        case Unknown:
        	return Job.State.Error;
        case Waiting:
        	return Job.State.Waiting;
        case Ready:
	        return Job.State.Done;
        default:
            throw new IllegalArgumentException("Unknown ncbiStatus " + ncbiStatus);
        }
    }
    
}

/*
 * Event from NcbiBlastScheduler to its queue listeners; job is set for submissions and left null
 * for status updates.
 */
package epos.ncbi.blast;

import java.util.EventObject;

public class NcbiBlastQueueEvent extends EventObject {

    private NcbiBlastJob job;
	private static final long serialVersionUID = -6581745483391008693L;

    public NcbiBlastQueueEvent(NcbiBlastScheduler source) {
        super(source);
    }

    public NcbiBlastQueueEvent(NcbiBlastScheduler ncbiBlastScheduler, NcbiBlastJob job) {
        super(ncbiBlastScheduler);
        this.job = job;
    }

    public NcbiBlastJob getJob() {
        return job;
    }

}

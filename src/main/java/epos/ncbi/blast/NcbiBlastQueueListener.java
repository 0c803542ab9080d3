/*
 * Callbacks that NcbiBlastScheduler fires after each status poll and submission.
 */
package epos.ncbi.blast;

public interface NcbiBlastQueueListener {
    void statusUpdate(NcbiBlastQueueEvent evt);

    void jobSubmitted(NcbiBlastQueueEvent evt);
}

/*
 * Drives BLAST jobs through NcbiBlastScheduler against the local server that NcbiServiceTest
 * starts and stops. The tests cover one job's life from submit through listing, result fetch and
 * delete, with listener events checked, and an unknown database ending in Error with its message
 * in the error file. They also cover a submit made from another thread during a status request,
 * and the rejection of an empty query set. JUnit creates a new instance for each test method, so
 * each test gets its own scheduler.
 */
package epos.ncbi.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.unijena.bioinf.scheduler.Job;
import de.unijena.bioinf.scheduler.JobState;

import epos.ncbi.DefaultNcbiService;
import epos.ncbi.NcbiRequest;
import epos.ncbi.NcbiServiceTest;
import epos.ncbi.NcbiUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BLAST jobs through NcbiBlastScheduler against the NCBI stand-in. */
public class NcbiBlastSchedulerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final NcbiBlastScheduler scheduler = new NcbiBlastScheduler(new DefaultNcbiService("test@example.org", "epos-test"));

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Reuses NcbiServiceTest's static start, which also sets the proxy properties, so this
        // class can run on its own.
        NcbiServiceTest.startStandIn();
    }

    @AfterClass
    public static void stopStandIn() {
        NcbiServiceTest.stopStandIn();
    }

    /**
     * Kept in insertion order. The second query has a null name, which the scheduler labels by its
     * index, as the query-def 1 found in the results shows.
     */
    private static Set<NcbiBlastQuery> queries() {
        Set<NcbiBlastQuery> queries = new LinkedHashSet<NcbiBlastQuery>();
        // cut from NM_000518.5 (gi 28302128) and NM_008220.5 (gi 145301577)
        queries.add(new NcbiBlastQuery("beta", "GACAATTACATAACATACACGTCAGCACGAAACTTGTTGGCCCAG"));
        queries.add(new NcbiBlastQuery(null, "ggacgctgtctgagactagaagacagatagtgcacacg"));
        return queries;
    }

    @Test
    public void submitListFetchAndDelete() throws Exception {
        final List<NcbiBlastQueueEvent> submitted = new ArrayList<NcbiBlastQueueEvent>();
        final List<NcbiBlastQueueEvent> updates = new ArrayList<NcbiBlastQueueEvent>();
        scheduler.addQueueListener(new NcbiBlastQueueListener() {
            public void statusUpdate(NcbiBlastQueueEvent evt) {
                updates.add(evt);
            }

            public void jobSubmitted(NcbiBlastQueueEvent evt) {
                submitted.add(evt);
            }
        });
        NcbiBlastJob job = new NcbiBlastJob(queries());
        // Submitting gives the job id 1, a name and a working directory that holds its error and
        // log files, and leaves it Queued. The single jobSubmitted event carries this same job
        // object.
        assertTrue(scheduler.submit(job));
        assertNotNull(job.getName());
        assertEquals(1, job.getId());
        assertEquals(EnumSet.of(Job.State.Queued), job.getState());
        assertEquals(new File(job.getWorkingDirectory()), new File(job.getErrorFile()).getParentFile());
        assertEquals(new File(job.getWorkingDirectory()), new File(job.getLogFile()).getParentFile());
        assertEquals(1, submitted.size());
        assertSame(job, submitted.get(0).getJob());

        // The first listing reports the job as Waiting and fires one statusUpdate whose event
        // carries no job.
        JobState state = scheduler.list().get(0);
        assertEquals(job.getName(), state.getName());
        assertEquals(EnumSet.of(Job.State.Waiting), state.getState());
        assertEquals(1, updates.size());
        assertNull(updates.get(0).getJob());
        // A listing taken after 1.1 s reports the job as Done.
        Thread.sleep(1100);
        assertEquals(EnumSet.of(Job.State.Done), scheduler.list().get(0).getState());

        // The target folder does not exist yet, so fetchResults must create it before writing
        // blast.xml into it.
        File results = new File(folder.getRoot(), "results");
        scheduler.fetchResults(job, results);
        String hitId = null;
        Set<String> queryDefs = new HashSet<String>();
        for (String line : Files.readAllLines(new File(results, "blast.xml").toPath())) {
            if (hitId == null && line.contains("<Hit_id>"))
                hitId = line.trim().replaceAll("</?Hit_id>", "");
            if (line.contains("<Iteration_query-def>"))
                queryDefs.add(line.trim().replaceAll("</?Iteration_query-def>", ""));
        }
        // The first hit's id is in gi|28302128|... form, the record the first query was cut from.
        assertEquals("28302128", NcbiUtils.extractGIIDFromBlastID(hitId));
        assertEquals(new HashSet<String>(Arrays.asList("beta", "1")), queryDefs);

        // Deleting removes the working directory, and a second delete of the same job returns
        // false.
        assertTrue(scheduler.delete(job));
        assertFalse(new File(job.getWorkingDirectory()).exists());
        assertFalse(scheduler.delete(job));
    }

    @Test
    public void unknownDatabase() throws Exception {
        NcbiBlastJob job = new NcbiBlastJob(queries(), NcbiBlast.Program.blastn, "nosuchdb", 10, 11, 10);
        // An unknown database puts the job in Error at once, with no wait. getErrorMessage returns
        // exactly the text in the job's error file.
        scheduler.submit(job);
        assertEquals(EnumSet.of(Job.State.Error), scheduler.list().get(0).getState());
        String message = scheduler.getErrorMessage(job.getName());
        assertTrue(message.contains("nosuchdb"));
        assertEquals(message, new String(Files.readAllBytes(new File(job.getErrorFile()).toPath()), "UTF-8"));
    }

    @Test
    public void submitWhileListing() throws Exception {
        // The first status request takes this scheduler out of pending and submits a new job to it
        // from another thread. It joins that thread before going on, so this test would hang if
        // list() held a lock that submit needs.
        final List<NcbiBlastScheduler> pending = new ArrayList<NcbiBlastScheduler>();
        // the first status query waits for a submit from another thread
        NcbiBlastScheduler polled = new NcbiBlastScheduler(new DefaultNcbiService("test@example.org", "epos-test") {
            protected <T> T doExecution(NcbiRequest<T> request) throws Exception {
                if (request instanceof NcbiBlastJobStatus && !pending.isEmpty()) {
                    final NcbiBlastScheduler other = pending.remove(0);
                    Thread submit = new Thread() {
                        public void run() {
                            try {
                                // An exception here ends only the helper thread; the test would
                                // then fail on the size checks below.
                                other.submit(new NcbiBlastJob(queries()));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    };
                    submit.start();
                    submit.join();
                }
                return super.doExecution(request);
            }
        });
        // pending is filled only after this submit, so the hook cannot add a job during it.
        polled.submit(new NcbiBlastJob(queries()));
        pending.add(polled);
        // The first listing returns one entry even though a second job was submitted while it ran;
        // the next listing returns both.
        assertEquals(1, polled.list().size());
        assertEquals(2, polled.list().size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyQuerySet() {
        // A job with no queries is refused in the constructor with IllegalArgumentException.
        new NcbiBlastJob(new HashSet<NcbiBlastQuery>());
    }

}

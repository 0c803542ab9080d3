/*
 * Holds the contact settings and endpoint URLs that every NcbiRequest reads, and runs requests
 * through execute, which throttles them. checkAndLock, canRun and unlock share lastRequest and
 * runningJobs under this object's monitor. A request whose isRequest is true waits until fewer
 * than three have started since the counter was last reset. The counter resets once more than 1000
 * ms have passed since the latest start, and unlock wakes the waiters after each throttled request
 * ends. Requests that return false for isRequest skip the throttle, and the SOAP stub is built
 * lazily once and then shared.
 */
package epos.ncbi;

import gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceStub;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.axis2.AxisFault;

public class DefaultNcbiService implements NcbiService  {

    private static final String DISCLAIMERURL = "http://eutils.ncbi.nlm.nih.gov/About/disclaimer.html";

    private String email;

    private String toolname;

    /**
     * Time in ms of the latest throttled start; it starts at 0, so the first canRun sees a huge
     * gap and resets the count.
     */
    private long lastRequest = 0;

    /**
     * Throttled starts since the last reset; it is never decremented when a request finishes, only
     * reset by canRun.
     */
    private int runningJobs;

    private EUtilsServiceStub eutilsService;

    private String ncbiUrl;

    private String ncbiFetchUrl;


    public DefaultNcbiService(String email, String toolname) {
        this.email = email;
        this.toolname = toolname;
        this.ncbiUrl = DEFAULT_NCBI_URL;
        this.ncbiFetchUrl = DEFAULT_NCBI_FETCH_URL;
    }


    public String getNcbiUrl() {
        return ncbiUrl;
    }

    public String getNcbiFetchUrl() {
        return ncbiFetchUrl;
    }

    public String getEMail() {
        return email;
    }


    public String getToolName() {
        return toolname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setToolname(String toolname) {
        this.toolname = toolname;
    }

    public void setNcbiUrl(String ncbiUrl) {
        this.ncbiUrl = ncbiUrl;
    }

    public void setNcbiFetchUrl(String ncbiFetchUrl) {
        this.ncbiFetchUrl = ncbiFetchUrl;
    }

    /**
     * Returns null only if the constant fails to parse as a URL.
     */
    public URL getDisclaimer() {
        try {
            return new URL(DISCLAIMERURL);
        } catch (MalformedURLException ex) {
           return null;
        }
    }

    /**
     * Synchronized so that concurrent first callers never build two stubs.
     */
    public synchronized EUtilsServiceStub getEUtilsService() throws AxisFault {
        if (eutilsService == null) {
            eutilsService = new EUtilsServiceStub();
        }
        return eutilsService;
    }


    /**
     * unlock sits in finally so that waiters are woken even when the request throws.
     */
    public <T> T execute(NcbiRequest<T> request) throws Exception {
        checkAndLock(request);
        try {
            return doExecution(request);
        }
        finally {
            unlock(request);
        }
    }

    protected <T> T doExecution(NcbiRequest<T> request) throws Exception {
        return request.get(this);
    }

    /**
     * Only throttled requests can have waiters to release, so the others skip notifyAll.
     */
    private synchronized void unlock(NcbiRequest<?> request) {
        if (request.isRequest())
            notifyAll();

    }


    private synchronized void checkAndLock(NcbiRequest<?> request) throws InterruptedException {

        if (request.isRequest()) {
            while (!canRun()) {

                // Sleeps until the one-second window since the latest start ends, e.g. last start
                // 300 ms ago gives a 700 ms wait; notifyAll can end it early, and the loop then
                // checks again.
                long diff = 1000 - (System.currentTimeMillis()-lastRequest);
                // At exactly 1000 ms canRun does not yet reset, so this polls again after 100 ms.
                if (diff <= 0)
                    diff = 100;

                wait(diff);
            }

            runningJobs++;
            lastRequest = System.currentTimeMillis();
        }


    }


    /**
     * For example, three starts within a second leave runningJobs at 3, so a fourth caller waits;
     * once more than 1000 ms have passed since the latest start, the count drops to 0.
     */
    private synchronized boolean canRun() {
         long diff = System.currentTimeMillis() - lastRequest;
         if (diff > 1000) {
             runningJobs = 0;

         }

        return runningJobs < 3;

    }

}

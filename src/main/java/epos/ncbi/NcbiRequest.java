/*
 * One operation against NCBI, run by NcbiService.execute; isRequest tells the service whether to
 * throttle it.
 */
package epos.ncbi;

public  interface NcbiRequest<T> {

    T get(NcbiService service) throws Exception;

    boolean isRequest();

}

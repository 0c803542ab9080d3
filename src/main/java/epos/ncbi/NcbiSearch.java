/*
 * Runs an ESearch through the service's SOAP stub and returns the matching ids in result order.
 * Text and database are required at construction; retmax and field are sent only when maxResults
 * is positive and field is non-null. It returns null rather than an empty list when the result has
 * no ids. An error in the result becomes a RuntimeException, and every failure is logged and then
 * rethrown.
 */
package epos.ncbi;

import gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceStub;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class NcbiSearch implements NcbiRequest<List<String>> {

    private String text;

    private String field;

    private String db;

    /**
     * Zero or negative means no retmax is sent, which leaves the limit to the server.
     */
    private int maxResults = -1;

    public NcbiSearch(String text, String field, String db, int maxResults) {
        if (text == null || db == null)
            throw new NullPointerException();
        this.text = text;
        this.field = field;
        this.db = db;
        this.maxResults = maxResults;
    }

    /**
     * field stays null here, so the search is not limited to a field.
     */
    public NcbiSearch(String text,  String db, int maxResults) {
        if (text == null || db == null)
            throw new NullPointerException();
        this.text = text;
        this.db = db;
        this.maxResults = maxResults;
    }

    public List<String> get(NcbiService ncbiService) throws Exception {
        try {
            EUtilsServiceStub.ESearchRequest req = new EUtilsServiceStub.ESearchRequest();
            req.setTool(ncbiService.getToolName());
            req.setEmail(ncbiService.getEMail());

            req.setDb(db);
            req.setTerm(text);
            // Sent as a string, e.g. 1 becomes "1".
            if (maxResults > 0)
                req.setRetMax(""+maxResults);
            if (field != null)
                req.setField(field);
            EUtilsServiceStub.ESearchResult res = ncbiService.getEUtilsService().run_eSearch(req);

            if (res.getERROR() != null)
                throw new RuntimeException("Error while searching NCBI : " + res.getERROR());

            if (res.getIdList() == null || res.getIdList().getId() == null)
                return null;
            int N = res.getIdList().getId().length;
          if (N == 0)
              return null;

            List<String> ids = new ArrayList<String>(N);

            for (int i = 0; i < N; i++) {
             ids.add(res.getIdList().getId()[i]);
            }
          return ids;


        }
        catch  (Exception e) {
            Logger.getLogger(getClass()).error("Error while searching ncbi " + db + " for " + text + " ! "+ e.getMessage(),e);
            throw e;
        }
    }

    public boolean isRequest() {
        return true;
    }

}

/*
 * Asks ESpell for a corrected form of a term in one database and returns the corrected query. A
 * null term or database is rejected at construction. A non-empty error in the result raises a
 * RuntimeException, while an empty error string is ignored. Failures of the stub itself propagate
 * unwrapped.
 */
package epos.ncbi;

import gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceStub;

public class NcbiSpellcheck implements NcbiRequest<String> {

    private String term;

    private String db;

    public NcbiSpellcheck(String term, String db) {
        if (term == null || db == null)
            throw new NullPointerException();
        this.term = term;
        this.db = db;
    }

    public String get(NcbiService ncbiservice) throws Exception {
        EUtilsServiceStub.ESpellRequest req = new EUtilsServiceStub.ESpellRequest();
        req.setEmail(ncbiservice.getEMail());
        req.setTool(ncbiservice.getToolName());
        req.setDb(db);
        req.setTerm(term);
        EUtilsServiceStub.ESpellResult res = ncbiservice.getEUtilsService().run_eSpell(req);
        if (res.getERROR() != null && res.getERROR().length() > 0) {
            throw new RuntimeException("Error while calling spellchecker: " + res.getERROR());
        }
        return res.getCorrectedQuery();
    }

    public boolean isRequest() {
        return true;
    }


}

/*
 * Looks up one accession through an NcbiSearch on the "accession" field with maxResults 1 and
 * returns its first id, or null if there is no hit. The inner search goes through execute and is
 * throttled there, so this request reports false from isRequest and is not counted itself.
 */
package epos.ncbi;

import java.util.List;

public class NcbiSearchAccession implements NcbiRequest<String> {

  private String accession;

  private String database;

  public NcbiSearchAccession(String accession, String database) {
     this.accession = accession;
     this.database = database;
  }

  public String get(NcbiService service) throws Exception {
      NcbiSearch search = new NcbiSearch(accession,"accession",database,1);
      List<String> result = service.execute(search);
      if (result != null && result.size() > 0)
        return result.get(0);
      else
       return null;
  }

  public boolean isRequest() {
      return false;
  }

}

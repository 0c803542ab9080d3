/*
 * Maps each pattern to the first taxonomy id from an NcbiSearch with maxResults 1, leaving out
 * patterns with no hit. Each inner search goes through execute and is throttled there, so this
 * request reports false from isRequest. A repeated pattern is searched again and writes the same
 * key.
 */
package epos.ncbi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NcbiSearchTaxonomy implements NcbiRequest<Map<String,String>> {

  private String[] patterns;

  public NcbiSearchTaxonomy(String... patterns) {
     this.patterns = patterns;
  }

  public Map<String,String> get(NcbiService ncbiService) throws Exception {
    HashMap<String,String> map = new HashMap<String,String>();

    for (String  pattern : patterns) {
       NcbiSearch search = new NcbiSearch(pattern,NcbiService.DB_TAXONOMY,1);
       List<String> result = ncbiService.execute(search);
       if (result != null && result.size() != 0)
           map.put(pattern,result.get(0));

    }

    return map;
  }

  public boolean isRequest() {
      return false;
  }

}

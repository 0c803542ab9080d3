/*
 * Fetches taxonomy records for a set of ids as XML from the efetch URL and parses them with
 * NcbiTaxonomyPullParser into a map keyed by id. An optional map works as a cache: ids it already
 * holds are not requested, and it is handed to the parser along with the response. If no id is
 * left to request, no connection is made. Failures are wrapped in a RuntimeException, and the
 * reader is closed either way.
 */
package epos.ncbi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class NcbiFetchTaxa implements NcbiRequest<Map<String,NcbiTaxon>> {

    private String[] ids;

    /**
     * May be null, in which case every id is requested.
     */
    Map<String,NcbiTaxon> taxa;

    public NcbiFetchTaxa(String[] ids) {
        this(ids,null);
    }

    public NcbiFetchTaxa(Collection<String> ids) {
        this(ids.toArray(new String[ids.size()]),null);
    }

    public NcbiFetchTaxa(String[] ids, Map<String,NcbiTaxon> taxa) {
        this.ids = ids;
        this.taxa = taxa;
    }

    public NcbiFetchTaxa(Collection<String> ids, Map<String,NcbiTaxon> taxa) {
        this.ids = ids.toArray(new String[ids.size()]);
        this.taxa = taxa;
    }

    public Map<String,NcbiTaxon> get(NcbiService service) throws Exception {
        BufferedReader reader = null;
        try {
            StringBuffer b = new StringBuffer(
                    service.getNcbiFetchUrl());

            b.append("db=taxonomy");
            b.append("&id=");
            // Sorts the held array in place; with the String[] constructors, this is the caller's
            // own array.
            Arrays.sort(ids);
            boolean added = false;
            for (int i = 0; i < ids.length; i++) {
                if (taxa == null || !taxa.containsKey(ids[i])) {
                    // separate only from an id that was actually appended
                    if (added)
                        b.append(",");

                     b.append(ids[i]);
                    added = true;
                }

            }

            // If nothing was appended, e.g. ids {"9606"} with taxa already holding "9606", the map
            // is returned unchanged; with no ids and no map this returns null.
            if (added) {
                b.append("&retmode=xml");


                InputStream input = new URL(b.toString()).openStream();
                reader = new BufferedReader(new InputStreamReader(input));

                return new NcbiTaxonomyPullParser().parse(reader,taxa);
            }
            else
                return taxa;
        }   catch (Exception e) {
            throw new RuntimeException(
                    "Error while parsing taxons: " + e.getMessage(), e
            );
        }finally {
            if (reader != null)
                reader.close();
        }

    }

    public boolean isRequest() {
        return true;
    }


}

/*
 * Runs each E-utilities request type through one shared DefaultNcbiService against a local HTTP
 * server started from NcbiStandIn, and checks the parsed results. These cover id lists from
 * searches, accession and taxonomy lookups, spelling correction, link maps, taxa with their
 * ancestors, and written sequence files. startStandIn must run before any test, because it also
 * points the JVM's HTTP proxy at that server. NcbiBlastSchedulerTest calls the same start and stop
 * methods. The throttle test uses a request that only records when it ran.
 */
package epos.ncbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.NcbiStandIn;

/** The E-utilities jobs, run through DefaultNcbiService against the NCBI stand-in, started here. */
public class NcbiServiceTest {

    private static HttpServer standIn;

    private static NcbiService service = new DefaultNcbiService("test@example.org", "epos-test");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 is passed to start, and the port actually bound is read back from the server's
        // address below.
        standIn = NcbiStandIn.start(0, "stubs/ncbi-data.tsv");
        // Connections opened through java.net.URL for http URLs in this JVM go through this proxy,
        // so requests addressed to NCBI reach the local server. The properties stay set after the
        // class ends.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + standIn.getAddress().getPort());
    }

    @AfterClass
    public static void stopStandIn() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        standIn.stop(0);
    }

    @Test
    public void search() throws Exception {
        assertEquals(Arrays.asList("28302128", "50659095"), service.execute(new NcbiSearch("Hemoglobin mRNA", "All Fields", "nuccore", 2)));
        // A search that finds nothing gives null, not an empty list.
        assertNull(service.execute(new NcbiSearch("hemoglobin zebrafish", "nucleotide", 5)));
        // An unknown database makes execute throw a RuntimeException whose message names the
        // database, which the catch below checks.
        try {
            service.execute(new NcbiSearch("hemoglobin", "nosuchdb", 5));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("nosuchdb"));
        }
    }

    @Test
    public void searchAccessionAndTaxonomy() throws Exception {
        assertEquals("145301577", service.execute(new NcbiSearchAccession("NM_008220", NcbiService.DB_NUCLEOTIDE)));
        // Names without a match are left out of the map, so two names give one entry here.
        Map<String, String> ids = service.execute(new NcbiSearchTaxonomy("Homo sapiens", "Canis lupus"));
        assertEquals(1, ids.size());
        assertEquals("9606", ids.get("Homo sapiens"));
    }

    @Test
    public void spellcheck() throws Exception {
        // The corrected term comes back in lower case.
        assertEquals("homo sapiens", service.execute(new NcbiSpellcheck("Hommo sapins", "taxonomy")));
        try {
            service.execute(new NcbiSpellcheck("Homo", "nosuchdb"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("nosuchdb"));
        }
    }

    @Test
    public void searchLinks() throws Exception {
        // Results are keyed by source id, each with the links found for it; only the first link of
        // each list is checked.
        Map<String, List<NcbiSearchLinks.Link>> taxa = service.execute(
                new NcbiSearchLinks("nr", NcbiService.DB_TAXONOMY, true, "28302128", "145301577"));
        assertEquals("9606", taxa.get("28302128").get(0).getTargetID());
        assertEquals("10090", taxa.get("145301577").get(0).getTargetID());
        assertEquals("nucleotide_taxonomy", taxa.get("28302128").get(0).getLinkType());

        Map<String, List<NcbiSearchLinks.Link>> proteins = service.execute(
                new NcbiSearchLinks(NcbiService.DB_NUCLEOTIDE, NcbiService.DB_PROTEIN, false, "28302128", "50659095"));
        assertEquals("4504349", proteins.get("28302128").get(0).getTargetID());
        assertEquals("4504347", proteins.get("50659095").get(0).getTargetID());
    }

    @Test
    public void fetchTaxa() throws Exception {
        Map<String, NcbiTaxon> taxa = service.execute(new NcbiFetchTaxa(new String[]{"10090"}));
        // Fetching one id also brings back every ancestor in its lineage, keyed by taxon id: nine
        // taxa, from 131567 down to 10090.
        assertEquals(new HashSet<String>(Arrays.asList("131567", "2759", "33208", "7711", "40674", "9989", "10066", "10088", "10090")),
                taxa.keySet());
        NcbiTaxon mouse = taxa.get("10090");
        assertEquals("Mus musculus", mouse.getScientificName().getName());
        assertEquals("species", mouse.getRank());
        assertEquals("10088", mouse.getParentID());
        assertEquals("Rodents", mouse.getDivision());
        assertEquals("1", mouse.getGeneticCode());
        assertEquals("2", mouse.getMitoGeneticCode());
        assertEquals("house mouse", mouse.getOtherNames().get(0).getName());
        assertEquals("GenbankCommonName", mouse.getOtherNames().get(0).getType());
        assertEquals("10066", taxa.get("10088").getParentID());
        assertEquals("genus", taxa.get("10088").getRank());
        assertEquals("131567", taxa.get("2759").getParentID());

        // Given a map, the fetch fills that map in place. The taxon already present for 10090 is
        // kept, as assertSame checks by identity, while 9606 is fetched and added.
        Map<String, NcbiTaxon> known = new HashMap<String, NcbiTaxon>();
        NcbiTaxon mine = new NcbiTaxon();
        known.put("10090", mine);
        service.execute(new NcbiFetchTaxa(Arrays.asList("10090", "9606"), known));
        assertSame(mine, known.get("10090"));
        assertEquals("Homo sapiens", known.get("9606").getScientificName().getName());
    }

    @Test
    public void fetchSequences() throws Exception {
        File fasta = folder.newFile();
        // The second id, 1, is sent along with a known one; only the first record's header and
        // sequence start are checked.
        service.execute(new NcbiFetchSequences(new String[]{"28302128", "1"}, NcbiFetchSequences.FetchType.Fasta, fasta));
        List<String> lines = Files.readAllLines(fasta.toPath());
        assertEquals(">gi|28302128|gb|NM_000518.5| Homo sapiens hemoglobin subunit beta (HBB), mRNA", lines.get(0));
        assertTrue(lines.get(1).startsWith("GCTAAAGACAATTACA"));

        File genPept = folder.newFile();
        service.execute(new NcbiFetchSequences(new String[]{"4504349"}, NcbiFetchSequences.FetchType.GenPept, genPept, NcbiService.DB_PROTEIN));
        String text = new String(Files.readAllBytes(genPept.toPath()), "UTF-8");
        assertTrue(text.contains("VERSION     NP_000509.1  GI:4504349"));
        assertTrue(text.contains("        1 dslcyhdyfm klywfascsk"));

        // With null as the second argument the request still writes a file and returns it; its
        // first line is the FASTA header for the id.
        File temp = service.execute(new NcbiFetchSequences(new String[]{"145301577"}, null));
        assertTrue(Files.readAllLines(temp.toPath()).get(0).startsWith(">gi|145301577|"));
    }

    @Test
    public void throttle() throws Exception {
        // A separate service from the shared one, so requests made by the other tests do not
        // affect its timing.
        NcbiService throttled = new DefaultNcbiService("test@example.org", "epos-test");
        // Three counted requests, one uncounted, then a fourth counted one. starts[3] - starts[0]
        // >= 990 means four counted requests never start within one second, e.g. starts at 0, 3
        // and 6 ms, free at 8 ms, and the fourth held until about 1000 ms.
        long[] starts = new long[4];
        for (int i = 0; i < 3; i++)
            starts[i] = throttled.execute(new StartTime(true));
        long free = throttled.execute(new StartTime(false));
        starts[3] = throttled.execute(new StartTime(true));
        assertTrue(starts[3] - starts[0] >= 990);
        // an unthrottled request did not wait for, nor count towards, the full second
        assertTrue(starts[3] - free >= 900);
    }

    /**
     * Does no network work: get only returns the time it ran. isRequest tells the service whether
     * to count the request towards the rate limit, as the throttle test relies on.
     */
    private static class StartTime implements NcbiRequest<Long> {
        private boolean request;

        StartTime(boolean request) {
            this.request = request;
        }

        public Long get(NcbiService service) {
            return System.currentTimeMillis();
        }

        public boolean isRequest() {
            return request;
        }
    }

}

/*
 * Checks NcbiUtils' static helpers on plain inputs, with no server: web URLs built from the
 * default NCBI URL, whether a BLAST program and database make a protein search, GI extraction from
 * BLAST ids, and mapping of database labels to Entrez database names.
 */
package epos.ncbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NcbiUtilsTest {

    @Test
    public void getWebURL() {
        NcbiService service = new DefaultNcbiService("a@b.c", "test");
        // Ids are joined with commas after list_uids=, and with no ids the parameter is left
        // empty.
        assertEquals(NcbiService.DEFAULT_NCBI_URL + "nucleotide&list_uids=1,2", NcbiUtils.getWebURL(service, "nucleotide", "1", "2"));
        assertEquals(NcbiService.DEFAULT_NCBI_URL + "protein&list_uids=", NcbiUtils.getWebURL(service, "protein"));
    }

    @Test(expected = NullPointerException.class)
    public void getWebURLWithoutDatabase() {
        // A null database gives a NullPointerException instead of a URL.
        NcbiUtils.getWebURL(new DefaultNcbiService("a@b.c", "test"), null, "1");
    }

    @Test
    public void isProteinBlastSearch() {
        // In these cases both program and database must be protein ones: blastp or blastx with nr
        // or swissprot pass, blastn with nr and blastp with nt fail, and the case of the database
        // is ignored.
        assertTrue(NcbiUtils.isProteinBlastSearch("blastp", "NR"));
        assertTrue(NcbiUtils.isProteinBlastSearch("blastx", "swissprot"));
        assertFalse(NcbiUtils.isProteinBlastSearch("blastn", "nr"));
        assertFalse(NcbiUtils.isProteinBlastSearch("blastp", "nt"));
    }

    @Test
    public void extractGIIDFromBlastID() {
        // The number after a leading gi| is returned, with or without fields after it; an id
        // without gi| gives null.
        assertEquals("12345", NcbiUtils.extractGIIDFromBlastID("gi|12345|ref|NM_1|"));
        assertEquals("12345", NcbiUtils.extractGIIDFromBlastID("gi|12345"));
        assertNull(NcbiUtils.extractGIIDFromBlastID("ref|NM_1|"));
    }

    @Test
    public void checkDatabase() {
        // Labels are matched without regard to case, and an unrecognised one such as pubmed
        // central gives null.
        assertEquals("taxonomy", NcbiUtils.checkDatabase("TaxOnomy"));
        assertEquals("nucleotide", NcbiUtils.checkDatabase("nr_protein"));
        assertEquals("nucleotide", NcbiUtils.checkDatabase("est_others"));
        assertEquals("protein", NcbiUtils.checkDatabase("refseq_rna"));
        assertEquals("genome", NcbiUtils.checkDatabase("Genome assemblies"));
        assertEquals("gene", NcbiUtils.checkDatabase("gene ids"));
        assertEquals("snp", NcbiUtils.checkDatabase("dbSNP"));
        assertNull(NcbiUtils.checkDatabase("pubmed central"));
    }

}

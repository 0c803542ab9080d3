/*
 * Stand-in for NCBI, which cannot be reached from here: a small HTTP server that answers the
 * E-utilities (esearch, espell, elink, efetch) and BLAST (Blast.cgi) requests of this library,
 * computing each answer from the request and a data file. The library reaches it through the
 * JDK's proxy settings, so requests arrive with NCBI's absolute URLs; only the path is read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Loads taxa and sequence records from a tab-separated file once at start, then answers every
 * request from that data in memory. BLAST submissions are searched at once and kept by RID in a
 * map that later status and result polls read. Unlike NCBI, it applies no request-rate limit and
 * ignores any parameter each handler does not read, such as tool, email or an API key.
 */
public class NcbiStandIn implements HttpHandler {

    private static final List<String> BLAST_DATABASES = Arrays.asList("nr", "nt", "refseq_protein", "refseq_rna", "swissprot", "pdb", "pat", "env_nr");

    /**
     * Fixed at one second here, whereas NCBI's RTOE is an estimate that varies with the search.
     * Status polls answer WAITING only for this long after submission.
     */
    private static final int RTOE = 1;

    /** taxid to: taxid, parent, rank, division, gc, mgc, scientific name [, common name] */
    private final Map<String, String[]> taxa = new LinkedHashMap<String, String[]>();

    /** kind, gi, accession.version, taxid, definition, sequence [, linked gis] */
    private final List<String[]> records = new ArrayList<String[]>();

    private final Map<String, BlastJob> jobs = new HashMap<String, BlastJob>();

    private int rids;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : "stubs/ncbi-data.tsv");
        System.out.println("NCBI stand-in listening on port " + server.getAddress().getPort());
    }

    /** Starts the stand-in on localhost; port 0 takes any free port. */
    public static HttpServer start(int port, String dataFile) throws IOException {
        NcbiStandIn standIn = new NcbiStandIn();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\t");
            if (f[0].equals("taxonomy"))
                standIn.taxa.put(f[1], Arrays.copyOfRange(f, 1, f.length));
            else
                standIn.records.add(f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", standIn);
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> p = new HashMap<String, List<String>>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        if (exchange.getRequestMethod().equals("POST"))
            parse(read(exchange.getRequestBody()), p);
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/entrez/eutils/esearch.fcgi"))
            body = esearch(one(p, "db"), one(p, "term"), one(p, "field"), one(p, "retmax"));
        else if (path.equals("/entrez/eutils/espell.fcgi"))
            body = espell(one(p, "db"), one(p, "term"));
        else if (path.equals("/entrez/eutils/elink.fcgi"))
            body = elink(one(p, "dbfrom"), one(p, "db"), p.get("id"));
        else if (path.equals("/entrez/eutils/efetch.fcgi"))
            body = efetch(one(p, "db"), one(p, "id"), one(p, "rettype"));
        else if (path.equals("/blast/Blast.cgi"))
            body = blast(p);
        byte[] bytes = (body == null ? "Not found: " + path : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Treats the term as plain words that must all appear among a record's accessions, definition
     * words and organism name, whereas NCBI parses Boolean operators and field tags. The only
     * field honored is accession, retstart is ignored, and the reply carries only Count, RetMax
     * and IdList, while NCBI's also has RetStart and the query translation.
     */
    private String esearch(String db, String term, String field, String retmax) {
        String set = dataSet(db);
        List<String> words = term == null ? Collections.<String>emptyList() : words(term);
        if (set == null || words.isEmpty())
            return "<eSearchResult><ERROR>" + (set == null ? "Invalid db name specified: " + esc(db) : "Empty term") + "</ERROR></eSearchResult>\n";
        boolean byAccession = "accession".equalsIgnoreCase(field);
        List<Long> ids = new ArrayList<Long>();
        for (Map.Entry<Long, Set<String>> e : index(set, byAccession).entrySet()) {
            if (byAccession ? e.getValue().contains(term.trim().toLowerCase()) : e.getValue().containsAll(words))
                ids.add(e.getKey());
        }
        int max = Math.min(ids.size(), number(retmax, 20));
        StringBuilder b = new StringBuilder("<eSearchResult>\n<Count>" + ids.size() + "</Count>\n<RetMax>" + max + "</RetMax>\n<IdList>\n");
        for (Long id : ids.subList(0, max))
            b.append("<Id>").append(id).append("</Id>\n");
        return b.append("</IdList>\n</eSearchResult>\n").toString();
    }

    /** Replaces each unknown word with the db's nearest word, at most two edits away. */
    private String espell(String db, String term) {
        String set = dataSet(db);
        if (set == null)
            return "<eSpellResult><ERROR>Invalid db name specified: " + esc(db) + "</ERROR></eSpellResult>\n";
        Set<String> known = new TreeSet<String>();
        for (Set<String> w : index(set, false).values())
            known.addAll(w);
        StringBuilder corrected = new StringBuilder();
        for (String word : term.trim().split("\\s+")) {
            String best = word;
            int bestDistance = 3;
            if (!known.contains(word.toLowerCase())) {
                for (String k : known) {
                    int d = distance(word.toLowerCase(), k);
                    if (d < bestDistance) {
                        best = k;
                        bestDistance = d;
                    }
                }
            }
            corrected.append(corrected.length() > 0 ? " " : "").append(best);
        }
        return "<eSpellResult>\n<Database>" + esc(db) + "</Database>\n<Query>" + esc(term) + "</Query>\n<CorrectedQuery>"
                + esc(corrected.toString()) + "</CorrectedQuery>\n<SpelledQuery/>\n<ERROR/>\n</eSpellResult>\n";
    }

    private String elink(String dbfrom, String db, List<String> ids) {
        String from = dataSet(dbfrom);
        String to = dataSet(db);
        if (from == null || to == null)
            return "<eLinkResult><ERROR>Invalid db name specified: " + esc(from == null ? dbfrom : db) + "</ERROR></eLinkResult>\n";
        StringBuilder b = new StringBuilder("<eLinkResult>\n");
        for (String id : ids == null ? Collections.<String>emptyList() : ids) {
            b.append("<LinkSet>\n<DbFrom>").append(esc(dbfrom)).append("</DbFrom>\n<IdList><Id>").append(esc(id)).append("</Id></IdList>\n");
            Set<String> links = links(from, to, id);
            if (!links.isEmpty()) {
                b.append("<LinkSetDb>\n<DbTo>").append(esc(db)).append("</DbTo>\n<LinkName>").append(esc(dbfrom + "_" + db)).append("</LinkName>\n");
                for (String link : links)
                    b.append("<Link><Id>").append(link).append("</Id></Link>\n");
                b.append("</LinkSetDb>\n");
            }
            b.append("</LinkSet>\n");
        }
        return b.append("</eLinkResult>\n").toString();
    }

    private Set<String> links(String from, String to, String id) {
        Set<String> links = new TreeSet<String>();
        String[] source = record(from, id);
        for (String[] r : records) {
            if (!r[0].equals(to))
                continue;
            if (from.equals("taxonomy") ? r[3].equals(id)
                    : !to.equals(from) && source != null && (linked(source, r[1]) || linked(r, id)))
                links.add(r[1]);
        }
        if (to.equals("taxonomy") && source != null)
            links.add(source[3]);
        return links;
    }

    private static boolean linked(String[] record, String gi) {
        return record.length > 6 && Arrays.asList(record[6].split(",")).contains(gi);
    }

    private String efetch(String db, String ids, String rettype) {
        String set = dataSet(db);
        if (set == null || ids == null)
            return "Error: invalid db name or no ids";
        StringBuilder b = new StringBuilder();
        if (set.equals("taxonomy")) {
            b.append("<?xml version=\"1.0\" ?>\n<TaxaSet>");
            for (String id : ids.split(",")) {
                String[] t = taxa.get(id.trim());
                if (t == null)
                    continue;
                b.append("<Taxon>\n");
                taxon(b, t, "    ", true);
                b.append("    <LineageEx>\n");
                for (String[] a : lineage(t)) {
                    b.append("        <Taxon>\n");
                    taxon(b, a, "            ", false);
                    b.append("        </Taxon>\n");
                }
                b.append("    </LineageEx>\n</Taxon>\n");
            }
            return b.append("\n</TaxaSet>\n").toString();
        }
        // The GenBank text built below holds only LOCUS, DEFINITION, ACCESSION, VERSION, SOURCE,
        // ORGANISM and ORIGIN. NCBI's flat files also carry sections such as REFERENCE and
        // FEATURES, and their LOCUS line has more fields.
        boolean genBank = Arrays.asList("gb", "gbwithparts", "gp").contains(rettype);
        for (String id : ids.split(",")) {
            String[] r = record(set, id.trim());
            if (r == null)
                continue;
            String seq = r[5];
            if (!genBank) {
                b.append(">gi|").append(r[1]).append("|gb|").append(r[2]).append("| ").append(r[4]).append('\n');
                for (int i = 0; i < seq.length(); i += 70)
                    b.append(seq.substring(i, Math.min(seq.length(), i + 70)).toUpperCase()).append('\n');
                b.append('\n');
                continue;
            }
            String[] organism = taxa.get(r[3]);
            StringBuilder lineage = new StringBuilder();
            for (String[] a : lineage(organism))
                lineage.append(lineage.length() > 0 ? "; " : "").append(a[6]);
            b.append(String.format("LOCUS       %-16s%12d %s%n", accession(r), seq.length(), r[0].equals("protein") ? "aa" : "bp"));
            b.append("DEFINITION  ").append(r[4]).append(".\nACCESSION   ").append(accession(r)).append('\n');
            b.append("VERSION     ").append(r[2]).append("  GI:").append(r[1]).append('\n');
            b.append("SOURCE      ").append(organism[6]).append(organism.length > 7 ? " (" + organism[7] + ")" : "").append('\n');
            b.append("  ORGANISM  ").append(organism[6]).append("\n            ").append(lineage).append(".\nORIGIN\n");
            for (int i = 0; i < seq.length(); i += 60) {
                b.append(String.format("%9d", i + 1));
                for (int j = i; j < Math.min(seq.length(), i + 60); j += 10)
                    b.append(' ').append(seq.substring(j, Math.min(seq.length(), j + 10)).toLowerCase());
                b.append('\n');
            }
            b.append("//\n\n");
        }
        return b.toString();
    }

    private static void taxon(StringBuilder b, String[] t, String indent, boolean full) {
        b.append(indent).append("<TaxId>").append(t[0]).append("</TaxId>\n");
        b.append(indent).append("<ScientificName>").append(esc(t[6])).append("</ScientificName>\n");
        if (full) {
            if (t.length > 7)
                b.append(indent).append("<OtherNames>\n").append(indent).append("    <GenbankCommonName>").append(esc(t[7]))
                        .append("</GenbankCommonName>\n").append(indent).append("</OtherNames>\n");
            b.append(indent).append("<ParentTaxId>").append(t[1]).append("</ParentTaxId>\n");
        }
        b.append(indent).append("<Rank>").append(esc(t[2])).append("</Rank>\n");
        if (full) {
            b.append(indent).append("<Division>").append(esc(t[3])).append("</Division>\n");
            b.append(indent).append("<GeneticCode>\n").append(indent).append("    <GCId>").append(t[4]).append("</GCId>\n")
                    .append(indent).append("</GeneticCode>\n");
            b.append(indent).append("<MitoGeneticCode>\n").append(indent).append("    <MGCId>").append(t[5]).append("</MGCId>\n")
                    .append(indent).append("</MitoGeneticCode>\n");
        }
    }

    /** The ancestors from just below the root down to the parent. */
    private List<String[]> lineage(String[] t) {
        List<String[]> lineage = new ArrayList<String[]>();
        for (String[] a = taxa.get(t[1]); a != null && !a[0].equals("1"); a = taxa.get(a[1]))
            lineage.add(0, a);
        return lineage;
    }

    private String blast(Map<String, List<String>> p) {
        if ("Put".equals(one(p, "CMD")))
            return put(p);
        BlastJob job = jobs.get(one(p, "RID"));
        if (job == null)
            return info("    Status=UNKNOWN");
        if (job.error != null)
            return "<html><body>\n<p id=\"blastErr\">" + esc(job.error) + "</p>\n</body></html>\n";
        if (System.currentTimeMillis() - job.start < RTOE * 1000L)
            return info("    Status=WAITING");
        if (job.xml == null)
            return info("    Status=FAILED");
        return "XML".equals(one(p, "FORMAT_TYPE")) ? job.xml : info("    Status=READY");
    }

    private String put(Map<String, List<String>> p) {
        BlastJob job = new BlastJob();
        String database = one(p, "DATABASE");
        if (!BLAST_DATABASES.contains(database))
            job.error = "Database " + database + " is not a BLAST database here; use one of " + BLAST_DATABASES;
        else
            job.xml = search(one(p, "PROGRAM"), database, number(one(p, "WORD_SIZE"), 11), number(one(p, "MAX_NUM_SEQ"), 100), one(p, "QUERY"));
        String rid = Long.toString(job.start, 36).toUpperCase() + "R" + (++rids);
        // Jobs stay in this map for the life of the server, while NCBI discards BLAST results
        // after a while.
        jobs.put(rid, job);
        return info("    RID = " + rid, "    RTOE = " + RTOE);
    }

    /** The BlastOutput XML, or null when a query record has no sequence letters. */
    private String search(String program, String database, int wordSize, int max, String query) {
        // blastx and tblastn queries are compared letter by letter as written, without the
        // translation NCBI performs; the program name only picks which kind of record is searched.
        String kind = program.equals("blastp") || program.equals("blastx") ? "protein" : "nucleotide";
        List<String[]> queries = new ArrayList<String[]>();
        for (String line : (query == null ? "" : query).split("\n")) {
            if (line.startsWith(">") || queries.isEmpty())
                queries.add(new String[]{line.startsWith(">") ? line.substring(1).trim() : "Query_1", ""});
            if (!line.startsWith(">"))
                queries.get(queries.size() - 1)[1] += line.replaceAll("[^A-Za-z]", "");
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\"?>\n<BlastOutput>\n");
        x.append("  <BlastOutput_program>").append(esc(program)).append("</BlastOutput_program>\n");
        x.append("  <BlastOutput_db>").append(esc(database)).append("</BlastOutput_db>\n  <BlastOutput_iterations>\n");
        for (int q = 0; q < queries.size(); q++) {
            final String seq = queries.get(q)[1];
            if (seq.isEmpty())
                return null;
            x.append("    <Iteration>\n      <Iteration_iter-num>").append(q + 1).append("</Iteration_iter-num>\n");
            x.append("      <Iteration_query-def>").append(esc(queries.get(q)[0])).append("</Iteration_query-def>\n");
            x.append("      <Iteration_query-len>").append(seq.length()).append("</Iteration_query-len>\n      <Iteration_hits>\n");
            final Map<String[], int[]> shared = new HashMap<String[], int[]>();
            List<String[]> hits = new ArrayList<String[]>();
            // A hit is any record of that kind that shares an exact stretch of at least WORD_SIZE
            // letters with the query, and hits are ranked by that stretch's length. NCBI instead
            // scores gapped alignments.
            for (String[] r : records) {
                if (r[0].equals(kind)) {
                    shared.put(r, longestShared(seq, r[5]));
                    if (shared.get(r)[0] >= wordSize)
                        hits.add(r);
                }
            }
            Collections.sort(hits, new Comparator<String[]>() {
                public int compare(String[] a, String[] b) {
                    return shared.get(b)[0] - shared.get(a)[0];
                }
            });
            for (int h = 0; h < Math.min(max, hits.size()); h++) {
                String[] r = hits.get(h);
                int[] s = shared.get(r);
                x.append("        <Hit>\n          <Hit_num>").append(h + 1).append("</Hit_num>\n");
                x.append("          <Hit_id>gi|").append(r[1]).append("|gb|").append(r[2]).append("|</Hit_id>\n");
                x.append("          <Hit_def>").append(esc(r[4])).append("</Hit_def>\n");
                x.append("          <Hit_accession>").append(accession(r)).append("</Hit_accession>\n");
                x.append("          <Hit_len>").append(r[5].length()).append("</Hit_len>\n          <Hit_hsps>\n            <Hsp>\n");
                x.append("              <Hsp_query-from>").append(s[1] - s[0] + 1).append("</Hsp_query-from>\n");
                x.append("              <Hsp_query-to>").append(s[1]).append("</Hsp_query-to>\n");
                x.append("              <Hsp_hit-from>").append(s[2] - s[0] + 1).append("</Hsp_hit-from>\n");
                x.append("              <Hsp_hit-to>").append(s[2]).append("</Hsp_hit-to>\n");
                // Each HSP is that single exact stretch, so identity always equals alignment
                // length. No bit score or E-value is written, unlike NCBI's BlastOutput XML.
                x.append("              <Hsp_identity>").append(s[0]).append("</Hsp_identity>\n");
                x.append("              <Hsp_align-len>").append(s[0]).append("</Hsp_align-len>\n");
                x.append("              <Hsp_qseq>").append(seq.substring(s[1] - s[0], s[1])).append("</Hsp_qseq>\n");
                x.append("              <Hsp_hseq>").append(r[5].substring(s[2] - s[0], s[2])).append("</Hsp_hseq>\n");
                x.append("            </Hsp>\n          </Hit_hsps>\n        </Hit>\n");
            }
            x.append("      </Iteration_hits>\n    </Iteration>\n");
        }
        return x.append("  </BlastOutput_iterations>\n</BlastOutput>\n").toString();
    }

    /** The longest stretch both share, case-insensitive: {length, end in a, end in b}. */
    private static int[] longestShared(String a, String b) {
        a = a.toLowerCase();
        b = b.toLowerCase();
        int[] best = {0, 0, 0};
        int[] previous = new int[b.length() + 1];
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            for (int j = 1; j <= b.length(); j++) {
                if (a.charAt(i - 1) == b.charAt(j - 1)) {
                    current[j] = previous[j - 1] + 1;
                    if (current[j] > best[0])
                        best = new int[]{current[j], i, j};
                }
            }
            previous = current;
        }
        return best;
    }

    private static String info(String... lines) {
        StringBuilder b = new StringBuilder("<html><body>\n<!--QBlastInfoBegin\n");
        for (String line : lines)
            b.append(line).append('\n');
        return b.append("QBlastInfoEnd\n-->\n</body></html>\n").toString();
    }

    /** taxonomy, nucleotide (also as nuccore) or protein; null for any other db. */
    private static String dataSet(String db) {
        if ("nuccore".equals(db))
            return "nucleotide";
        return Arrays.asList("taxonomy", "nucleotide", "protein").contains(db) ? db : null;
    }

    private String[] record(String set, String gi) {
        for (String[] r : records) {
            if (r[0].equals(set) && r[1].equals(gi))
                return r;
        }
        return null;
    }

    /** Each record's id to the words a search matches: its accessions alone, or all its words. */
    private Map<Long, Set<String>> index(String set, boolean accessionsOnly) {
        Map<Long, Set<String>> index = new TreeMap<Long, Set<String>>();
        if (set.equals("taxonomy")) {
            for (String[] t : taxa.values())
                index.put(Long.valueOf(t[0]), new HashSet<String>(accessionsOnly ? Collections.<String>emptyList()
                        : words(t[6] + " " + (t.length > 7 ? t[7] : ""))));
            return index;
        }
        for (String[] r : records) {
            if (!r[0].equals(set))
                continue;
            Set<String> w = new HashSet<String>(Arrays.asList(r[2].toLowerCase(), accession(r).toLowerCase()));
            if (!accessionsOnly)
                w.addAll(words(r[4] + " " + taxa.get(r[3])[6]));
            index.put(Long.valueOf(r[1]), w);
        }
        return index;
    }

    private static String accession(String[] record) {
        return record[2].replaceAll("\\.\\d+$", "");
    }

    private static List<String> words(String s) {
        List<String> words = new ArrayList<String>();
        for (String w : s.toLowerCase().split("[^a-z0-9_.]+")) {
            if (!w.isEmpty())
                words.add(w);
        }
        return words;
    }

    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++)
            previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++)
                current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1,
                        previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            previous = current;
        }
        return previous[b.length()];
    }

    private static int number(String value, int otherwise) {
        return value == null ? otherwise : Integer.parseInt(value.trim());
    }

    private static String one(Map<String, List<String>> p, String name) {
        List<String> values = p.get(name);
        return values == null ? null : values.get(0);
    }

    private static void parse(String query, Map<String, List<String>> p) throws IOException {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!p.containsKey(name))
                p.put(name, new ArrayList<String>());
            p.get(name).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static class BlastJob {
        final long start = System.currentTimeMillis();
        String error;
        String xml;
    }

}

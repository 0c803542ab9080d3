/*
 * Looks up the taxonomy id of the first argument, fetches that taxon with its ancestors and prints
 * the lineage from the top down. It then submits the second argument as a single BLAST query,
 * polls once a second until the job stops waiting, prints each hit id from the fetched XML and
 * deletes the job.
 */
import de.unijena.bioinf.scheduler.Job;

import epos.ncbi.DefaultNcbiService;
import epos.ncbi.NcbiFetchTaxa;
import epos.ncbi.NcbiSearchTaxonomy;
import epos.ncbi.NcbiService;
import epos.ncbi.NcbiTaxon;
import epos.ncbi.blast.NcbiBlastJob;
import epos.ncbi.blast.NcbiBlastQuery;
import epos.ncbi.blast.NcbiBlastScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/**
 * Prints the lineage of a taxon name, then BLASTs a sequence and prints the hits' ids.
 * Usage: NcbiExample NAME SEQUENCE
 */
public class NcbiExample {

    public static void main(String[] args) throws Exception {
        NcbiService service = new DefaultNcbiService("you@example.org", "NcbiExample");
        // A name with no match has no entry in the returned map, so taxId would be null.
        String taxId = service.execute(new NcbiSearchTaxonomy(args[0])).get(args[0]);
        Map<String, NcbiTaxon> taxa = service.execute(new NcbiFetchTaxa(new String[]{taxId}));
        String lineage = "";
        // Prepending each parent's name builds the lineage from the root down, and the walk stops
        // at the first parent id missing from the fetched map.
        for (NcbiTaxon taxon = taxa.get(taxId); taxon != null; taxon = taxa.get(taxon.getParentID()))
            lineage = taxon.getScientificName().getName() + (lineage.isEmpty() ? "" : "; " + lineage);
        System.out.println(args[0] + " (" + taxId + "): " + lineage);

        NcbiBlastScheduler scheduler = new NcbiBlastScheduler(service);
        NcbiBlastJob job = new NcbiBlastJob(Collections.singleton(new NcbiBlastQuery("query", args[1])));
        scheduler.submit(job);
        while (scheduler.list().get(0).getState().contains(Job.State.Waiting))
            Thread.sleep(1000);
        File results = Files.createTempDirectory("blast").toFile();
        scheduler.fetchResults(job, results);
        for (String line : Files.readAllLines(new File(results, "blast.xml").toPath()))
            if (line.contains("<Hit_id>"))
                System.out.println("hit: " + line.trim().replaceAll("</?Hit_id>", ""));
        scheduler.delete(job);
    }

}

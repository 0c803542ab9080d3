/*
 * Contract that NcbiRequest implementations call back into: contact identity, endpoint URLs, the
 * shared SOAP stub, and execute for running nested requests. It also holds database name
 * constants.
 */
package epos.ncbi;

import gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceStub;

import java.net.URL;

import org.apache.axis2.AxisFault;

public  interface NcbiService {

    /**
     * The URLs DefaultNcbiService starts with.
     */
    String DEFAULT_NCBI_URL = "http://www.ncbi.nlm.nih.gov/sites/entrez?cmd=retrieve&db=";

    /**
     * Ends in "?" because NcbiFetchSequences and NcbiFetchTaxa append "db=" straight after it.
     */
    String DEFAULT_NCBI_FETCH_URL = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?";


    /**
     * The database NcbiSearchTaxonomy searches.
     */
    public static String DB_TAXONOMY = "taxonomy";

    public static String DB_NUCLEOTIDE = "nucleotide";

    public static String DB_PROTEIN = "protein";

    public final static String[] DB_ALL = new String[]{
            "pubmed",
            "protein",
            "nucleotide",
            "nuccore",
            "nucgss",
            "nucest",
            "structure",
            "genome",
            "biosystems",
            "books",
            "cancerchromosomes",
            "cdd",
            "gap",
            "domains",
            "gene",
            "genomeprj",
            "gensat",
            "geo",
            "gds",
            "homologene",
            "journals",
            "mesh",
            "ncbisearch",
            "nlmcatalog",
            "omia",
            "omim",
            "pepdome",
            "pmc",
            "popset",
            "probe",
            "proteinclusters",
            "pcassay",
            "pccompound",
            "pcsubstance",
            "snp",
            "sra",
            "taxonomy",
            "toolkit",
            "unigene",
            "unists"
    };

    /**
     * Holds names that DB_ALL lacks, such as "nr", "swissprot", "pdb" and "refseq_protein".
     */
    public final static String[] DB_ALL_GENOMIC = new String[]{

            "nr",
            "nucleotide",
            "nuccore",
            "nucgss",
            "nucest",
            "genome",
            "cancerchromosomes",
            "cdd",
            "gap",
            "domains",
            "gene",
            "genomeprj",
            "homologene",
            "refseq_protein",
            "swissprot",
           "pat",
           "pdb",
           "env_nr",
           "pepdome",
           "proteinclusters",
           "snp",
          "unigene"

    };


    public String getEMail();

    public String getToolName();

    public URL getDisclaimer();

    /**
     * The ESearch, ELink and ESpell requests all call through this stub; building it can throw
     * AxisFault.
     */
    public EUtilsServiceStub getEUtilsService() throws AxisFault;

    public String getNcbiUrl();

    public String getNcbiFetchUrl();

    /**
     * Runs request.get with this service; DefaultNcbiService throttles only requests whose
     * isRequest is true.
     */
    public <T> T execute(NcbiRequest<T> request) throws Exception ;


}

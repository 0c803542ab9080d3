/*
 * Constants for the NCBI BLAST URL interface: the service base URL, job status values, program
 * names and patterns for key=value lines in a QBlast info block.
 */
package epos.ncbi.blast;

import java.util.regex.Pattern;

public interface NcbiBlast {
    /* examples:
   http://www.ncbi.nlm.nih.gov/blast/Blast.cgi?QUERY=NM_006732.2&DATABASE=nr&CMD=Put&PROGRAM=blastn
   http://www.ncbi.nlm.nih.gov/blast/Blast.cgi?SERVICE=plain&REPEATS=50&INPUT_TYPE=fasta&HITLIST_SIZE=500&AUTO_FORMAT=Automatic&I_THRESH=0.001&MATRIX_NAME=BLOSUM62&DATABASE=nr&CMD=Put&...
    */
    public static final String DEFAULT_SERVICE_URL = "http://www.ncbi.nlm.nih.gov/blast/Blast.cgi?";

    public static enum JobStatus {
        Waiting, Ready, Failed, Unknown, Error
    }

    public static enum Program {
        /**
         * These two print a URL fragment instead of their name, e.g. megablast prints
         * blastn&MEGABLAST=on, adding a parameter after the program value.
         */
        blastn, blastp, blastx, tblastx, tblastn, megablast("blastn&MEGABLAST=on"), rpsblast("blastp&SERVICE=rpsblast");

        private String cmd;

        Program() {
        }

        Program(String cmd) {
            this.cmd = cmd;
        }

        @Override
        public String toString() {
            if (cmd != null) {
                return cmd;
            } else
                return super.toString();
        }
    }

    /* precompiled patterns for parsing QBlast Info Entries */
    public static final Pattern statusPattern = Pattern.compile(".*Status.*=(.*).*");
    /**
     * Greedy matching puts the text after the last '=' in group 1, untrimmed: 'RTOE = 30' gives '
     * 30'.
     */
    public static final Pattern ridPattern = Pattern.compile(".*RID.*=(.*).*");
    public static final Pattern rtoePattern = Pattern.compile(".*RTOE.*=(.*).*");
}

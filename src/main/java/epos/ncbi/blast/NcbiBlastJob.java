/*
 * Describes one NCBI BLAST submission as a scheduler Job: a non-empty query set plus program,
 * database, maximum target sequences, word size and expect threshold. The shorter constructors
 * chain to the full one with blastn, nr, 100, 11 and 10, and every constructor creates a fresh
 * temporary working directory in which the scheduler later places the job's log and error files.
 */
package epos.ncbi.blast;

import de.unijena.bioinf.scheduler.Job;
import de.unijena.bioinf.scheduler.Scheduler;
import de.unijena.bioinf.scheduler.utils.FileUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class NcbiBlastJob extends Job {

	private Set<NcbiBlastQuery> queries;
	/**
	 * These initial values are always overwritten, since each constructor ends in the full one.
	 */
	private NcbiBlast.Program program = NcbiBlast.Program.blastn;
	private String database = "nr";
	private int maxtargetseqs = 100;
	private int wordsize = 11;
	private int expectThreshold = 10;
	
	private static final long serialVersionUID = 5966506501486783534L;

	public NcbiBlastJob(Set<NcbiBlastQuery> queries) {
		this(queries, NcbiBlast.Program.blastn);
	}

	public NcbiBlastJob(Set<NcbiBlastQuery> queries, NcbiBlast.Program program) {
		this(queries, program, "nr", 100, 11, 10);
	}

	public NcbiBlastJob(Set<NcbiBlastQuery> queries, NcbiBlast.Program program, String database, int maxtargetseqs, int wordsize, int expectThreshold) {
		if (queries == null || program == null || database == null) {
			throw	new NullPointerException();
		}
		if (queries.size() == 0) {
			throw new IllegalArgumentException("You have to provide at least one query");
		}
		this.queries = queries;
		this.program = program;
		this.database = database;
		this.maxtargetseqs = maxtargetseqs;
		this.wordsize = wordsize;
		this.expectThreshold = expectThreshold;
		try {
			// A failed directory creation surfaces as an unchecked RuntimeException, so no job
			// exists without a working directory.
			setWorkingDirectory(FileUtils.createTempDir("ncbiJob-").getAbsolutePath());
		} catch (IOException e) {
			throw new RuntimeException("cannot create working directory", e);
		}
	}

	public Set<NcbiBlastQuery> getQueries() {
		// Callers get a read-only view; changes to the set passed in still show through.
		return Collections.unmodifiableSet(queries);
	}

	public NcbiBlast.Program getProgramm() {
		return program;
	}

	public String getDatabase() {
		return database;
	}

	public int getMaxtargetseqs() {
		return maxtargetseqs;
	}

	public int getExpectThreshold() {
		return expectThreshold;
	}

	public int getWordsize() {
		return wordsize;
	}

	@Override
	public void prepare(Scheduler scheduler) {
		// nothing to do
	}

	@Override
	public String getLogFile() {
		return super.getLogFile();
	}

	@Override
	public String getErrorFile() {
		return super.getErrorFile();
	}

}

package epos.ncbi;

/**
 * 
 * static convenience functions for NCBI interaction
 * 
 *
 */
public class NcbiUtils {

	/**
	 * @param service
	 * @param db
	 * @param ids
	 * @return web URL to an NCBI entry
	 * @throws NullPointerException if db or ids is null
	 */
	public static String getWebURL(NcbiService service, String db, String... ids) {
		// A null service also throws, from getNcbiUrl().
		if (db == null || ids == null) {
			throw new NullPointerException();
		}
		// Example: ids "1","2" with db "nucleotide" give the service URL +
		// "nucleotide&list_uids=1,2". With no ids the URL ends in "&list_uids=".
		StringBuffer sb = new StringBuffer(service.getNcbiUrl());
		sb.append(db).append("&list_uids=");
		for (int i=0; i < ids.length; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(ids[i]);
		}
		return sb.toString();
	}

	/**
	 * Gives a simple heuristic to detect, if a blast search searches against
	 * protein databases
	 * 
	 * @param programmName name of the blast tool used 
	 * @param blastDBName name of the NCBI db that was blasted against
	 * @return true if blasted against a protein database, otherwise false
	 */
	public static boolean isProteinBlastSearch(String programmName,String blastDBName ){
		// blastn is never counted as a protein search, even against a listed database. Null
		// arguments throw NullPointerException.
		if(	(blastDBName.equalsIgnoreCase("nr")
		|| 	blastDBName.equalsIgnoreCase("refseq")
		||	blastDBName.equalsIgnoreCase("swissprot")
		||	blastDBName.equalsIgnoreCase("pat")
		||	blastDBName.equalsIgnoreCase("pdb")
		|| 	blastDBName.equalsIgnoreCase("month")
		||	blastDBName.equalsIgnoreCase("env_nr"))
		&& !programmName.equalsIgnoreCase("blastn"))
			return true;
		else
			return false;
	}

	/**
	 * The gi number, if present, is extracted from the blastID string.
	 * @param id
	 * @return gi number, if present, null otherwise
	 */
	public static String extractGIIDFromBlastID(String id) {
		if (! id.contains("gi|")) {
			return null;
		}
		// Example: "gi|12345|ref|NM_1|" yields "12345". "gi|12345" with no closing bar yields
		// "12345" too.
		int st = id.indexOf("gi|") + 3;
		int ed = id.indexOf("|", st);
		if (ed == -1) {
			return id.substring(st);
		} else {
			return id.substring(st, ed);
		}
	}

	/**
	 * Returns the matching database string.
	 * <code>null</code> is returned, if no matching
	 * string can be found.
	 * 
	 * @param dbName the database description string
	 * @return the matching database string and null if none can be found
	 */
	public static String checkDatabase(String dbName) {
		// Exact matches against DB_ALL come first. They only succeed if those entries are lower
		// case.
		String lowerName = dbName.toLowerCase();
		for (String name : NcbiService.DB_ALL) {
			if (lowerName.equals(name)) {
				return name;
			}
		}
		// Substring checks run in order and the first hit wins. Any name containing "nr" maps to
		// nucleotide even if it also contains "protein".
		if (lowerName.contains("nr")) {
			return "nucleotide";
		} else if (lowerName.contains("est_others")) {
			// this is still in nucleotide db
			return "nucleotide";
		} else if (lowerName.contains("protein") || lowerName.contains("refseq")) {
			return "protein";
		} else if (lowerName.contains("genome")) {
			return "genome";
		} else if (lowerName.contains("gene")) {
			return "gene";
		} else if (lowerName.contains("snp")) {
			return "snp";
		}
		return null;
	}

}

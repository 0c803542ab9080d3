/*
 * Asks NCBI for the state of one BLAST request by fetching its CMD=Get page and scanning it line
 * by line. Only Status lines between the QBlastInfoBegin and QBlastInfoEnd markers count, and the
 * first one decides the result. The first blastErr paragraph met is kept for getErrorString and
 * turns an otherwise undecided result into Error rather than Unknown.
 */
package epos.ncbi.blast;

import epos.ncbi.NcbiRequest;
import epos.ncbi.NcbiService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NcbiBlastJobStatus implements NcbiRequest<NcbiBlast.JobStatus> {

	/**
	 * Lines are matched one at a time, so only an error paragraph that opens and closes on one
	 * line is found.
	 */
	static Pattern errorPattern = Pattern.compile(".*<p id=\"blastErr\">(.*)</p>.*", Pattern.DOTALL);

	private String jobID;
	private String errorString;

	public NcbiBlastJobStatus(String jobID) {
		if (jobID == null)
			throw new NullPointerException();
		this.jobID = jobID;
	}

	@Override
	public NcbiBlast.JobStatus get(NcbiService service) throws Exception {
		if (jobID == null) {
			return null;
		}
		BufferedReader in = null;
		// Cleared per call so a reused request reports no stale error.
		errorString = null;
		try {
			String fetchURL = NcbiBlast.DEFAULT_SERVICE_URL
				+ "RID=" + jobID + "&CMD=Get"
				+ "&EMAIL=" + service.getEMail()
				+ "&TOOL=" + service.getToolName();

			in = new BufferedReader(new InputStreamReader(new URL(fetchURL).openStream()));

			boolean inInfoSection = false;
			String line;
			while ((line = in.readLine()) != null){
				if (errorString == null) {
					errorString = errorString(line);
				}
				if (line.contains("QBlastInfoBegin")) {
					inInfoSection = true;
				}
				if (line.contains("QBlastInfoEnd")) {
					inInfoSection = false;
				}
				if (inInfoSection) {
					String statusString = matchStatus(line);
					if (statusString != null) {
						if (statusString.equals("WAITING")) return NcbiBlast.JobStatus.Waiting;
						if (statusString.equals("READY")) return NcbiBlast.JobStatus.Ready;
						if (statusString.equals("UNKNOWN")) return NcbiBlast.JobStatus.Unknown;
						if (statusString.equals("FAILED")) return NcbiBlast.JobStatus.Failed;
						// A status other than the four known words stops reading; the result then
						// depends only on whether an error was seen.
						break;
					}
				}
			}
		} finally {
			if(in != null) {
				in.close();
			}
		}
		return (errorString != null) ? NcbiBlast.JobStatus.Error : NcbiBlast.JobStatus.Unknown;
	}

	String matchStatus(String line) {
		Matcher matcher = NcbiBlast.statusPattern.matcher(line);
		if (matcher.matches()) {
			return matcher.group(1).trim();
		}
		return null;
	}

	public String getErrorString() {
		return errorString;
	}

	@Override
	public boolean isRequest() {
		return true;
	}

	public static String errorString(String line) {
		// try <p id="blastErr">
		Matcher matcher = errorPattern.matcher(line);
		if (matcher.matches()) {
			return matcher.group(1).trim();
		}
		return null;
	}
}

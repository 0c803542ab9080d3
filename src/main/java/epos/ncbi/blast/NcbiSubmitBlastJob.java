/*
 * Submits a BLAST job and returns the request id (RID) that the service assigns to it. get builds
 * a form body from the job's settings and its queries in FASTA form, then POSTs it. It scans the
 * reply's QBlastInfo block for the RID and RTOE values using the patterns in NcbiBlast. The
 * returned id is the kind of value NcbiFetchBlastResult sends as RID.
 */
package epos.ncbi.blast;

import epos.ncbi.NcbiRequest;
import epos.ncbi.NcbiService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;

public class NcbiSubmitBlastJob implements NcbiRequest<String> {
	
	private NcbiBlastJob job;
	
	
	public NcbiSubmitBlastJob(NcbiBlastJob job) {
		this.job = job;
	}
	
	@Override
	public String get(NcbiService service) throws Exception {
		String db = job.getDatabase();
		
		// The database name "nucleotide" is sent as "nr"; any other name is passed through
		// unchanged.
		if(db.equals("nucleotide")) {
			db = "nr";
		} 
		
		// The POST goes to the service URL without its last character.
		String ncbi = NcbiBlast.DEFAULT_SERVICE_URL.substring(0, NcbiBlast.DEFAULT_SERVICE_URL.length()-1);
		
		String fetchURL = "EMAIL="+service.getEMail()+"&TOOL="+service.getToolName()+"&CMD=Put&DATABASE="+db+
				"&PROGRAM="+job.getProgramm()+
				"&MAX_NUM_SEQ="+job.getMaxtargetseqs()+
				"&WORD_SIZE="+job.getWordsize()+
				"&EXPECT=1e-"+job.getExpectThreshold()+
				"&QUERY=";
		StringBuffer q = new StringBuffer();
		// i counts the queries so far: it gives a newline before every record but the first, and
		// it names unnamed queries, so an unnamed second query becomes ">1".
		int i = 0;
		for(NcbiBlastQuery blastQuery : job.getQueries()) {
			if(i>0)
				q.append("\n");
			q.append(">");
			if(blastQuery.getName()!=null)
				q.append(blastQuery.getName());
			else
				q.append(i);
			q.append("\n");
			q.append(blastQuery.getSequence());
			i++;
		}
		// Only the query text is URL-encoded; the other values are appended as they are.
		fetchURL+=URLEncoder.encode(q.toString(), "UTF-8");
		
		BufferedReader reader = null;
		
		URL url = new URL(ncbi);		
		URLConnection connection = url.openConnection();
	    connection.setDoOutput(true);
				
	    OutputStreamWriter writer = null;
	    
	    String rid = null;
	    String rtoe = null;
	    
		try {
			// send the parameters as POST body
			writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write(fetchURL);
			writer.flush();
			
		    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		 
		    String l;
		    
		    boolean ininfo = false;
		    
		    while( (l=reader.readLine()) != null) {
		    	
		    	// The Begin line is matched along with the rest of the block, while the End line
		    	// is skipped.
		    	if(l.contains("QBlastInfoBegin")) {
		    		ininfo = true;
		    	} else if(l.contains("QBlastInfoEnd")) {
		    		ininfo = false;
		    	}
		    	
		    	if(!ininfo)
		    		continue;
		    	
		    	String rid_s = matchRID(l);
		    	
		    	if(rid_s != null)
		    		rid = rid_s;
		    	
		    	String rtoe_s = matchRTOE(l);
		    	
		    	if(rtoe_s != null)
		    		rtoe = rtoe_s;
		    	
		    	
		    	// Reading stops once both values are found; rtoe is collected but never returned.
		    	if(rid != null && rtoe != null)
		    		break;
		    }
		    
	    } finally {
	    	if(writer != null)
	    		writer.close();
	    	if(reader != null)
		    	reader.close();
	    }
		
	    if(rid == null) {
	    	throw new NullPointerException("Unable to get Blast JOB ID for submitted Job!");
	    }
	    	
		return rid;
	}
	
	/**
	 * matches() requires the whole line to fit the pattern; its first group is returned trimmed.
	 */
	String matchRID(String line) {
		Matcher matcher = NcbiBlast.ridPattern.matcher(line);		
		if(matcher.matches()) {
			return matcher.group(1).trim();
		}
		return null;
	}
	
	String matchRTOE(String line) {
		Matcher matcher = NcbiBlast.rtoePattern.matcher(line);
		if(matcher.matches()) {
			return matcher.group(1).trim();
		}
		return null;
	}

	@Override
	public boolean isRequest() {
		return true;
	}

}

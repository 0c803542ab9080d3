/*
 * Downloads the finished BLAST result for a job id and saves only its XML document to a temporary
 * file, which get returns. The request is a GET on NcbiBlast.DEFAULT_SERVICE_URL with the job id,
 * the XML format and the service's email and tool name.
 */
package epos.ncbi.blast;

import epos.ncbi.NcbiRequest;
import epos.ncbi.NcbiService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;

public class NcbiFetchBlastResult implements NcbiRequest<File> {

	private String jobId;
	
	public NcbiFetchBlastResult(String jobId) {
		if(jobId == null)
			throw new NullPointerException();
		
		this.jobId = jobId;
	}
	

	@Override
	public File get(NcbiService service) throws Exception {
		String fetchURL = NcbiBlast.DEFAULT_SERVICE_URL+"RID="+jobId+"&CMD=Get"+
				"&FORMAT_TYPE=XML"+
				"&SHOW_OVERVIEW=no"+
				"&EMAIL="+service.getEMail()+"&TOOL="+service.getToolName();
		
		BufferedInputStream in = null;
		BufferedWriter writer = null;
		
		File tempFile = null;
		
		try {			
			in = new BufferedInputStream(new URL(fetchURL).openStream());
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// If the response has no line with the XML declaration, nothing is copied and the
			// returned file stays empty.
			tempFile = File.createTempFile("epos_blastresults", ".xml");
			writer = new BufferedWriter(new FileWriter(tempFile));
			String l;
			boolean inXML = false;
			
			// copy only the XML document part of the response into the temp file
			while ( (l=reader.readLine()) != null) {
				// Only the declaration line is trimmed, so whitespace before it is not copied.
				if(l.contains("<?xml version=\"1.0\"?>")) {
					inXML = true;
					l=l.trim();
				}
				if(inXML) {
					writer.write(l);
					writer.write("\n");
				}
				// This check runs after the write, so the closing tag line is kept, and anything
				// after it is skipped.
				if(l.contains("</BlastOutput>")) {
					inXML = false;
					break;
				}
				
			}
			reader.close();
			writer.close();	
		} finally {
			if(in != null)
				in.close();
			if(writer != null)
				writer.close();
		}
	
		return tempFile;
	}

	@Override
	public boolean isRequest() {
		return true;
	}

}

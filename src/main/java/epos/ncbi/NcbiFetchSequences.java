/*
 * Downloads sequence records for a list of ids from the service's efetch URL into a file and
 * returns that file. get builds the query from the service's tool name and email, the database,
 * the comma-joined ids and a rettype chosen by FetchType, and write2File then streams the response
 * to disk. Without a target, a temp file is created and marked for deletion at exit; it is stored
 * in target, so later calls write to that same file. Any failure is wrapped in a RuntimeException.
 */
package epos.ncbi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NcbiFetchSequences implements NcbiRequest<File> {

    public static enum FetchType {Fasta,GenBank,GenPept,GenBankParts};

    /**
     * The first entry is the database used by the shorter constructors.
     */
    public static String[] DATABASES = new String[]{"nucleotide", "protein", "gene", "genome", "nuccore","nucest","nucgss","popset","snp"};

    private String[] ids;

    private FetchType type;

    private File target;

    private String database = DATABASES[0];

    public NcbiFetchSequences(String[] ids, FetchType type) {
        this(ids, type, null);
    }

    public NcbiFetchSequences(String[] ids, FetchType type, File target) {
        this(ids, type, target, DATABASES[0]);
    }

    public NcbiFetchSequences(String[] ids, FetchType type, File target, String database) {
        this.ids = ids;
        this.type = type;
        this.target = target;
        this.database = database;
    }

    public boolean isRequest() {
        return true;
    }

    public File get(NcbiService service) throws Exception {
        try {

            if (target == null) {
            target =  File.createTempFile("Epos-ncbi-seq",".epos");
            target.deleteOnExit();
            }

            // Parameters are appended with no separator, so the fetch URL must end where the query
            // starts, as the default ending in "?" does; e.g. ids {"A1","B2"} with GenBank give
            // "...db=nucleotide&tool=t&email=e&id=A1,B2&retmode=text&rettype=gb". Values are
            // appended without URL encoding.
            StringBuffer b = new StringBuffer(service.getNcbiFetchUrl());

            b.append("db=" + database);
            b.append("&tool=" + service.getToolName());
            b.append("&email=" + service.getEMail());
            b.append("&id=");
            for (int i = 0; i < ids.length; i++) {
                if (i != 0)
                    b.append(",");
                b.append(ids[i]);

            }

            b.append("&retmode=text");
            // A null type falls back to Fasta and is stored back into the field; the default
            // branch also serves Fasta.
            if (type == null)
                type = FetchType.Fasta;
            switch (type) {
                case GenBank:
                    b.append("&rettype=gb");
                    break;
                case GenBankParts:
                    b.append("&rettype=gbwithparts");
                    break;
                case GenPept:
                    b.append("&rettype=gp");
                    break;
                default:
                    b.append("&rettype=fasta");
                    break;
            }

            write2File(new URL(b.toString()), target);

            return target;

    }
    catch (Exception e) {
        throw new RuntimeException("Error while downloading sequnces :" + e.getMessage(), e);
    }
    }

     /**
      * Refuses a directory, creates the file if it is missing, then copies the URL stream in 4 KB
      * chunks, replacing any earlier content; output is closed before input.
      */
     static void write2File(URL url, File file) throws IOException {

         if (file.isDirectory())
            throw new RuntimeException("unable to write URL to Direcory " + file.getAbsolutePath());

            if (!file.exists())
                file.createNewFile();

            FileOutputStream out = null;
            InputStream in = null;

            try {
                in = url.openStream();
                out = new FileOutputStream(file);


                byte[] buff = new byte[4096];
                int len = 0;
                // read returns -1 at the end and may fill less than the buffer, so only len bytes
                // are written each time.
                while (-1 != (len = in.read(buff))) {
                    out.write(buff, 0, len);

                }

            }
            finally {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            }



    }

}

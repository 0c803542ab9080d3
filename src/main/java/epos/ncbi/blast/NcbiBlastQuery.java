package epos.ncbi.blast;

import java.io.Serializable;

/**
 * One query sequence of a BLAST job. A null name is labelled by its index on submit.
 */
public class NcbiBlastQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String sequence;

	public NcbiBlastQuery(String name, String sequence) {
		this.name = name;
		this.sequence = sequence;
	}

	public String getName() {
		return name;
	}

	public String getSequence() {
		return sequence;
	}

}

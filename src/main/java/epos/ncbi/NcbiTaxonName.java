package epos.ncbi;

import java.io.Serializable;

/**
 * One name of a taxon. Fields are package-private and are set directly by the parser.
 */
public class NcbiTaxonName implements Serializable {

    private static final long serialVersionUID = 1L;

    String name;

    String type;

    String classCDE;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getClassCDE() {
        return classCDE;
    }

    @Override
    public String toString() {
        return "NcbiTaxonName{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", classCDE='" + classCDE + '\'' +
                '}';
    }

}

/*
 * Serializable record of one taxonomy node, pointing to its parent through parentID. The fields
 * are package-visible and only hidden has a setter, so its values are written by code in
 * epos.ncbi. Extra names are kept in a list created on the first addName, and getOtherNames
 * exposes it read-only.
 */
package epos.ncbi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NcbiTaxon  implements Serializable {

    /**
     * Kept fixed, so serialized forms stay readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 6257063775369915744L;

    NcbiTaxonName scientificName;

    String parentID = null;

    String id;

    String division;

    String rank;

    String geneticCode;

    String mitoGeneticCode;

    boolean hidden;

    List<NcbiTaxonName> otherNames;

    public void addName(NcbiTaxonName name)  {
        // Created with room for one, on the first name only.
        if (otherNames == null)
           otherNames = new ArrayList<NcbiTaxonName>(1);
        otherNames.add(name);
       }

    public NcbiTaxonName getScientificName() {
        return scientificName;
    }



    public String getParentID() {
        return parentID;
    }

    public String getId() {
        return id;
    }

    public String getDivision() {
        return division;
    }

    public String getRank() {
        return rank;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean b) {
        hidden = b;
    }

   public String getGeneticCode() {
        return geneticCode;
    }

    public String getMitoGeneticCode() {
        return mitoGeneticCode;
    }

    public List<NcbiTaxonName> getOtherNames() {
      if (otherNames == null)
          return Collections.emptyList();
        // A read-only view of the live list, so later addName calls show through it.
        return Collections.unmodifiableList(otherNames);
    }

    @Override
    public String   toString() {
        // hidden and both genetic codes are left out of this text.
        return "NcbiTaxon{" +
                "scientificName=" + scientificName +
                ", parentID='" + parentID + '\'' +
                ", id='" + id + '\'' +
                ", division='" + division + '\'' +
                ", rank='" + rank + '\'' +
                ", otherNames=" + otherNames +
                '}';
    }

}

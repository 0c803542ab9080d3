/*
 * Runs an ELink from ids in a source database to a target database and returns, for each source
 * id, the distinct Link records found. The database names can first be normalized through
 * NcbiUtils.checkDatabase. A non-empty error in the result raises a RuntimeException. When the
 * result has link sets, every requested id first maps to null and is then replaced by a list for
 * each usable set; with no link sets, the map is empty.
 */
package epos.ncbi;

import gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NcbiSearchLinks implements NcbiRequest<Map<String,List<NcbiSearchLinks.Link>>>{

    private  String sourceDB;

    private  String targetDB;

    private  String[] ids;

    /**
     * When true, get replaces sourceDB and targetDB with checkDatabase's results and keeps them in
     * the fields, so a repeated call checks the replaced names.
     */
    private boolean validateDatabases;

    public NcbiSearchLinks(String sourceDB, String targetDB,boolean validateDatabases, String... ids) {
        this.sourceDB = sourceDB;
        this.targetDB = targetDB;
        this.validateDatabases = validateDatabases;
        this.ids = ids;
    }

    public Map<String,List<Link>> get(NcbiService ncbiService) throws Exception {
        // The nulls are checked here, not at construction.
        if (ids == null || sourceDB == null || targetDB == null)
            throw new NullPointerException();

        if (validateDatabases) {
           sourceDB = NcbiUtils.checkDatabase(sourceDB);
           targetDB = NcbiUtils.checkDatabase(targetDB);
        }

        EUtilsServiceStub.ELinkRequest req = new EUtilsServiceStub.ELinkRequest();
        req.setEmail(ncbiService.getEMail());
        req.setTool(ncbiService.getToolName());
        req.setDbfrom(sourceDB);
        req.setDb(targetDB);
        req.setId(ids);
        EUtilsServiceStub.ELinkResult res = ncbiService.getEUtilsService().run_eLink(req);
        String error = res.getERROR();
        if (error !=null && error.length() > 0) {
            throw new RuntimeException("Error while searching for taxon links: " + error );
        }
        HashMap<String,List<Link>> r = new HashMap<String,List<Link>>();
        // E.g. ids {"1","2"} with a usable set only for "1" give {"1"=[links], "2"=null}.
        if (res.getLinkSet() != null && res.getLinkSet().length != 0)  {

        for (String id : ids)
             r.put(id,null);

        for (int i = 0; i < res.getLinkSet().length; i++) {
            EUtilsServiceStub.LinkSetType type = res.getLinkSet()[i];
            // A set is used only if it has an id and its first LinkSetDb has links. The loop below
            // reads every later LinkSetDb that has links.
            if (type != null && type.getIdList() != null && type.getIdList().getId() != null
                    && type.getIdList().getId().length != 0 && type.getLinkSetDb() != null
                     && type.getLinkSetDb().length != 0 && type.getLinkSetDb()[0].getLink() != null
                     && type.getLinkSetDb()[0].getLink().length != 0) {
                // Only the first id in a set's id list is taken as the source.
                EUtilsServiceStub.IdType sourceID = type.getIdList().getId()[0];
                if  (sourceID == null)
                   continue;
                List<Link> targetlinks = new ArrayList<Link>();
                EUtilsServiceStub.LinkSetDbType[] linkDBs = type.getLinkSetDb();
                for (int j = 0; j < linkDBs.length; j++) {
                    EUtilsServiceStub.LinkSetDbType linkDB = linkDBs[j];

                    EUtilsServiceStub.LinkTypeE[] links = linkDB.getLink();
                    if (links == null)
                        continue;
                    for (EUtilsServiceStub.LinkTypeE link : links) {
                        // Each Link takes the set's dbFrom and the LinkSetDb's dbTo, name and
                        // info; both ids come from toString.
                        Link ncbiLink = new Link(type.getDbFrom(),linkDB.getDbTo(),sourceID.toString(),link.getId().toString(),linkDB.getLinkName(),linkDB.getInfo());
                        // contains uses Link.equals, which ignores info, so links that differ only
                        // in info are kept once, as the first one met.
                        if  (!targetlinks.contains(ncbiLink))
                           targetlinks.add(ncbiLink);
                    }
                }
                // The key comes from getString, and it replaces the null entry set above for the
                // same id.
                r.put(sourceID.getString(),targetlinks);
            }

        }
        }

              return r;
    }

    public boolean isRequest() {
        return true;
    }

    /**
     * One link from a source id to a target id, with the link name and info of its LinkSetDb;
     * equality and hashing use every field but info.
     */
    public static class Link {

        private String sourceDB;

        private String targetDB;

        private String sourceID;

        private String targetID;

        private String linkType;

        private String info;

        Link(String sourceDB, String targetDB, String sourceID, String targetID, String linkType, String info) {
            this.sourceDB = sourceDB;
            this.targetDB = targetDB;
            this.sourceID = sourceID;
            this.targetID = targetID;
            this.linkType = linkType;
            this.info = info;
        }

        public String getSourceDB() {
            return sourceDB;
        }

        public String getTargetDB() {
            return targetDB;
        }

        public String getSourceID() {
            return sourceID;
        }

        public String getTargetID() {
            return targetID;
        }

        public String getLinkType() {
            return linkType;
        }

        public String getInfo() {
            return info;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Link link = (Link) o;

            // info is not compared, and hashCode leaves it out too, so equal links always hash
            // alike.
            if (linkType != null ? !linkType.equals(link.linkType) : link.linkType != null) return false;
            if (sourceDB != null ? !sourceDB.equals(link.sourceDB) : link.sourceDB != null) return false;
            if (sourceID != null ? !sourceID.equals(link.sourceID) : link.sourceID != null) return false;
            if (targetDB != null ? !targetDB.equals(link.targetDB) : link.targetDB != null) return false;
            if (targetID != null ? !targetID.equals(link.targetID) : link.targetID != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the fields with multiplier 31; a null field adds 0.
            int result = sourceDB != null ? sourceDB.hashCode() : 0;
            result = 31 * result + (targetDB != null ? targetDB.hashCode() : 0);
            result = 31 * result + (sourceID != null ? sourceID.hashCode() : 0);
            result = 31 * result + (targetID != null ? targetID.hashCode() : 0);
            result = 31 * result + (linkType != null ? linkType.hashCode() : 0);
            return result;
        }
    }

}

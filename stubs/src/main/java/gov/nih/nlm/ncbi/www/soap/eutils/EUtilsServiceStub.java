/*
 * Stand-in for NCBI's generated E-utilities SOAP client, which no registry serves: only the
 * members this project calls. It sends the same requests to NCBI's E-utilities URL interface
 * and reads the XML replies with the JDK's parser.
 */
package gov.nih.nlm.ncbi.www.soap.eutils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis2.AxisFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EUtilsServiceStub {

    private static final String EUTILS_URL = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/";

    /**
     * This stub sets up nothing here and opens a new URL connection on each call. An Axis2
     * generated stub's constructor builds its service client for the SOAP endpoint at this point.
     */
    public EUtilsServiceStub() throws AxisFault {
    }

    public ESearchResult run_eSearch(ESearchRequest req) throws AxisFault {
        Element root = get("esearch.fcgi", "tool", req.tool, "email", req.email, "db", req.db,
                "term", req.term, "field", req.field, "retmax", req.retMax);
        ESearchResult res = new ESearchResult(root);
        Element idList = child(root, "IdList");
        if (idList != null) {
            List<Element> ids = children(idList, "Id");
            String[] values = new String[ids.size()];
            for (int i = 0; i < values.length; i++)
                values[i] = ids.get(i).getTextContent().trim();
            res.idList = new IdListType<String>(values);
        }
        return res;
    }

    public ESpellResult run_eSpell(ESpellRequest req) throws AxisFault {
        Element root = get("espell.fcgi", "tool", req.tool, "email", req.email, "db", req.db, "term", req.term);
        ESpellResult res = new ESpellResult(root);
        res.correctedQuery = text(root, "CorrectedQuery");
        return res;
    }

    public ELinkResult run_eLink(ELinkRequest req) throws AxisFault {
        List<String> params = new ArrayList<String>(Arrays.asList(
                "tool", req.tool, "email", req.email, "dbfrom", req.dbfrom, "db", req.db));
        if (req.id != null) {
            for (String id : req.id) {
                params.add("id");
                params.add(id);
            }
        }
        Element root = get("elink.fcgi", params.toArray(new String[params.size()]));
        ELinkResult res = new ELinkResult(root);
        List<Element> sets = children(root, "LinkSet");
        res.linkSet = new LinkSetType[sets.size()];
        for (int i = 0; i < sets.size(); i++) {
            Element set = sets.get(i);
            LinkSetType type = new LinkSetType();
            type.dbFrom = text(set, "DbFrom");
            Element idList = child(set, "IdList");
            if (idList != null)
                type.idList = new IdListType<IdType>(ids(children(idList, "Id")));
            List<Element> dbs = children(set, "LinkSetDb");
            type.linkSetDb = new LinkSetDbType[dbs.size()];
            for (int j = 0; j < dbs.size(); j++) {
                Element db = dbs.get(j);
                LinkSetDbType dbType = new LinkSetDbType();
                dbType.dbTo = text(db, "DbTo");
                dbType.linkName = text(db, "LinkName");
                dbType.info = text(db, "Info");
                List<Element> links = children(db, "Link");
                dbType.link = new LinkTypeE[links.size()];
                for (int k = 0; k < links.size(); k++) {
                    dbType.link[k] = new LinkTypeE();
                    dbType.link[k].id = ids(children(links.get(k), "Id"))[0];
                }
                type.linkSetDb[j] = dbType;
            }
            res.linkSet[i] = type;
        }
        return res;
    }

    /**
     * GETs the utility with the non-null parameters, given as name, value pairs, and parses the
     * reply.
     */
    private static Element get(String utility, String... params) throws AxisFault {
        try {
            StringBuilder url = new StringBuilder(EUTILS_URL).append(utility);
            char sep = '?';
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    url.append(sep).append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                    sep = '&';
                }
            }
            InputStream in = new URL(url.toString()).openStream();
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new AxisFault("E-utilities request failed: " + e.getMessage(), e);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag))
                found.add((Element) n);
        }
        return found;
    }

    private static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    private static IdType[] ids(List<Element> elements) {
        IdType[] ids = new IdType[elements.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new IdType();
            ids[i].string = elements.get(i).getTextContent().trim();
        }
        return ids;
    }

    static class Request {
        String tool;
        String email;
        String db;
        String term;

        public void setTool(String tool) {
            this.tool = tool;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setDb(String db) {
            this.db = db;
        }

        public void setTerm(String term) {
            this.term = term;
        }
    }

    /** An ERROR element anywhere in the reply gives getERROR(); null without one. */
    static class Result {
        private String error;

        Result(Element root) {
            NodeList errors = root.getElementsByTagName("ERROR");
            if (errors.getLength() > 0)
                error = errors.item(0).getTextContent().trim();
        }

        public String getERROR() {
            return error;
        }
    }

    public static class ESearchRequest extends Request {
        String field;
        String retMax;

        public void setField(String field) {
            this.field = field;
        }

        public void setRetMax(String retMax) {
            this.retMax = retMax;
        }
    }

    public static class ESearchResult extends Result {
        IdListType<String> idList;

        ESearchResult(Element root) {
            super(root);
        }

        public IdListType<String> getIdList() {
            return idList;
        }
    }

    public static class ESpellRequest extends Request {
    }

    public static class ESpellResult extends Result {
        String correctedQuery;

        ESpellResult(Element root) {
            super(root);
        }

        public String getCorrectedQuery() {
            return correctedQuery;
        }
    }

    public static class ELinkRequest extends Request {
        String dbfrom;
        String[] id;

        public void setDbfrom(String dbfrom) {
            this.dbfrom = dbfrom;
        }

        public void setId(String[] id) {
            this.id = id;
        }
    }

    public static class ELinkResult extends Result {
        LinkSetType[] linkSet;

        ELinkResult(Element root) {
            super(root);
        }

        public LinkSetType[] getLinkSet() {
            return linkSet;
        }
    }

    public static class IdListType<T> {
        private T[] id;

        IdListType(T[] id) {
            this.id = id;
        }

        public T[] getId() {
            return id;
        }
    }

    public static class LinkSetType {
        String dbFrom;
        IdListType<IdType> idList;
        LinkSetDbType[] linkSetDb;

        public String getDbFrom() {
            return dbFrom;
        }

        public IdListType<IdType> getIdList() {
            return idList;
        }

        public LinkSetDbType[] getLinkSetDb() {
            return linkSetDb;
        }
    }

    public static class LinkSetDbType {
        String dbTo;
        String linkName;
        String info;
        LinkTypeE[] link;

        public String getDbTo() {
            return dbTo;
        }

        public String getLinkName() {
            return linkName;
        }

        public String getInfo() {
            return info;
        }

        public LinkTypeE[] getLink() {
            return link;
        }
    }

    public static class LinkTypeE {
        IdType id;

        public IdType getId() {
            return id;
        }
    }

    public static class IdType {
        String string;

        public String getString() {
            return string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

}

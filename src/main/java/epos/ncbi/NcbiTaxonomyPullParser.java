/*
 * Reads NCBI taxonomy XML with an XmlPullParser into a map from taxon id to NcbiTaxon, filling
 * entries already in the map instead of duplicating them. parse tracks the last start tag and, on
 * a non-tag event while that tag is Taxon, hands over to parseTaxon, which reads fields until the
 * matching Taxon end tag and stores the result in taxa. parseTaxon passes LineageEx to
 * parseLineage, which calls parseTaxon again for each ancestor, and OtherNames to parseNames and
 * parseName. All helpers share one parser and the taxa field, and each consumes events up to its
 * own closing tag, so the caller resumes right after that element.
 */
package epos.ncbi;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * PullParser for the XML data from the NCBI taxonomy db.
 *
 */
class NcbiTaxonomyPullParser {

	/**
	 * Replaced by the caller's map when parse gets one; otherwise taxa from successive parse calls
	 * on the same instance collect here.
	 */
	Map<String, NcbiTaxon> taxa = new HashMap<String, NcbiTaxon>();

	Map<String, NcbiTaxon> parse(InputStream input, Map<String, NcbiTaxon> taxaMap) throws Exception {
		// Input is always decoded as UTF-8, whatever encoding the XML declaration names.
		return parse(new InputStreamReader(input, "UTF-8"), taxaMap);
	}

	Map<String, NcbiTaxon> parse(Reader reader, Map<String, NcbiTaxon> taxaMap) throws Exception {
		if (taxaMap != null) {
			taxa = taxaMap;
		}
		String tagName = "";
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(reader);
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				tagName = parser.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				tagName = "";
			} else if (tagName.equals("Taxon")) {
				parseTaxon(parser);
			}
			eventType = parser.next();
		}
		return taxa;
	}

	private NcbiTaxon parseTaxon(XmlPullParser parser) throws Exception {
		String tagName = "";
		int eventType = parser.next();
		NcbiTaxon taxon = new NcbiTaxon();
		// A nested Taxon inside LineageEx is consumed by its own parseTaxon call, so the first
		// Taxon end tag seen here closes this taxon.
		while (eventType != XmlPullParser.END_DOCUMENT && tagName != null) {
			if (eventType == XmlPullParser.START_TAG) {
				tagName = parser.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				tagName = "";
				if (parser.getName().equals("Taxon")) {
					tagName = null; // end loop
				}
			} else if (tagName.equals("TaxId")) {
				taxon.id = parser.getText();
				// A taxon already in the map becomes the target for the remaining fields; anything
				// read before TaxId stays on the discarded new object.
				NcbiTaxon existing = taxa.get(taxon.id);
				if (existing != null) {
					taxon = existing;
				}
			} else if (tagName.equals("ScientificName")) {
				NcbiTaxonName name = new NcbiTaxonName();
				name.name = parser.getText();
				name.type = "ScientificName";
				taxon.scientificName = name;
			} else if (tagName.equals("ParentTaxId")) {
				taxon.parentID = parser.getText();
			} else if (tagName.equals("Rank")) {
				taxon.rank = parser.getText();
			} else if (tagName.equals("Division")) {
				taxon.division = parser.getText();
			} else if (tagName.equals("LineageEx")) {
				parseLineage(parser);
			} else if (tagName.equals("OtherNames")) {
				parseNames(taxon, parser);
			} else if (tagName.equals("GCId")) {
				taxon.geneticCode = parser.getText();
			} else if (tagName.equals("MGCId")) {
				taxon.mitoGeneticCode = parser.getText();
			}
			eventType = parser.next();
		}
		// Without a TaxId element the taxon is stored under a null key, which HashMap permits.
		taxa.put(taxon.id, taxon);
		return taxon;
	}

	private void parseNames(NcbiTaxon taxon, XmlPullParser parser) throws Exception {
		String tagName = "";
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT && tagName != null) {
			if (eventType == XmlPullParser.START_TAG) {
				tagName = parser.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				tagName = "";
				if (parser.getName().equals("OtherNames")) {
					tagName = null; // end loop
				}
			} else if (tagName.equals("Name")) {
				NcbiTaxonName name = parseName(parser);
				taxon.addName(name);
			} else if (!tagName.equals("")) {
				// any other tag is stored as a name with the tag name as its type
				NcbiTaxonName name = new NcbiTaxonName();
				name.type = tagName;
				name.name = parser.getText();
				taxon.addName(name);
			}
			eventType = parser.next();
		}
	}

	private NcbiTaxonName parseName(XmlPullParser parser) throws Exception {
		String tagName = "";
		int eventType = parser.next();
		NcbiTaxonName name = new NcbiTaxonName();
		while (eventType != XmlPullParser.END_DOCUMENT && tagName != null) {
			if (eventType == XmlPullParser.START_TAG) {
				tagName = parser.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				tagName = "";
				if (parser.getName().equals("Name")) {
					tagName = null; // end loop
				}
			} else if (tagName.equals("ClassCDE")) {
				name.classCDE = parser.getText();
			} else if (tagName.equals("DispName")) {
				name.name = parser.getText();
			}
			eventType = parser.next();
		}
		return name;
	}

	private void parseLineage(XmlPullParser parser) throws Exception {
		String tagName = "";
		int eventType = parser.next();
		NcbiTaxon taxon = null;
		while (eventType != XmlPullParser.END_DOCUMENT && tagName != null) {
			if (eventType == XmlPullParser.START_TAG) {
				tagName = parser.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				tagName = "";
				if (parser.getName().equals("LineageEx")) {
					tagName = null; // end loop
				}
			} else if (tagName.equals("Taxon")) {
				NcbiTaxon current = parseTaxon(parser);
				// Lineage taxa are listed in order, so each one without its own ParentTaxId gets
				// the id of the one before it: for A, B, C with no parent ids, B points to A and C
				// to B, while A keeps null.
				if (taxon != null && current.parentID == null) {
					current.parentID = taxon.id;
				}
				taxon = current;
			}
			eventType = parser.next();
		}
	}

}

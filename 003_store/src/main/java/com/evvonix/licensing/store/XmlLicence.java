/*
 * Reads an encrypted XML licence file and answers questions about what it allows.
 * openRestrictionsStore decrypts the file into memory, parses it, and keeps the document's first
 * node in restrictions. The per-feature queries walk that tree along a dot-separated id, one name
 * attribute per level, and parse the attribute they find as a number. The licensee, licensor and
 * note queries read attributes of the first node itself, and getRestrictions lists child names.
 * Every query must run after a successful open; before that they return false, 0, null or an empty
 * array.
 */
package com.evvonix.licensing.store;

import com.evvonix.licensing.LicensingObjectFactory;
import com.evvonix.licensing.decrypt.Decrypter;
import com.evvonix.licensing.iLicenseInformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlLicence implements LicensingObjectFactory.iLicenseValidator, iLicenseInformer{
	
	/**
	 * Holds the document's first child node once a store has been opened; it stays null until
	 * then, and every query tests it first.
	 */
	private Node restrictions;
	private final String NAME_ATTRIBUTE_NAME = "name";
	private final String NAME_DELIMITER = ".";
	private final String VALID_UNTIL_ATTRIBUTE_NAME = "validUntil";
	private final String DELAY_ATTRIBUTE_NAME = "delay";
	private final String UPTIME_LIMIT_ATTRIBUTE_NAME = "uptimeLimit";
	private final String DATA_COUNT_LIMIT_ATTIBUTE_NAME = "dataCountMax";
	private String restrictionsStorePath;
	
	
	public void setRestrictionsStorePath(String restrictionsStorePath){
		this.restrictionsStorePath = restrictionsStorePath;
	}
	public String getRestrictionsStorePath(){
		return restrictionsStorePath;
	}
	
	/**
	 * Open the Licence file at the configured restrictions store path.
	 * @throws Exception
	 */
	public void openRestrictionsStore() throws Exception{
		// The path must have been set first, since new File(null) throws NullPointerException.
		openRestrictionsStore(new File(restrictionsStorePath));
	}
	/**
	 * Open the Licence file passed to this function and remember its path as the restrictions store path.
	 * @param restrictionsStore
	 * @throws Exception
	 */
	public void openRestrictionsStore(File restrictionsStore) throws Exception {
		// The path is recorded before decrypting and parsing, so it is updated even if a later
		// step throws.
		this.restrictionsStorePath = restrictionsStore.getAbsolutePath();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		DocumentBuilder db = dbf.newDocumentBuilder();

		// resolve external entities to empty content so parsing never
		// needs an internet connection
		db.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				return new InputSource(new StringReader(""));
			}
		});
		
		//first let's decrypt the licence file
		InputStream in = new FileInputStream(restrictionsStore);
		// The whole decrypted licence is buffered in memory and then handed to the parser as a
		// byte stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Decrypter dec = new Decrypter();
		dec.decrypt(in, out);
		
		//Now we need to parse the decrypted restriction
		//document
		Document dom = db.parse(new ByteArrayInputStream(out.toByteArray()));
		restrictions = dom.getFirstChild();
	}
	
	@Override
	public boolean isAllowed(String id) {
		if(restrictions == null) return false;
			// validUntil is compared with System.currentTimeMillis(), so it is read as epoch
			// milliseconds; a missing value denies access, and a non-numeric one throws
			// NumberFormatException.
			String expTime = getAttributeForId(id,VALID_UNTIL_ATTRIBUTE_NAME);
			if(expTime == null) return false;
			return Long.parseLong(expTime) > System.currentTimeMillis();
	}
	@Override
	public long getValidUntil(String id){
		if(restrictions == null) return 0;
		String expTime = getAttributeForId(id,VALID_UNTIL_ATTRIBUTE_NAME);
		if(expTime == null) return 0;
		return Long.parseLong(expTime);
	}
	
	/**
	 * Walks one tree level per id segment, reading attrName on each node it matches, so a value
	 * found deeper replaces one found higher up. For "app.export" it matches the child named
	 * "app", then that node's child named "export". If "export" is absent, it returns whatever was
	 * read at "app", or null.
	 */
	private String getAttributeForId(String id, String attrName){
		Node n = restrictions;
		String[] splits = id.split("[.]");
		String attr = null;
		for (String i : splits) {
			for (int j = 0; j < n.getChildNodes().getLength(); j++) {
				NamedNodeMap attributes = n.getChildNodes().item(j).getAttributes();
				
				// Text and other non-element children have no attribute map, so they are skipped
				// here.
				Node name = (attributes == null ? null : attributes.getNamedItem(NAME_ATTRIBUTE_NAME));
				
				if (name != null && name.getNodeValue().equals(i)) {
					//we found it
					// get the requested attribute
					n = n.getChildNodes().item(j);
		
					// attr is not cleared when a matched node lacks the attribute, so the value
					// from an ancestor carries down.
					if(n.getAttributes() != null && n.getAttributes().getNamedItem(attrName) != null){
						attr = n.getAttributes().getNamedItem(attrName).getNodeValue();
						
					}
						
					break;
					
				}
				// No child at this level matched the segment, so the search stops with the value
				// gathered so far.
				if(j == n.getChildNodes().getLength() - 1) return attr;
			}
		}
		return attr;
	}
	
	@Override
	public long getDelay(String id) {
		if(restrictions == null) return 0;
		// Like getValidUntil, a missing attribute yields 0 and a non-numeric one throws
		// NumberFormatException.
		String delay = getAttributeForId(id, "delay");
		if(delay == null) return 0;
		return Long.parseLong(delay);
	}

	@Override
	public long getUptimeMaximum(String id) {
		if(restrictions == null) return 0;
		String uptimeLimit = getAttributeForId(id, "uptimeLimit");
		if(uptimeLimit == null) return 0;
		return Long.parseLong(uptimeLimit);
	}

	@Override
	public int getMaxCount(String id) {
		if(restrictions == null) return 0;
		// Parsed as an int, so a value outside the int range throws NumberFormatException.
		String dataCountMax = getAttributeForId(id, "dataCountMax");
		if(dataCountMax == null) return 0;
		return Integer.parseInt(dataCountMax);
	}

	@Override
	public String getCompositeId(String scope, String id, String... ids) {
		// Joins the parts with dots, for example scope "app", id "export", ids {"pdf"} gives
		// "app.export.pdf"; an empty scope or id is left out, so scope "" gives "export.pdf".
		String composite = scope + NAME_DELIMITER + id;
		if(scope.isEmpty()) composite = id;
		if(id.isEmpty()) composite = scope;
		
		for (String i : ids) {
			composite += NAME_DELIMITER + i;
		}
		return composite;
	}
	private static final String LICENSEE_ATTRIBUTE_NAME = "licensee";
	private static final String LICENSOR_ATTRIBUTE_NAME = "licensor";
	private static final String NOTE_ATTRIBUTE_NAME = "note";

	@Override
	public String getLicensee() {
		if(restrictions == null) return null;
		// These values are read from the first node itself, not from any restriction beneath it.
		NamedNodeMap attributes = restrictions.getAttributes();
		Node node = attributes.getNamedItem(LICENSEE_ATTRIBUTE_NAME);
		return node == null ? null : node.getNodeValue();
	}

	@Override
	public String getLicensor() {
		if(restrictions == null) return null;
		NamedNodeMap attributes = restrictions.getAttributes();
		Node node = attributes.getNamedItem(LICENSOR_ATTRIBUTE_NAME);
		return node == null ? null : node.getNodeValue();
	}

	@Override
	public String getNote() {
		if(restrictions == null) return null;
		NamedNodeMap attributes = restrictions.getAttributes();
		Node node = attributes.getNamedItem(NOTE_ATTRIBUTE_NAME);
		return node == null ? null : node.getNodeValue();
	}

	private String[] getRestrictions(Node node){
		if(node == null) return new String[0];
		List<String> result = new LinkedList<String>();
		// Only direct children are listed; their own children are not visited.
		for(int j=0; j < node.getChildNodes().getLength() ; j++ ) {
			NamedNodeMap attributes = node.getChildNodes().item(j).getAttributes();
			Node name = (attributes == null ? null : attributes.getNamedItem(NAME_ATTRIBUTE_NAME));
			if(name != null) result.add(name.getNodeValue());
		}
		return result.toArray(new String[result.size()]);
	}
	@Override
	public String[] getRestrictions() {
		return getRestrictions(restrictions);
}

	@Override
	public String[] getRestrictions(String scope) {
		if(restrictions == null) return new String[0];
		// Only the first direct child whose name equals scope is used; if none matches, an empty
		// array is returned.
		for(int i=0 ; i <restrictions.getChildNodes().getLength() ; i++) {
			NamedNodeMap attributes = restrictions.getChildNodes().item(i).getAttributes();
			Node name = (attributes == null ? null : attributes.getNamedItem(NAME_ATTRIBUTE_NAME));
			if(name != null && name.getNodeValue().equals(scope)){
				List<String> result = new LinkedList<String>();
				// This local variable hides the field, which is why the field is reached through
				// this.restrictions.
				NodeList restrictions = this.restrictions.getChildNodes().item(i).getChildNodes();
				for(int j = 0; j < restrictions.getLength();j++){
					NamedNodeMap attrs = restrictions.item(j).getAttributes();
					Node n = (attrs == null ? null : attrs.getNamedItem(NAME_ATTRIBUTE_NAME));
					if(n!= null)result.add(n.getNodeValue());
				}
				return result.toArray(new String[result.size()]);
			}
		}
		return new String[0];
	}
}

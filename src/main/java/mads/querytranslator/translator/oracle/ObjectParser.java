package mads.querytranslator.translator.oracle;

import java.util.HashSet;
import java.util.Iterator;

import mads.querytranslator.translator.TranslatorCore;
import mads.querytranslator.utils.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Helper class that translates the MADS structure of objects
 * into the Structure related classes.
 * It maps the corresponding original document XML from the query into the
 * transformed document and into the corresponding mapping document.
 */
public class ObjectParser {

	private XMLUtils classXMLUtils = new XMLUtils(ObjectParser.class);
	private TranslatorCore    core;
	private        XMLUtils xmlUtils;
	private TemporalAttrParser temporalAttrParser;

	public ObjectParser(TranslatorCore core) {
		this.core  = core;
		xmlUtils = classXMLUtils.getNewInstance(this);
		temporalAttrParser = new TemporalAttrParser(core);
	}

	/**
	 * Parses an objectref Element into a StructureEntity
	 * @param objectref element w/ objectref tagname
	 * @return the new Structure Entity
	 */
	public StructureEntity parseObject(Element objectref) throws Exception {
		// get id and corresponding elements from the three XML
		String id             = objectref.getAttribute("id");
		// name in the original document
		Element original      = core.getOrigElemForId(id);
		String name           = original.getAttribute("name");
		// name in the translated document
		String qname          = core.getTransElemForId(id).getAttribute("name");

		StructureEntity obj = new StructureEntity(name, qname);

		NodeList rstamps = original.getElementsByTagName("rstampref");
		for (int i = 0; i < rstamps.getLength(); i++) {
			// only the object's own rstamps, not those of its attributes
			if (rstamps.item(i).getParentNode() == original)
				obj.addRstamp( ((Element) rstamps.item(i)).getAttribute("idref") );
		}
		// An object without rstamps is treated as valid in every rstamp of the schema.
		if (obj.getRstamps().isEmpty()) {
			// no rstamps on the object: use all rstamps of the schema
			NodeList all_rstamps = core.getOriginalSchemaDocument().getElementsByTagName("rstamp");
			for (int i = 0; i < all_rstamps.getLength(); i++) {
				obj.addRstamp( ((Element) all_rstamps.item(i)).getAttribute("id") );
			}
		}

		// derive all attributes belonging to super types
		addSuperTypeAttr(original, obj);

		// add the object's attributes
		Element propertiesNode = xmlUtils.getFirstNamedElement(original,"typeproperties");
		if (propertiesNode != null) {
			xmlUtils.applyElementsFunction(propertiesNode,"attribute",obj,"fillAttributes");
			addLifecycle(propertiesNode,obj);
			addGeometry(propertiesNode,obj);
		}

		return obj;
	}

	private void addSuperTypeAttr(Element original, StructureEntity obj) throws Exception {
		Element supertypesNode = xmlUtils.getFirstNamedElement(original,"osupertypes");
		if (supertypesNode != null) {
			// get the reference of the super type
			String superTypeId = xmlUtils.getFirstElement(supertypesNode).getAttribute("idref");
			Element superType = core.getOrigElemForId(superTypeId);

			// add the super type's super type's attributes
			addSuperTypeAttr(superType,obj);

			// add the super type's attributes
			Element propertiesNode = xmlUtils.getFirstNamedElement(superType,"typeproperties");
			if (propertiesNode != null) {
				xmlUtils.applyElementsFunction(propertiesNode,"attribute",obj,"fillAttributes");
				addLifecycle(propertiesNode,obj);
			}
		}

	}

	/**
	 * Creates the attributes and appends it to the object.
	 * Called through xmlUtils.applyElementsFunction to each attribute element.
	 */
	public void fillAttributes(Object o, Element attr) throws Exception {
		Structure obj = (Structure) o;

		/* In this method, we need to handle two conversions:
		 * 1) attributes that were renamed take their correct
		 *    name from the newname entries
		 * 2) to translate the MADS structure into our structure,
		 *    we convert multi-valued attributes into complex
		 *    attribute structures
		 */

		// Use the translated attribute directly if there is one.
		HashSet rstamps = new HashSet();
		String name            = attr.getAttribute("name");
		Element qAttrNode      = core.getTransElemForId(attr.getAttribute("id"));
		if (qAttrNode != null) {
			String qname           = qAttrNode.getAttribute("name");
			String firstQueryID    = attr.getAttribute("id");

			NodeList childList = attr.getChildNodes();
			// collect the rstamps of the attribute
			for (int i = childList.getLength() - 1; i >= 0; i--) {
				if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					if (((Element) childList.item(i)).getTagName().equals("rstampref"))
						rstamps.add( ((Element) childList.item(i)).getAttribute("idref") );
				}
			}

			Element attrDeclaration;
			attrDeclaration = xmlUtils.getFirstNamedElement(attr,"attributedeclaration");
			// With a direct translation, only the first attributedeclaration is used, and it gets
			// every rstamp of the attribute.
			createAttribute(name, qname, firstQueryID, attrDeclaration,rstamps,obj);

		}
		//otherwise we have to find the attribute that has been renamed
		else {
			NodeList new_attrs     = core.getCorrespElemForId(attr.getAttribute("id")).getElementsByTagName("newname");
			NodeList childList     = attr.getChildNodes();
			int attr_count = 0;
			// In a renamed attribute, the rstamprefs seen since the previous attributedeclaration
			// belong to the next declaration, and the n-th declaration takes the n-th newname. For
			// example, children rstampref A, decl, rstampref B, decl give the first declaration
			// {A} with newname 0 and the second {B} with newname 1.
			for (int i = 0, length = childList.getLength(); i < length; i++) {
				Node node = childList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element child = (Element) node;
					if (child.getTagName().equals("rstampref")) {
						rstamps.add( child.getAttribute("idref") );
					}
					else if (child.getTagName().equals("attributedeclaration")) {
						Element correspElem = (Element) new_attrs.item(attr_count);

						Element queryAttr = core.getTransElemForId( correspElem.getAttribute("idref") );

						String qname = queryAttr.getAttribute("name");
						String queryID   = queryAttr.getAttribute("id");

						createAttribute(name, qname, queryID , child,rstamps,obj);

						attr_count++;
						// Clearing here keeps one declaration's rstamps from leaking into the
						// next.
						rstamps.clear();
					}
				}
			}
		}
	}

	private void createAttribute(String name, String qname, String queryID, Element attrDeclaration, HashSet rstamps, Structure obj) throws Exception {
		StructureAttribute attr = new StructureAttribute(name, qname);

 		// An attribute without its own rstamps inherits those of the enclosing structure, which
 		// were set before the attributes were filled.
 		if (!rstamps.isEmpty()) {
			Iterator it = rstamps.iterator();
			while (it.hasNext()) {
				attr.addRstamp( (String) it.next() );
			}
		}
		else {
			//inherit the rstamps from the current object

			attr.addRstamps( obj.getRstamps() );
		}

		// read min and max cardinalities
		Element cardinalityNode  = xmlUtils.getNamedChildElement(attrDeclaration,"cardinality");
		String min = xmlUtils.getNamedChildElement(cardinalityNode,"min").getAttribute("value");
		String max = xmlUtils.getNamedChildElement(cardinalityNode,"max").getAttribute("value");

		// Any max other than "1", such as "n" or "5", makes the attribute multi-valued.
		if (!max.equals("1")) {
			parseMultivaluedAttribute(attrDeclaration,queryID,attr);
		}
		else {
			parseAttributeDomain(attrDeclaration,queryID,attr);
		}

		//append the attribute to the object
		obj.addAttribute(attr);
	}

	/**
	 * Parses a MADS attribute domain into a StructureAttribute
	 * @param domainNode the MADS domain element
	 * @param originalId ID of the original attribute element
	 * @param attr the "new" attribute to which the domain will be assigned
	 * @throws Exception
	 */

	public void parseAttributeDomain(Element domainNode, String originalId,StructureAttribute attr) throws Exception {
		// get the predefined domain and its type
		Element newNode = xmlUtils.getNamedChildElement(domainNode,"predefineddomain");

		if (newNode != null) {
			Element node			= xmlUtils.getFirstElement(newNode);
			String domainTagName	= node.getTagName();
			String type				= node.getAttribute("type");
			// An unrecognised basic type string falls back to INTEGER.
			int attrType			= StructureAttribute.INTEGER;

			if (domainTagName.equals("basicdomain")) {
				if (type.equals("string"))
					attrType = StructureAttribute.STRING;
				else if (type.equals("integer"))
					attrType = StructureAttribute.INTEGER;
				else if (type.equals("real"))
					attrType = StructureAttribute.REAL;
				else if (type.equals("boolean"))
					attrType = StructureAttribute.BOOLEAN;

				attr.setType(attrType);
			}
			else if (domainTagName.equals("temporaldomain")) {
				temporalAttrParser.parseAttribute(domainNode, originalId,attr,type);
			}
			else if (domainTagName.equals("spatialdomain")) {

			}
		}
		else {
			// A complex attribute is filled recursively with its sub-attributes, which go through
			// fillAttributes again.
			newNode = xmlUtils.getNamedChildElement(domainNode,"complexattribute");
			if (newNode != null) {
				attr.setType(StructureAttribute.COMPLEX);
				xmlUtils.applyElementsFunction(newNode,"attribute",attr,"fillAttributes");
			}
		}
	}

	/**
	 * Builds lifecycle(LIFECYCLE) > lifecycle_item(MULTI_ITEM) > sequence(ORDERED) and
	 * sequence-values(COMPLEX) > status(STRING) and interval(INTERVAL) > start and end (DATE).
	 * Each name is read from the parent of the first predefineddomain or domainref reached through
	 * the chain of translated domains.
	 */
	public void addLifecycle(Element propertiesNode, Structure obj) {
		Element lifecycle = xmlUtils.getNamedChildElement(propertiesNode,"lifecycle");
		if (lifecycle == null ) return;
		String queryID    = lifecycle.getAttribute("id");
		Element queryNode = core.getTransElemForId(queryID);
		String qname	  = queryNode.getAttribute("name");

		StructureAttribute attr = new StructureAttribute("lifecycle",StructureAttribute.LIFECYCLE,qname);
		// The item's translated name is the lifecycle's name plus "_item".
		StructureAttribute item = new StructureAttribute("lifecycle_item",StructureAttribute.MULTI_ITEM,qname+"_item");

		Element domainNode = xmlUtils.getNamedChildElement(queryNode,"domainref");
		domainNode = core.getTransElemForId(domainNode.getAttribute("idref"));
		Element sequenceOfValuesNode = xmlUtils.getFirstNamedElement(domainNode,"domainref");
		sequenceOfValuesNode = core.getTransElemForId(sequenceOfValuesNode.getAttribute("idref"));

		Element attrNode = xmlUtils.getFirstNamedElement(sequenceOfValuesNode,"predefineddomain");
		attrNode = (Element) attrNode.getParentNode();
		String name = attrNode.getAttribute("name");
		item.addAttribute("sequence", StructureAttribute.ORDERED, name);

		attrNode = xmlUtils.getFirstNamedElement(sequenceOfValuesNode,"domainref");
		String sequenceValuesName = ((Element) attrNode.getParentNode()).getAttribute("name");

		StructureAttribute sequenceValuesNodeValues = new StructureAttribute("sequence-values",StructureAttribute.COMPLEX,sequenceValuesName);

		//add interval to sequenceValues

		Element sequenceValuesNode = core.getTransElemForId(attrNode.getAttribute("idref"));
		attrNode = xmlUtils.getFirstNamedElement(sequenceValuesNode,"predefineddomain");
		name = ((Element) attrNode.getParentNode()).getAttribute("name");
		sequenceValuesNodeValues.addAttribute("status",StructureAttribute.STRING, name);

		attrNode = xmlUtils.getFirstNamedElement(sequenceValuesNode,"domainref");
		String intervalName = ((Element) attrNode.getParentNode()).getAttribute("name");

		StructureAttribute intervalValuesNode = new StructureAttribute("interval",StructureAttribute.INTERVAL,intervalName);

		Element valuesNode = core.getTransElemForId( attrNode.getAttribute("idref") );
		// start is taken as the first child of the first child of the interval domain, and end as
		// its next sibling. This needs those nodes to be elements with no text nodes between them.
		valuesNode = (Element) valuesNode.getFirstChild().getFirstChild();
		name = valuesNode.getAttribute("name");

		intervalValuesNode.addAttribute("start",StructureAttribute.DATE, name);
		valuesNode = (Element) valuesNode.getNextSibling();
		name = valuesNode.getAttribute("name");
		intervalValuesNode.addAttribute("end",StructureAttribute.DATE, name);
		sequenceValuesNodeValues.addAttribute(intervalValuesNode);

		item.addAttribute(sequenceValuesNodeValues);

		attr.addAttribute(item);

		obj.addAttribute(attr);
	}

	public void addGeometry(Element propertiesNode, Structure obj) {
		Element geometry = xmlUtils.getNamedChildElement(propertiesNode,"geometry");
		if (geometry == null) return;
		String queryID    = geometry.getAttribute("id");
		Element queryNode = core.getTransElemForId(queryID);
		String qname	  = queryNode.getAttribute("name");

		obj.addAttribute("geometry",StructureAttribute.GEO,qname);
	}

	/**
	 * attr becomes a MULTI_VALUED wrapper whose single child "values" carries the declared domain.
	 * For example, a translated name "ROADS" gives the child the name "ROADS_item".
	 */
	public void parseMultivaluedAttribute(Element domainNode, String originalId, StructureAttribute attr) throws Exception {
		String attrName = "values";
		String qname     		= core.getTransElemForId(originalId).getAttribute("name");

		attr.setType(StructureAttribute.MULTI_VALUED);

		//create the new attribute
		StructureAttribute multValAttr = new StructureAttribute(attrName,qname+"_item");

		// add it to the parent attribute
		attr.addAttribute(multValAttr);

		parseAttributeDomain(domainNode,originalId,multValAttr);
	}
}

/*
 * Builds the result structure of a query and attaches it to the query document. applyTransformRule
 * first stores the core and query in fields that the private parse methods then read, and the
 * synchronized keyword keeps one call at a time per instance. An algebra expression is parsed when
 * present, otherwise a direct objectref goes through ObjectParser. Projections prune the parsed
 * entity to the attributes they name. The resulting entity's XML is wrapped in a structure element
 * under resultdata.
 */
package mads.querytranslator.translator.oracle;

import java.util.TreeMap;
import java.util.TreeSet;

import mads.querytranslator.translator.TransformRule;
import mads.querytranslator.translator.TranslatorCore;
import mads.querytranslator.utils.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ObjectRebuild extends TransformRule {
	private static XMLUtils   classXMLUtils= new XMLUtils(ObjectRebuild.class);
	private        XMLUtils   xmlUtils;
	private TranslatorCore    core;
	private Element           query;
	private StructureEntity   structure;
	private ObjectParser      objectParser;

	public ObjectRebuild() {
		xmlUtils = classXMLUtils.getNewInstance(this);
	}

	public synchronized void applyTransformRule(TranslatorCore core, Element query) throws Exception {
		try {
			this.query = query;
			this.core  = core;

			// A fresh parser per call binds it to the current core, so no state from an earlier
			// query is reused.
			objectParser = new ObjectParser(core);

			core.report("Creating result structure...");

			// find out what result structure is needed
			Element algebraExpression = xmlUtils.getNamedChildElement(query,"algebraexpression");
			// An algebraexpression child takes precedence over a direct objectref child.
			if (algebraExpression != null) {
				structure = parseAlgebraExpr(algebraExpression);
			}
			else {
				Element object = xmlUtils.getNamedChildElement(query,"objectref");
				if (object != null) {
					structure = objectParser.parseObject(object);
				}
				else {
					// A relationref, or neither child, leaves structure null, so nothing is
					// appended below.
					Element relation = xmlUtils.getNamedChildElement(query,"relationref");
					if (relation != null) {
						structure = null;
					}
					else
						structure = null;
				}
			}

			if (structure != null) {
				Element structureNode = structure.createXMLRepresentation(core.getQueryDocument());

				// Requires a resultdata element in the query when a structure was built, or
				// appendChild is called on null.
				Element resultData = xmlUtils.getFirstNamedElement(query,"resultdata");
				Element structElem = core.getQueryDocument().createElement("structure");
				structElem.appendChild(structureNode);
				resultData.appendChild(structElem);
			}
		} catch(Exception e) {
			throw e;
		}
	}

	private StructureEntity parseAlgebraExpr(Element algebraExpr) throws Exception {
		Element operatorNode = xmlUtils.getFirstElement(algebraExpr);
		String tagname = operatorNode.getTagName();

		StructureEntity entity = null;
		if (tagname.equals("unaryoperator")) {
			// The operator element is the first child and its argument the second (index 1); the
			// operator's own first child names the operation.
			Element arg = xmlUtils.getChildElement(algebraExpr,1);
			entity = parseUnaryOp(xmlUtils.getFirstElement(operatorNode),arg);
		}
		else if (tagname.equals("binaryoperator")) {
			// binary operators are not handled

		}

		return entity;
	}

	private StructureEntity parseUnaryOp(Element op,Element arg) throws Exception {
		String tagname = op.getTagName();

		if (tagname.equals("selection")) {
			arg = xmlUtils.getFirstElement(arg);
			String argTagname = arg.getTagName();

			if (argTagname.equals("objectref")) {
				// A selection returns the object's full structure; its conditions do not narrow
				// the attributes.
				return objectParser.parseObject(arg);
			}
			if (argTagname.equals("relationref")) {
			}
			if (argTagname.equals("algebraexpression")) {
			}

		}
		else if (tagname.equals("reduction")) {
		}
		else if (tagname.equals("projection")) {
			// remove not wanted attributes from the result
			arg = xmlUtils.getFirstElement(arg);
			return parseProjection(op,arg);
		}
		else if (tagname.equals("extend")) {
		}

		return null;
	}

	private StructureEntity parseProjection(Element projection, Element arg) throws Exception {
		StructureEntity inputObject = null;
		String tagname = arg.getTagName();

		if (tagname.equals("objectref")) {
			inputObject = objectParser.parseObject(arg);
		}
		else if (tagname.equals("relationref")) {
			return null;
		}
		else if (tagname.equals("algebraexpression")) {
			// Nested expressions recurse, so a projection over a selection yields the selected
			// object, then pruned.
			inputObject = parseAlgebraExpr(arg);
		}
		else {
			return null;
		}

		if (inputObject == null) {
			return null;
		}

		// get projection attributes and their rstamps
		TreeMap wantedAttributes = new TreeMap();
		NodeList attributes = projection.getElementsByTagName("attributeref");
		// Reverse order plus put means that when two attributerefs share a name, the one earlier
		// in the document is processed last and its rstamps are kept.
		for (int i = attributes.getLength()-1; i >= 0; i--) {
			Element attribute = (Element) attributes.item(i);

			//get the name using the corresponding orignalelement
			String id = attribute.getAttribute("id");
			Element queryAttrNode = core.getOrigElemForId(id);
			String qname = "";
			tagname = queryAttrNode.getTagName();
			// Geometry and lifecycle use fixed keys matching the attribute names ObjectParser
			// gives them, since those original elements are matched by tag rather than by a name
			// attribute.
			if (tagname.equals("geometry"))
				qname = "geometry";
			else if (tagname.equals("lifecycle"))
				 qname = "lifecycle";
			else
				qname = queryAttrNode.getAttribute("name");

			//collect all the rstamps
			TreeSet rstamps = new TreeSet();
			NodeList rstampnodes = attribute.getElementsByTagName("rstampref");
			for (int j=0; j < rstampnodes.getLength(); j++) {
				String rstampid = ((Element) rstampnodes.item(j)).getAttribute("id");
				rstamps.add(rstampid);
			}
			wantedAttributes.put(qname,rstamps);
		}
		// The map's keys are original names, compared against each attribute's original name in
		// the entity.
		inputObject.removeAttrNotInList(wantedAttributes);

		return inputObject;
	}
}

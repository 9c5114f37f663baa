package mads.querytranslator.translator.oracle;

import mads.querytranslator.translator.TranslatorCore;
import mads.querytranslator.utils.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TemporalAttrParser {
	
	private XMLUtils staticXmlUtils =
		new XMLUtils(ObjectParser.class);
	private TranslatorCore core;
	private XMLUtils xmlUtils;
	
	public TemporalAttrParser(TranslatorCore core) {
		super();
		this.core = core;
		this.xmlUtils = staticXmlUtils.getNewInstance(this);
	}
	
	
	public void parseAttribute(Element xmlAttr, 
							   String oId, 
							   StructureAttribute objAttr,
							   String tempKind ) {
		// Only "instant" and "interval" change objAttr; any other kind leaves it as it is. A null
		// kind throws.
		if (tempKind.equals("instant"))
				this.parseInstant(xmlAttr, oId, objAttr);
			else if (tempKind.equals("interval"))
				this.parseInterval(xmlAttr, oId, objAttr);
	}
	
	/**
	 * Notice that we simply create a date attribute. We don't need to 
	 * fill sub-attributes as we process instant as date.
	 */
	private void parseInstant(Element xmlAttr, 
		String oId, 
		StructureAttribute objAttr) {
		
		objAttr.setType(StructureAttribute.DATE);
	}
	
	/**
	 * Notice that we get the temporal domain node from the translatable
	 * query and map its two attributes to start and end dates.
	 */
	private void parseInterval(Element xmlAttr, String oId, StructureAttribute objAttr) {
		
		Element tempNode = core.getTransElemForId(oId);
		// Takes the first domainref anywhere under the node. If none is present, item(0) is null
		// and the call throws.
		String tempDomainId = ((Element) tempNode.getElementsByTagName("domainref").item(0)).
							   getAttribute("idref");
							   
		objAttr.setType(StructureAttribute.COMPLEX);
		Element timeDomain = core.getTransElemForId(tempDomainId);
		
		// Descendants come in document order: the first attribute becomes start, the second
		// becomes end. With fewer than two, the cast yields null and getAttribute throws.
		NodeList subs = timeDomain.getElementsByTagName("attribute");
		
		objAttr.addAttribute("start", StructureAttribute.DATE, 
						((Element) subs.item(0)).getAttribute("name"));
		objAttr.addAttribute("end", StructureAttribute.DATE, 
						((Element) subs.item(1)).getAttribute("name"));
	}


}

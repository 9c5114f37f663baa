package mads.querytranslator.translator.oracle;

import mads.querytranslator.translator.QueryTranslationException;
import mads.querytranslator.translator.TransformRule;
import mads.querytranslator.translator.TranslatorCore;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ElementsName extends TransformRule {

	/* rules for elementsName:
	 * 1) is applied to all objectref, domainref and methodref tags
	 * 2) an attributeref without a direct translation is resolved through
	 *    its rstampref and the newname entries of the corresponding element
	 */

	private TranslatorCore core;
	private Element          query;

	public void applyTransformRule(TranslatorCore core, Element query) throws Exception {
		this.core  = core;
		this.query = query;

		core.report("Doing name translation for query elements.");

		doAttributeNameChange();
		doNameChangeForTagNamed("objectref");
		doNameChangeForTagNamed("domainref");
		doNameChangeForTagNamed("methodref");
	}

	private void doNameChangeForTagNamed(String tagname) throws QueryTranslationException {
		NodeList elemList = query.getElementsByTagName(tagname);

		//go through from the end of the list to the beginning

		for (int i = elemList.getLength()-1; i >= 0; i--) {
			Element elem = (Element) elemList.item(i);

			String id    = elem.getAttribute("id");

			// Unlike attributeref, these tags are expected to always have a translated element.
			elem.setAttribute("name",core.getTransElemForId(id).getAttribute("name"));
		}
	}

	private void doAttributeNameChange() throws QueryTranslationException {
		NodeList elemList = query.getElementsByTagName("attributeref");

		//go through from the end of the list to the beginning

		for (int i = elemList.getLength()-1; i >= 0; i--) {
			Element elem = (Element) elemList.item(i);
			String id = elem.getAttribute("id");
			Element translated = core.getTransElemForId(id);
			if (translated != null) {
				elem.setAttribute("name", translated.getAttribute("name"));
			}
			else {
				NodeList rstampnodes = elem.getElementsByTagName("rstampref");
				if (rstampnodes.getLength() > 0){
					// The query rstampref is read by its id, but the original's rstampref children
					// are compared by idref.
					String rstampid = ((Element) rstampnodes.item(0)).getAttribute("id");
					// count becomes the number of attributedeclaration elements that come before
					// the matching rstampref in document order, and it is used as the index into
					// the newname list. For example, a match after two declarations selects the
					// third newname.
					NodeList containerchilds = core.getOrigElemForId(id).getElementsByTagName("*");
					boolean found = false;
					int count = 0;
					for (int j = 0; !found && j < containerchilds.getLength(); j++) {
						Element childelem = (Element) containerchilds.item(j);
				 		if (childelem.getTagName().equals("rstampref")) {
							if (childelem.getAttribute("idref").equals(rstampid))
								found = true;
						}
						else if (childelem.getTagName().equals("attributedeclaration"))
							count++;
					}
					// If no rstampref matches, or the query element has none, the attributeref
					// keeps its current name.
					if (found) {
						Element correspelem = core.getCorrespElemForId(id);

						Element new_attr = (Element) correspelem.getElementsByTagName("newname").item(count);

						elem.setAttribute("name", core.getTransElemForId(new_attr.getAttribute("idref")).getAttribute("name"));
					}
				}
			}
		}
	}
}

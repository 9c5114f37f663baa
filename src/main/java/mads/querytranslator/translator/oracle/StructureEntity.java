/*
 * Serializes a named entity as an "entity" element carrying its name and its query-side name. Each
 * nested StructureAttribute adds its own element, recursively, and after them each id in the
 * inherited rstamps collection adds an "rstamp" element.
 * StructureAttribute.createXMLRepresentation embeds this output when it has a sub-entity.
 */
package mads.querytranslator.translator.oracle;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StructureEntity  extends Structure {
	
	private String name;
	private String oracleName;
	
	/**
	 * Entity Constructor
	 */
	public StructureEntity (String lName, String oName) {
		
		this.name = lName;
		this.oracleName = oName;
	}
	
	public Element createXMLRepresentation(Document documentFactory) {
		
		Element root = documentFactory.createElement("entity");
		root.setAttribute("name",this.name);
		root.setAttribute("oraclename",this.oracleName);
		
		Iterator subs = this.attributes.iterator();
		
		while (subs.hasNext()) {
			StructureAttribute current = (StructureAttribute) subs.next();
			root.appendChild(current.createXMLRepresentation(documentFactory));
		}
		
		Iterator rst = rstamps.iterator();
		
		while (rst.hasNext()) {
			String current = (String) rst.next();
			Element rstampRef = documentFactory.createElement("rstamp");
			rstampRef.setAttribute("id",current);
			root.appendChild(rstampRef);
		}

		return root;

	}

}

/*
 * Transform rule that lifts each variable element sitting directly inside an elementary predicate
 * up to its nearest predred or selection ancestor, placing it before that ancestor's last child.
 */
package mads.querytranslator.translator.oracle;

import mads.querytranslator.translator.TransformRule;
import mads.querytranslator.translator.TranslatorCore;
import mads.querytranslator.utils.DTDElements;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VariablesLocalToGlobal extends TransformRule {
	
	private TranslatorCore core;
	private Element query;
	
	public void applyTransformRule(TranslatorCore core, Element query)throws Exception {
		
		this.core = core;
		this.query = query;
		
		core.report("Moving variables from local to global definition.");
		
		NodeList nodes = query.getElementsByTagName(DTDElements.VARIABLE);
		Node variable = null;
		Node target = null;
		
		for (int i = 0 ; i < nodes.getLength() ; i++) {
			
			variable = nodes.item(i);
			
			if (variable.getParentNode().
					getNodeName().equals(DTDElements.ELEMENTARY_PREDICATE)) {
				
				boolean found = false;
				// Precondition: such an ancestor must exist; otherwise the climb passes the
				// document root, getParentNode returns null and the loop throws.
				target = variable;
				
				// climb up to the enclosing predred or selection
				while (found == false) {
					target = target.getParentNode();
						if (target.getNodeName().equals(DTDElements.PREDRED) ||
							(target.getNodeName().equals(DTDElements.SELECTION))) {
							found = true;
						}	
				}
				
				// insertBefore detaches the variable from the predicate before inserting it at the
				// new place.
				target.insertBefore(variable, target.getLastChild());

			}	
		}
	}
}

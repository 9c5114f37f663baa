package mads.querytranslator.translator;

import org.w3c.dom.Element;

/**
 * This virtual class giving the propoeties of an Transform Rule Object 
*/
public abstract class TransformRule {
	/**
	* Applies the rule to the given element of the query document.
	*/
	public abstract void applyTransformRule(TranslatorCore tCore, Element el) throws Exception;

}

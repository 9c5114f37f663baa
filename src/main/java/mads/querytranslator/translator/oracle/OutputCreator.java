/*
 * Appends one empty "resultdata" element, made in the core's query document, as the last child of
 * the query element; RepresentationColors inserts its colour entries into an element of that name.
 */
package mads.querytranslator.translator.oracle;

import mads.querytranslator.translator.QueryTranslationException;
import mads.querytranslator.translator.TransformRule;
import mads.querytranslator.translator.TranslatorCore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OutputCreator extends TransformRule {

    private TranslatorCore core;

    private Element query;

    public void applyTransformRule(TranslatorCore core, Element query)
            throws QueryTranslationException {

        this.core = core;
        this.query = query;

        core.report("Creating output tags...");

        Document queryDocument = core.getQueryDocument();
        Element resultData = queryDocument.createElement("resultdata");
        query.appendChild(resultData);
    }
}

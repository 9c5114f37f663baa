/*
 * For each "rstamp" element of the schema view document, reads its "rgbcolor" value as a packed
 * decimal integer. It then adds an "rstampcolor" element with the rstamp id and separate red,
 * green and blue values to the query's "resultdata" element.
 */
package mads.querytranslator.translator.oracle;

import java.awt.Color;

import mads.querytranslator.translator.TransformRule;
import mads.querytranslator.translator.TranslatorCore;
import mads.querytranslator.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RepresentationColors extends TransformRule {

    private static XMLUtils classXMLUtils;

    private TranslatorCore core;

    private Element query;

    private XMLUtils xmlUtils;

    public RepresentationColors() {
        super();
        xmlUtils = classXMLUtils.getNewInstance(this);
    }

    public void applyTransformRule(TranslatorCore core, Element query)
            throws Exception {

        this.core = core;
        this.query = query;

        core.report("Getting RStamps Colors...");
        xmlUtils.applyNodeListFunction(core.getSchemaViewDocument()
                .getElementsByTagName("rstamp"), null, "getColors");
    }

    public void getColors(Object useless, Element rstamp) {

        String id = rstamp.getAttribute("id");

        Element rgb = XMLUtils.getFirstNamedElement(rstamp, "rgbcolor");
        String colorValue = rgb.getAttribute("value");

        // java.awt.Color(int) takes red from bits 16 to 23, green from 8 to 15 and blue from 0 to
        // 7, ignoring the top byte. For example "16711680" (0xFF0000) gives 255, 0, 0 and "-1"
        // gives 255, 255, 255. A non-numeric value throws NumberFormatException.
        Color c = new Color(Integer.parseInt(colorValue));

        Document queryDocument = core.getQueryDocument();

        Element resultColor = queryDocument.createElement("rstampcolor");
        resultColor.setAttribute("id", id);
        resultColor.setAttribute("red", "" + c.getRed());
        resultColor.setAttribute("green", "" + c.getGreen());
        resultColor.setAttribute("blue", "" + c.getBlue());

        // insert color in <resultdata>
        XMLUtils.insertIn(query, "resultdata", resultColor);
    }

    /*
     * static attributes
     */

    static {
        classXMLUtils = new XMLUtils(RepresentationColors.class);
    }
}

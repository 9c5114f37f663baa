/*
 * Removes from a query the variables whose value path ends in a geometry attribute, an optional
 * attribute or an optional role, and puts a copy of the variable's value in place of each
 * reference to it. applyTransformRule keeps the core in a field and then makes two passes over the
 * query's "variable" elements: parseVariableAttr first, then parseVariableRole. Each callback
 * looks up the last referenced step in the original MADS schema through the core and treats a
 * minimum of "0" with a maximum of "1" as optional. removeVariable performs the rewrite.
 */
package mads.querytranslator.translator.oracle;

import mads.querytranslator.translator.TransformRule;
import mads.querytranslator.translator.TranslatorCore;
import mads.querytranslator.utils.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OptionalAttribute extends TransformRule {

    private TranslatorCore core;

    private Element query;

    /**
     * Created in the static block, which runs when the class loads and before any constructor, so
     * each constructor can derive its own helper from it.
     */
    private static XMLUtils xmlUtilsStatic;

    private XMLUtils xmlUtils;

    public OptionalAttribute() {
        super();
        xmlUtils = xmlUtilsStatic.getNewInstance(this);
    }

    public void applyTransformRule(TranslatorCore core, Element query)
            throws Exception {

        this.core = core;
        this.query = query;

        core.report("Removing optional attributes variables...");

        xmlUtils.applyTreeElementsFunction(query, "variable", null,
                "parseVariableAttr");

        // Variables detached by the attribute pass are no longer in the query tree when this role
        // pass starts.
        xmlUtils.applyTreeElementsFunction(query, "variable", null,
                "parseVariableRole");
    }

    public void parseVariableAttr(Object object, Element variable) {
        Element varValue = XMLUtils.getFirstElement(variable);

        // skip variables which do not refer to attributes
        Element lastNode = (Element) varValue.getLastChild();
        // The cast on the previous line assumes the value's last child is an element, not a text
        // node.
        if (!lastNode.getTagName().equals("attributeref")) {
            // not an attribute
            return;
        }

        String attrId = lastNode.getAttribute("id");
        Element madsAttr = core.getOrigElemForId(attrId);

        // Geometry attributes are removed whatever their cardinality.
        if (madsAttr.getTagName().equals("geometry")) {
            removeVariable(variable);
        }

        Element attrDecl = XMLUtils.getNamedChildElement(madsAttr,
                "attributedeclaration");
        // Attributes without a declaration have no cardinality and are kept.
        if (attrDecl == null)
            return;

        Element cardinality = XMLUtils.getNamedChildElement(attrDecl,
                "cardinality");
        String min = XMLUtils.getNamedChildElement(cardinality, "min")
                .getAttribute("value");
        String max = XMLUtils.getNamedChildElement(cardinality, "max")
                .getAttribute("value");

        // Only the exact strings count: min "0" with max "1" removes the variable, while min "0"
        // with max "2" or min "1" with max "1" keeps it.
        if (min.equals("0") && max.equals("1")) {
            // optional attribute
            removeVariable(variable);
        }
    }

    /**
     * Tests the step before the last one. When it is a roleref and the last step is an objectref,
     * the cardinality element that follows the role's own is read; otherwise the role's own
     * cardinality is read.
     */
    public void parseVariableRole(Object object, Element variable) {
        Element varValue = XMLUtils.getFirstElement(variable);

        // skip variables which do not refer to roles
        Element lastNode = (Element) varValue.getLastChild();
        Element roleRef = (Element) lastNode.getPreviousSibling();
        if (roleRef == null)
            return;
        if (!roleRef.getTagName().equals("roleref"))
            return;

        if (lastNode.getTagName().equals("objectref")) {
            // <objecttype> relationship <objectTo> ???
            Element madsRole = core
                    .getOrigElemForId(roleRef.getAttribute("id"));
            Element oppRole = (Element) XMLUtils.getNamedChildElement(madsRole,
                    "cardinality").getNextSibling(); // getNextSibling on purpose!
            String min = XMLUtils.getNamedChildElement(oppRole, "min")
                    .getAttribute("value");
            String max = XMLUtils.getNamedChildElement(oppRole, "max")
                    .getAttribute("value");

            if (min.equals("0") && max.equals("1")) {
                // <objecttype> relationship <objectTo> readablePred
                // optional relations -> has not to be read
                removeVariable(variable);
            }
        } else {
            // <roleref> <roleref> ???

            // who am I?
            Element madsRole = core
                    .getOrigElemForId(roleRef.getAttribute("id"));
            Element cardinality = XMLUtils.getNamedChildElement(madsRole,
                    "cardinality");
            String min = XMLUtils.getNamedChildElement(cardinality, "min")
                    .getAttribute("value");
            String max = XMLUtils.getNamedChildElement(cardinality, "max")
                    .getAttribute("value");

            if (min.equals("0") && max.equals("1")) {
                // optional role
                removeVariable(variable);
            }
        }

    }

    /**
     * Example: a value with children [objectref A, attributeref B] turns a path [variableref v,
     * attributeref C] into [objectref A, attributeref B, attributeref C].
     */
    private void removeVariable(Element variable) {
        Element queryElem = (Element) variable.getParentNode();

        Element varValue = XMLUtils.getFirstElement(variable);
        String varName = variable.getAttribute("name");

        // remove references to variable and replace with value
        NodeList varRefs = queryElem.getElementsByTagName("variableref");
        NodeList varValueChilds = varValue.getChildNodes();
        int varValueChildsNumber = varValueChilds.getLength();
        Element aVarRef;
        Element aVarRefParent;
        // The list from getElementsByTagName is live and shrinks as references are removed, so
        // walking it from the end keeps unvisited indices valid.
        for (int i = varRefs.getLength() - 1; i >= 0; i--) {
            aVarRef = (Element) varRefs.item(i);
            if (aVarRef.getAttribute("name").equals(varName)) {
                // found a reference to the variable
                aVarRefParent = (Element) aVarRef.getParentNode();
                // add child of variable node before the reference
                for (int j = 0; j < varValueChildsNumber; j++) {
                    // Each reference gets its own deep copy because a DOM node can have only one
                    // parent. Inserting before the reference keeps the value's order.
                    aVarRefParent.insertBefore(varValueChilds.item(j)
                            .cloneNode(true), aVarRef);
                }
                // remove the entire reference
                aVarRefParent.removeChild(aVarRef);
            }
        }

        // remove variable (thus must be the last statement)
        variable.getParentNode().removeChild(variable);
    }

    /*
     * static attribute members
     */

    static {
        xmlUtilsStatic = new XMLUtils(OptionalAttribute.class);
    }
}

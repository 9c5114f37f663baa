/*
 * Rewrites every "pathref" in a query so that its steps refer to the translated schema instead of
 * the original MADS schema. translatePath walks the element children of one path, appends
 * translated steps to a fresh "pathref" held in the newPath field, and then swaps it in for the
 * old path. Variable, alias, attribute and method steps are copied. Object steps are copied, or in
 * the ISA case become an attribute plus the supertype object. Role steps become attribute
 * references found through the core's correspondence, original and translated lookups. Relation
 * references and unknown tags are not carried over, and untranslatable roles raise
 * QueryTranslationException.
 */
package mads.querytranslator.translator.oracle;

import mads.querytranslator.translator.QueryTranslationException;
import mads.querytranslator.translator.TransformRule;
import mads.querytranslator.translator.TranslatorCore;
import mads.querytranslator.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PathTranslation extends TransformRule {

    private static XMLUtils classXMLUtils;

    private XMLUtils xmlUtils;

    private TranslatorCore core;

    private Element queryElem;

    private Document queryDoc;

    private Document trSchema;

    /**
     * Created anew at the start of each translatePath call and appended to by every helper, so it
     * only holds meaningful content during one call.
     */
    private Element newPath;

    public PathTranslation() {
        super();
        xmlUtils = classXMLUtils.getNewInstance(this);
    }

    public void applyTransformRule(TranslatorCore core, Element queryElem)
            throws Exception {

        this.core = core;
        this.queryElem = queryElem;
        queryDoc = this.queryElem.getOwnerDocument();
        trSchema = core.getTranslatedSchemaDocument();

        core.report("Translating paths...");

        NodeList paths = this.queryElem.getElementsByTagName("pathref");
        xmlUtils.applyNodeListFunction(paths, null, "translatePath");
    }

    /**
     * Synchronized because newPath is an instance field shared by all helpers; interleaved calls
     * on one instance would append to each other's path.
     */
    public synchronized void translatePath(Object object, Element pathRef)
            throws QueryTranslationException {
        newPath = queryDoc.createElement("pathref");

        NodeList pathElements = pathRef.getChildNodes();
        int numberOfChildNodes = pathElements.getLength();
        Element pathElem;
        String pathElemTagName;
        int index;
        for (int i = 0; i < numberOfChildNodes; i++) {
            if (pathElements.item(i).getNodeType() == Node.ELEMENT_NODE) {
                pathElem = (Element) pathElements.item(i);
                pathElemTagName = pathElem.getTagName();
                if (pathElemTagName.equals("variableref")
                        || pathElemTagName.equals("aliasref")) {
                    doVariableTranslation(pathElem);

                } else if (pathElemTagName.equals("roleref")) {
                    index = doRolePathTranslation(pathElem);
                    // Example, with no text nodes: children [variableref, roleref r1, relationref
                    // R, roleref r2, objectref O] put r1 at i=1, the helper returns 2 giving i=3,
                    // and the loop increment moves to O at 4, so R and r2 are not visited. Because
                    // i counts raw child nodes, this skip lands correctly only when those elements
                    // are adjacent.
                    i += index;
                } else if (pathElemTagName.equals("objectref")) {
                    // translate objectref
                    doObjectTranslation(pathElem);

                } else if (pathElemTagName.equals("attributeref")) {
                    // translate attribute
                    doAttributeTranslation(pathElem);
                } else if (pathElemTagName.equals("adtmethod")) {
                    doAttributeTranslation(pathElem);
                }
            }
        }

        Node pathParent = pathRef.getParentNode();
        // The new path takes the old one's place in its parent, keeping its position among
        // siblings.
        pathParent.replaceChild(newPath, pathRef);
    }

    private void doVariableTranslation(Element varElem) {
        newPath.appendChild(varElem.cloneNode(true));
    }

    private void doAttributeTranslation(Element attrElem) {
        newPath.appendChild(attrElem.cloneNode(true));
    }

    /**
     * In the ISA case, searches the object's translated counterpart for an attribute whose
     * refattribute's first objectref idref names the ISA object, and emits that attribute followed
     * by an objectref for the ISA object. If no attribute matches, nothing is emitted for this
     * step.
     */
    private void doObjectTranslation(Element objElem)
            throws QueryTranslationException {
        NodeList isaObjRefsList = objElem.getElementsByTagName("isaobjectref");

        if (isaObjRefsList.getLength() != 0) {
            //this is the ISA case
            String objId = objElem.getAttribute("id");
            Element correspObjType = core.getTransElemForId(objId);
            NodeList attrList = correspObjType.getElementsByTagName("attribute");
            Element isaObjRef = (Element) isaObjRefsList.item(0);
            String isaObjRefId = isaObjRef.getAttribute("id");
            Element attr;
            Element referedAttr;
            Element referedObjRef;
            // Scanning from the end uses the last matching attribute in document order; setting q
            // to -1 stops after the first hit.
            for(int q = attrList.getLength() - 1; q >= 0; q--){
                attr = (Element) attrList.item(q);
                NodeList referedAttrsList = attr.getElementsByTagName("refattribute");
                // item(0) yields null on an empty list, which is harmless because the length is
                // checked before referedAttr is used.
                referedAttr = (Element) referedAttrsList.item(0);
                if (referedAttrsList.getLength() != 0) {
                NodeList referedObjRefList = referedAttr.getElementsByTagName("objectref");
                referedObjRef = (Element) referedObjRefList.item(0);
                String referedObjRefId = referedObjRef.getAttribute("idref");
                if (referedObjRefId.equals(isaObjRefId)) {
                    //we have found the attribute "part of ISA <superobj>.<attr>" in the object //Subtype
                    //now translate the query path: add first the attributeref to newPath
                    Element ref = queryDoc.createElement("attributeref");
                    ref.setAttribute("name", attr.getAttribute("name"));
                    ref.setAttribute("id", attr.getAttribute("id"));
                    newPath.appendChild(ref);
                    //and now add the objectref objectName
                    ref = queryDoc.createElement("objectref");
                    ref.setAttribute("name", isaObjRef.getAttribute("name"));
                    ref.setAttribute("id", isaObjRef.getAttribute("id"));
                    newPath.appendChild(ref);
                    //and now end the loop over the attributes
                    q = -1;
                    }
                }
            }
        } else {//if it is not an ISA case
            // Only name and id are carried over; other attributes of the original objectref are
            // dropped.
            Element ref = queryDoc.createElement("objectref");
            ref.setAttribute("name", objElem.getAttribute("name"));
            ref.setAttribute("id", objElem.getAttribute("id"));
            newPath.appendChild(ref);
        }
    }

    /**
     * Dispatches on the next element sibling of the role. A relationref whose relation has a
     * translated element goes to translateRoleRelExists. A relationref followed by another roleref
     * goes to translateRoleRelNotExistsRole. Any other relationref goes to
     * translateRoleRelNotExists, and an objectref goes to translateRoleObj. Returns how many
     * following child nodes the caller must skip: 2 in the role-relation-role case and 0
     * otherwise.
     */
    private int doRolePathTranslation(Element pathElem)
            throws QueryTranslationException {
        int index = 0;
        Node afterRole = pathElem.getNextSibling();
        while (afterRole != null
                && (afterRole.getNodeType() != Node.ELEMENT_NODE)) {
            afterRole = afterRole.getNextSibling();
        }
        Element afterRoleElem = (Element) afterRole;

        if (afterRoleElem != null) {

            Node afterRelation = afterRoleElem.getNextSibling();
            while (afterRelation != null
                    && (afterRelation.getNodeType() != Node.ELEMENT_NODE)) {
                afterRelation = afterRelation.getNextSibling();
            }
            Element afterRelationElem = (Element) afterRelation;

            if (afterRoleElem.getTagName().equals("relationref")) {
                // not at end of path

                Element correspObjTypeElem = core
                        .getTransElemForId(afterRoleElem.getAttribute("id"));
                // Outside the role-relation-role branch index stays 0, so the main loop still
                // visits the relationref, which it drops, and then translates the following step
                // itself.
                if (correspObjTypeElem != null) {
                    // also translated into objecttype
                    translateRoleRelExists(pathElem, afterRoleElem);

                } else if (afterRelationElem != null
                        && afterRelationElem.getTagName().equals("roleref")) {
                    // relation translated to attribute and role over relation
                    translateRoleRelNotExistsRole(pathElem, afterRoleElem);
                    // skip the following relationref and roleref
                    index = 2;
                } else {

                    // not translated into objecttype + attribute
                    translateRoleRelNotExists(pathElem, afterRoleElem);

                }

            } else if (afterRoleElem.getTagName().equals("objectref")) {
                translateRoleObj(pathElem, afterRoleElem);
            } else {
                // we have a roleref at the end => not translatable
                throw new QueryTranslationException(
                        "A path can not end with a role reference.");
            }
        } else {
            // we have a roleref at the end => not translatable
            throw new QueryTranslationException(
                    "A path can not end with a role reference.");
        }
        return index;
    }

    /**
     * Maps a role followed by an object to one attribute reference. If the relationship has a
     * translated element, getAttribute picks one from the role's correspondences outside the
     * target object type. Otherwise the relationship must correspond to exactly one child node.
     * Its idref is either the target object or "N:N", in which case nothing is emitted, or else
     * the attribute is reached through the relationship's other role.
     */
    private void translateRoleObj(Element roleRefElem, Element objRefElem)
            throws QueryTranslationException {
        String roleId = roleRefElem.getAttribute("id");
        String objId = objRefElem.getAttribute("id");

        // find role in MADS schema
        Element roleElem = core.getOrigElemForId(roleId);
        if (roleElem == null) {
            throw new QueryTranslationException(
                    "Unable to find role in MADS schema.");
        }
        // ascend to relation
        Element relationshipElem = (Element) roleElem.getParentNode()
                .getParentNode().getParentNode();
        String relationshipId = relationshipElem.getAttribute("id");

        // get corresponding objecttype
        Element trAttrElem = core.getTransElemForId(relationshipId);
        if (trAttrElem == null) {
            // relation was not translated into objecttype
            Element correspElem = core.getCorrespElemForId(relationshipId);
            NodeList correspListNodes = correspElem.getChildNodes();
            if (correspListNodes.getLength() != 1) {
                throw new QueryTranslationException(
                        "Relation was translated in multiple objects or no object. That can not be.");
            }
            Element correspListElem = (Element) correspListNodes.item(0);
            String correspListId = correspListElem.getAttribute("idref");

            // Returning here appends nothing for the role, so the path goes on directly with the
            // following object step.
            if (correspListId.equals(objId)
                    || correspListId.equals("N:N")) {
                // at end of path so role will be translated by attribute 
                return;
            }

            // determine corresponding attribute
            Element otherRoleElem = (Element) roleElem.getPreviousSibling();
            if (otherRoleElem == null) {
                otherRoleElem = (Element) roleElem.getNextSibling();
            }
            String otherRoleId = otherRoleElem.getAttribute("id");
            Element correspOtherRoleElem = core
                    .getCorrespElemForId(otherRoleId);
            Element otherRoleNewname = (Element) correspOtherRoleElem
                    .getLastChild();
            String otherAttrId = otherRoleNewname.getAttribute("idref");
            trAttrElem = core.getTransElemForId(otherAttrId);

        } else {
            // role is translated into attributes
            trAttrElem = getAttribute(roleId, objId);
        }

        if (trAttrElem == null) {
            throw new QueryTranslationException(
                    "Unable to find role translation.");
        }

        Element attrRef = queryDoc.createElement("attributeref");
        attrRef.setAttribute("name", trAttrElem.getAttribute("name"));
        attrRef.setAttribute("id", trAttrElem.getAttribute("id"));
        newPath.appendChild(attrRef);
    }

    /**
     * Handles a role before a relation that has no translated element and no second role after it.
     * The relation must have exactly one "newname"; an "N:N" target is replaced by the object of
     * the relationship's other role. If the role's own object equals that target, a maximum of "1"
     * emits nothing and any other maximum emits an attribute from the role's correspondences.
     * Otherwise the work goes to translateRoleRelNotExistsWhatever.
     */
    private void translateRoleRelNotExists(Element roleRefElem,
            Element relationRefElem) throws QueryTranslationException {
        String roleId = roleRefElem.getAttribute("id");
        String relationRefId = relationRefElem.getAttribute("id");


        NodeList correspListNodes = (core
                .getCorrespElemForId(relationRefId))
                .getElementsByTagName("newname");
        if (correspListNodes.getLength() != 1) {
            throw new QueryTranslationException(
                    "Relation was translated in multiple objects or no object. That can not be.");
        }
        Element correspListElem = (Element) correspListNodes.item(0);
        String correspListId = correspListElem.getAttribute("idref");
        Element roleElem = core
                .getOrigElemForId(roleId);
        if (roleElem == null) {
            throw new QueryTranslationException(
                    "Unable to find role in MADS schema.");
        }
        NodeList objectRefsList = roleElem.getElementsByTagName("objectref");
        Element objectRef = (Element) objectRefsList.item(0);
        String objectRefId = objectRef.getAttribute("idref");
        if (correspListId.equals("N:N")) {
            Element otherRoleElem = (Element) roleElem.getPreviousSibling();
            if (otherRoleElem == null) {
                otherRoleElem = (Element) roleElem.getNextSibling();
            }
            Element otherObjectRef = (Element) otherRoleElem.getElementsByTagName("objectref").item(0);
            correspListId = otherObjectRef.getAttribute("idref");

        }
        if (objectRefId.equals(correspListId)) {//role to itself
            // Reads the first "max" element anywhere under the role; only the exact string "1"
            // emits nothing.
            String cardinality = ((Element) roleElem.getElementsByTagName("max").item(0)).getAttribute("value");
            if (cardinality.equals("1")) {
                return;
            } else {
                String correspPart = null;
                Element trNameListElem;
                trNameListElem = core
                        .getCorrespElemForId(roleId);
                //need this because among this correspPart could be "attribute" of the objecttype
                //the translation of the role itself to another relation (maybe link referance) and therefore to another attribute
                int i = 0;
                Element attr = null;
                // Setting i to the last index lets the next increment end the loop, so the first
                // translated element tagged "attribute" is kept. For entries [link reference,
                // attribute X, attribute Y] it stops at X. If none qualifies, attr holds the last
                // element looked up.
                while (i < trNameListElem.getElementsByTagName("newname").getLength()) {
                    Element newNameElem = (Element) trNameListElem.getElementsByTagName("newname").item(i);
                    correspPart = newNameElem.getAttribute("idref");//is in MadsSchema
                    attr = core.getTransElemForId(correspPart);//a attribute or link reference in translated Schema
                    if (attr.getTagName().equals("attribute")) {
                        i = (trNameListElem.getElementsByTagName("newname").getLength() - 1);

                    }
                    i++;
                }
                Element attrRef = queryDoc.createElement("attributeref");
                attrRef.setAttribute("name", attr.getAttribute("name"));
                attrRef.setAttribute("id", attr.getAttribute("id"));
                newPath.appendChild(attrRef);
            }
        } else {
            //don't check whether the following object is repeated in the MADS ISA Subtypes
            //automatically attr would be set to null, if it does not find an attr in this global finding approach
            translateRoleRelNotExistsWhatever(roleId, relationRefId, objectRefId, correspListId);
        }
    }

    /**
     * For a path role r1, relation R, role r2, step S, passes r2's id, R's id, the object that r1
     * references in the MADS schema and S's id on to translateRoleRelNotExistsWhatever.
     */
    private void translateRoleRelNotExistsRole(Element roleRefElem,
            Element relationRefElem) throws QueryTranslationException {
        String roleId = roleRefElem.getAttribute("id");
        String relationRefId = relationRefElem.getAttribute("id");
        // Raw siblings are used here, so r2 must follow R directly and S must follow r2 directly,
        // with no text nodes between them.
        Element afterRelation = (Element) (relationRefElem.getNextSibling())
                .getNextSibling();
        String afterRelId = afterRelation.getAttribute("id");
        // find corresponding relID in MADS
        Element madsRoleElem = core.getOrigElemForId(roleId);
        Element objectRef = (Element) madsRoleElem.getElementsByTagName("objectref").item(0);
        String objectRefId = objectRef.getAttribute("idref");
        Element madsRole2Elem = (Element) relationRefElem.getNextSibling();
        String madsRole2Id = madsRole2Elem.getAttribute("id");

        translateRoleRelNotExistsWhatever(madsRole2Id, relationRefId, objectRefId, afterRelId);

    }

    /**
     * If the relation's first correspondence entry is the role's own object, that object's
     * translated element is searched from the end for an objectref naming otherObjectRefId, and
     * its grandparent is taken as the attribute. Otherwise getAttribute looks one up among the
     * role's correspondences. Finding no attribute raises QueryTranslationException.
     */
    private void translateRoleRelNotExistsWhatever(String roleId, String relationRefId, String objectRefId, String otherObjectRefId) throws QueryTranslationException {
        Element targetAttribute;
        Element newNameListElem = core.getCorrespElemForId(relationRefId);
        NodeList newNameListNodes = newNameListElem.getElementsByTagName("newname");
        Element newNameElem = (Element) newNameListNodes.item(0);
        String correspId = newNameElem.getAttribute("idref");
        targetAttribute = null;
        if (correspId.equals(objectRefId)) {
            Element attrBundlElem = core.getTransElemForId(correspId);
            NodeList objRefList = attrBundlElem.getElementsByTagName("objectref");
            Element objRef;
            for (int l = objRefList.getLength() - 1; l >= 0; l--) {
                objRef = (Element) objRefList.item(l);
                if (objRef.getAttribute("idref").equals(otherObjectRefId)) {
                    //found the path correct objectref -> next the attribute
                    targetAttribute = (Element) objRef.getParentNode().getParentNode();
                    l = -1;
                }
            }
        } else {
            correspId = roleId;
            targetAttribute = getAttribute(correspId, "");
        }
        if (targetAttribute == null) {
            throw new QueryTranslationException(
                    "Unable to find role translation");
        }
        Element attrRef = queryDoc.createElement("attributeref");
        attrRef.setAttribute("name", targetAttribute.getAttribute("name"));
        attrRef.setAttribute("id", targetAttribute.getAttribute("id"));
        newPath.appendChild(attrRef);
    }

    /**
     * The relation has a translated element, so the attribute comes from the role's
     * correspondences, skipping one whose object type has the relation's id.
     */
    private void translateRoleRelExists(Element roleRefElem,
            Element relationRefElem) throws QueryTranslationException {
        String roleId = roleRefElem.getAttribute("id");
        String relationRefId = relationRefElem.getAttribute("id");
        Element trAttrElem = getAttribute(roleId, relationRefId);
        if (trAttrElem == null) {
            throw new QueryTranslationException(
                    "Unable to find role translation");
        }
        Element attrRef = queryDoc.createElement("attributeref");
        attrRef.setAttribute("name", trAttrElem.getAttribute("name"));
        attrRef.setAttribute("id", trAttrElem.getAttribute("id"));
        newPath.appendChild(attrRef);
    }

    /**
     * Scans correspondence entries from last to first and returns the first translated element
     * tagged "attribute" directly under an "objecttype" whose id differs from excludeObjTypeId,
     * else null. Example: with entries [attribute in O1, attribute in O2] and O2 excluded, O2's
     * attribute is checked first and skipped, so O1's is returned.
     */
    private Element getAttribute(String correspId, String excludeObjTypeId) {
        NodeList newNameListNodes = core
                .getCorrespElemForId(correspId).getElementsByTagName(
                        "newname");
        for (int l = newNameListNodes.getLength() - 1; l >= 0; l--) {
            Element newNameElem = (Element) newNameListNodes.item(l);
            Element targetAttribute = core
                    .getTransElemForId(newNameElem.getAttribute("idref"));
            if (targetAttribute.getTagName().equals("attribute")) {
                // attribute or linkref
                Element targetObjectType = (Element) targetAttribute
                        .getParentNode();
                if (targetObjectType.getTagName().equals("objecttype")) {
                    String objId = targetObjectType.getAttribute("id");
                    if (!objId.equals(excludeObjTypeId)) {
                        // other objecttype than before
                        return targetAttribute;
                    }
                }
            }
        }
        return null;
    }

    /*
     * static attribute members
     */

    static {
        // Runs once when the class loads and before any constructor, so classXMLUtils is set when
        // the constructor derives its helper.
        classXMLUtils = new XMLUtils(PathTranslation.class);
    }
}

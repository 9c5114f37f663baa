package mads.querytranslator.translator.oracle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for translated structures: a set of StructureAttribute objects plus a set of rstamp names.
 */
public abstract class Structure {
  /**
   * Duplicates are decided by StructureAttribute's equals and hashCode.
   */
  protected HashSet attributes = new HashSet();

  protected HashSet rstamps = new HashSet();

  public void addAttribute(String name, int type, String oracleName) {
    addAttribute(new StructureAttribute(name, type, oracleName));
  }

  public void addAttribute(StructureAttribute attr) {
    attributes.add(attr);
  }

  /**
   * Removes every attribute with this name; Iterator.remove avoids a
   * ConcurrentModificationException.
   */
  public void removeAttribute(String name) {
    Iterator i = attributes.iterator();
    while (i.hasNext()) {
      if (((StructureAttribute) i.next()).getName().equals(name)) i.remove();
    }
  }

  /**
   * Remove all attributes which are not in the list from attributes. If a
   * rstamp of an attribute is not allowed the rstamp is deleted/the attribute
   * is removed
   * 
   * @param valuesList
   *          TreeMap with Allowed Attributes and their Allowed Rstamps
   *          The key of the TreeMap is the Name of the Attribute
   */
  public void removeAttrNotInList(TreeMap valuesList) {
    // Iterates over a copy so that attributes can be removed from the real set inside the loop.
    HashSet newAttr = new HashSet(attributes);
    Iterator i = newAttr.iterator();
    StructureAttribute attr;
    String name;
    Set key = valuesList.keySet();
    // while among the attributes
    while (i.hasNext()) {
      attr = (StructureAttribute) i.next();
      name = attr.getName();
      //if attribute is not allowed remove the attribute in this Set
      if (!key.contains(name)) {
        attributes.remove(attr);
      } else {
        // Every value in the map must be a TreeSet; an empty set means no rstamp constraint.
        TreeSet values = (TreeSet) valuesList.get(name);
        // if there are no Constraints the Rstamp is never removed
        if (!(values.isEmpty())) {
          // if attribute has no rstamp then it is not necessary to remove or
          // check
          Set rstamps = attr.rstamps;
          // An attribute without rstamps is kept even when constraints exist, and its own set is
          // edited in place.
          if (!(rstamps.isEmpty())) {
            // now go through rstamps and remove not allowed
            HashSet newRstamps = new HashSet(rstamps);
            Iterator iRstamps = newRstamps.iterator();
            String rstampName;
            while (iRstamps.hasNext()) {
              rstampName = (String) iRstamps.next();
              if (!values.contains(rstampName)) {
                rstamps.remove(rstampName);
              }
            }
            //if now no rstamp is left remove the attribute
            if(rstamps.isEmpty()){
                // Example: allowed {"a"}. An attribute with {"b"} is dropped, while one with
                // {"a","b"} stays with {"a"}.
                attributes.remove(attr);
            }
          }
        }
      }
    }
  }

  public void addRstamp(String rstamp) {
    rstamps.add(rstamp);
  }

  public void addRstamps(Set rstamps) {
    this.rstamps.addAll(rstamps);
  }

  /**
   * Returns the live set, so callers' changes affect this structure.
   */
  public Set getRstamps() {
    return this.rstamps;
  }

  public void removeRstamp(String rstamp) {
    rstamps.remove(rstamp);
  }

  public String toString() {
    return attributes.toString();
  }

  /**
   * converts this structure into some XML representation
   * 
   * @param document
   *          the document to use for node creation
   * @return XML element of this structure
   */
  public abstract Element createXMLRepresentation(Document document);
}

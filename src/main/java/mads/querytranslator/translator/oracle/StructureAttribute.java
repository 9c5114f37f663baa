/*
 * Models one attribute in a structure tree and turns it into an "attribute" DOM element. It holds
 * a name, a numeric type code, the attribute's name in the translatable query and an optional
 * sub-entity. The type can be set after construction, and getTypeName maps the code to the string
 * written in the "type" XML attribute. Serialization recurses: nested attributes or the sub-entity
 * produce their own elements, then one "rstamp" element is added for each id in the inherited
 * rstamps collection.
 */
package mads.querytranslator.translator.oracle;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StructureAttribute extends Structure {
	
	private String name;
	private int type;
	private String oracleName; // name of the attribute in
							   // translatable query
	private StructureEntity entity;
	
	/**
	 * Codes sit in bands: 0-4 simple values, 10-12 temporal, 20 geo, 100-199 multi-valued and 200
	 * complex. Any code that getTypeName does not match, UNDEFINED included, is written as
	 * "unknown".
	 */
	public final static int UNDEFINED = 0;
	public final static int INTEGER = 1;
	public final static int REAL = 2;
	public final static int STRING = 3;
	public final static int BOOLEAN = 4;
	public final static int DATE = 10;
	public final static int LIFECYCLE = 11;
	public final static int INTERVAL = 12;
	public final static int GEO = 20;
	public final static int MULTI_VALUED = 100;
	public final static int ORDERED = 101;
	public final static int MULTI_ITEM = 199;
	public final static int COMPLEX = 200;
	
	
	/**
	 * Object Attribute Constructor with a known type.
	 */
	public StructureAttribute (String lName, int type, String oName) {
		
		this.oracleName = oName;
		this.name = lName;
		this.type = type;
		entity = null;
	}
	
	/**
	 * Object Attribute Constructor
	 * Here type is still unknown
	 */
	public StructureAttribute (String lName, String oName) {
		
		// The type starts as UNDEFINED; callers such as TemporalAttrParser call setType once the
		// kind is known.
		this(lName, UNDEFINED ,oName);
	}
	
	public void setType(int nType) {
		type = nType;
	}
	
	public void setSubEntity(StructureEntity entity) {
		this.entity = entity;
	}
	
	public String getName() {
		return name;
	}
	
	public Element createXMLRepresentation(Document documentFactory) {
		
		Element root = documentFactory.createElement("attribute");
		root.setAttribute("name",this.name);
		root.setAttribute("type",this.getTypeName());
		root.setAttribute("oraclename",this.oracleName);
		
		// A set sub-entity takes the place of nested attributes: when entity is non-null, the
		// attributes collection is not serialized at all.
		if (entity == null) {
			Iterator subs = this.attributes.iterator();
			
			while (subs.hasNext()) {
				StructureAttribute current = (StructureAttribute) subs.next();
				root.appendChild(current.createXMLRepresentation(documentFactory));
			}
		
		} else {
			root.appendChild(entity.createXMLRepresentation(documentFactory));
		}
		
		// Stamp references are appended after the nested content, whichever branch ran.
		Iterator rst = rstamps.iterator();
		
		while (rst.hasNext()) {
			String current = (String) rst.next();
			Element rstampRef = documentFactory.createElement("rstamp");
			rstampRef.setAttribute("id",current);
			root.appendChild(rstampRef);
		}

		return root;

	}
	
	
	/**
	 * Returns type name for xml attribute. 
	 */
	public String getTypeName(){
		
		switch (this.type) {
			
			case INTEGER:
				return "integer";
			case REAL:
				return "real";
			case STRING:
				return "string";
			case BOOLEAN:
				return "boolean";
			case DATE:
				return "date";
			case LIFECYCLE:
				return "lifecycle";
			case INTERVAL:
				return "interval";
			case GEO:
				return "geo";
			case MULTI_VALUED:
				return "multivalued";
			case ORDERED:
				return "order"; 
			case MULTI_ITEM:
				return "multivalued_item"; 
			case COMPLEX:
				return "complex";
			default:
				return "unknown";
		}
	}
}

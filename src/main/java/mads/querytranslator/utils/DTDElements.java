/*
 * Gathers, as string constants, the element names used in the XML query documents, grouped by the
 * part of a query they belong to. Code compares node names or calls getElementsByTagName with
 * these constants, as VariablesLocalToGlobal does with VARIABLE, ELEMENTARY_PREDICATE, PREDRED and
 * SELECTION, so one spelling serves every lookup. The class is final and holds only static fields.
 */
package mads.querytranslator.utils;

/**
 * Every value is matched exactly and case-sensitively by DOM lookups, so changing a string changes
 * which elements code finds in query documents.
 */
final public class DTDElements {
	
	
	// Essential Elements.
	public static final String QUERY = "query";
	public static final String SCHEMA = "schema";
	
	//Algebra Specification; Operation/Operator Specification
	public static final String ALGEBRA_EXPRESSION = "algebraexpression";
	public static final String OPERAND = "operand";
	public static final String BINARY_OPERATOR = "binaryoperator";
	public static final String UNARY_OPERATOR = "unaryoperator";
	public static final String SELECTION = "selection";
	public static final String PROJECTION = "projection";
	public static final String REDUCTION = "reduction";
	public static final String EXTEND = "extend";
	/**
	 * PREDRED and SELECTION are the two ancestors VariablesLocalToGlobal stops at when it lifts a
	 * variable out of a predicate.
	 */
	public static final String PREDRED = "predred";
	
	//Derivation Specification;
	public static final String DERIVATION_EXPRESSION = "derivationexpression";
	public static final String DERIVATION_DEFINITION = "derivationdefinition";
	public static final String DERIVATION_TERM = "derivationterm";
	public static final String VALUE = "value";
	public static final String VALUES = "values";
	public static final String COUNT = "count";
	
	//Formula Specification;
	public static final String FORMULA = "formula";
	public static final String BLOCK_FORMULA = "blockformula";
	public static final String AND_FORMULA = "andformula";
	public static final String OR_FORMULA = "orformula";
	public static final String NOT_FORMULA = "notformula";
	/**
	 * A variable element whose direct parent carries this name is what VariablesLocalToGlobal
	 * moves.
	 */
	public static final String ELEMENTARY_PREDICATE = "elementarypredicate";
	public static final String COMPARISON_OPERATOR = "comparisonoperator";
	/**
	 * Values drop the words and underscores of the constant name, as ORDERED_COMPARATOR maps to
	 * "orderedcomp"; the string, not the name, is what must match the tag.
	 */
	public static final String ORDERED_COMPARATOR = "orderedcomp";
	public static final String EQUAL_COMPARATOR = "equalcomp";
	public static final String TEMP_COMPARATOR = "tempcomp";
	public static final String SPACE_COMPARATOR = "spacecomp";
	public static final String PREDICATE_EXPRESSION = "predicateexpression";
	
	//Term Specification;
	public static final String TERM = "term";
	public static final String AGGREGATION_TERM = "aggregationterm";
	public static final String UNARY_TERM = "unaryterm";
	public static final String BINARY_TERM = "binaryterm";
	public static final String AGGREGATION_FUNCTION = "aggregationfunction";
	public static final String UNARY_FUNCTION = "unaryfunction";
	public static final String STRINGUNARY_FUNCTION = "stringunaryfunction";
	public static final String ARITHMETICUNARY_FUNCTION = "arithmeticunaryfunction";
	public static final String BINARY_FUNCTION = "binaryfunction";
	public static final String STRING_BINARY_FUNCTION = "stringbinaryfunction";
	public static final String ARITHMETIC_BINARY_FUNCTION = "arithmeticbinaryfunction";
	
	//Objet Specification;
	//Simple Objet Specification; Object/ID Specification
	public static final String PATH_REFERENCE = "pathref";
	public static final String VARIABLE_REFERENCE = "variableref";
	public static final String ALIAS_REFERENCE = "aliasref";
	
	//Complex Object Specification;
	public static final String OBJECT_REFERENCE = "objectref";
	public static final String RELATION_REFERENCE = "relationref";
	public static final String ROLE_REFERENCE = "roleref";
	public static final String ATTRIBUTE_REFERENCE = "attributeref";
	public static final String METHOD_REFERENCE = "methodref";
	public static final String ISA_OBJECT_REFERENCE = "isaobjectref";
	public static final String MAYBE_OBJECT_REFERENCE = "maybeobjectref";
	public static final String ISA_RELATION_REFERENCE = "isarelationref";
	public static final String MAYBE_RELATION_REFERENCE = "mayberelationref";
	public static final String ADT_METHOD = "adtmethod";
	/**
	 * This is "rstampref"; the "rstamp" tag that StructureAttribute and StructureEntity write is a
	 * literal there and is not taken from this class.
	 */
	public static final String RSTAMP_REFERENCE = "rstampref";
	
	//Basic Values; Special Object Parameters
	public static final String CONSTANT = "constant";
	public static final String INPUT = "input";
	public static final String PREDEFINED_DOMAIN_VALUE = "predefinedomainvalue";
	
	//Translation Elements;
	public static final String VARIABLE = "variable";
	public static final String FUNCTION = "function";
	public static final String OLD_NAME = "oldname";
	public static final String GEOMETRY="geometry";
	
}

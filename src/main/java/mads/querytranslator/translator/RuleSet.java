package mads.querytranslator.translator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class construct a list of rules. (See constructor)
 *
 */
public class RuleSet {

	/*
	 * rules=
	 * [ arrayListDeRuleAApliquerEnPermier
	 *   arrayListDeRuleAApliquerEnSeconde
	 *   ...
	 * ]
	 */
	
	private ArrayList rules;
	private Iterator iter;
	private String dtdURI; //URI of the output DTD
	private static String CLASS_NAME_PREFIX = "mads.querytranslator.translator."; //prefix added to a class name.. so the class can be founded by forName(...)
	
	/**
	 * The iterator is created once, after all rules are loaded. Blocs can be walked only once, and
	 * there is no reset.
	 */
	public RuleSet(Document driverDoc) throws Exception
	{
		this.rules = new ArrayList();
		parseDriver(driverDoc);
		iter = this.rules.iterator();
	}
	
	private void parseDriver(Document driverDoc) throws Exception
	{
		//saves the URI of the output DTD
		Element dtd = (Element)driverDoc.getElementsByTagName("OutputDTD").item(0);
		// Without an OutputDTD element, dtdURI stays null and no DOCTYPE is written.
		if( dtd != null)
			dtdURI = dtd.getAttribute("uri");
                
                //Iterate all applicableRules (transform rule references) of the driver document
		NodeList applicableRules = driverDoc.getElementsByTagName("ApplicableRule");
		for ( int i = 0; i < applicableRules.getLength(); i++) { //goes through those applicable rules one by one
			// "ref" must name a class in this package that has a public no-argument constructor
			// and extends TransformRule. Otherwise loading or the cast throws.
			Element applicableRule = (Element)applicableRules.item(i); //gets the next rule

                        //Reference instance of a transformRule class e.g. AntecedantFunctionDefinitionRule
			TransformRule trRule = (TransformRule)Class.forName(CLASS_NAME_PREFIX + applicableRule.getAttribute("ref")).newInstance();  //creates a Transform Rule from it

			// The priority is the list index. A missing or non-numeric value throws
			// NumberFormatException. Gaps become empty blocs: priorities 2 and 0 give three blocs,
			// with bloc 1 empty. Rules sharing a priority keep driver order.
			int priority = Integer.parseInt(applicableRule.getAttribute("priority"));	//gets the priority
			//adds empty lists (ArrayList) until the following add will work
			while ( priority >= rules.size())
				rules.add(new ArrayList());
			
			((ArrayList)rules.get(priority)).add(trRule);	//adds the transform rule to the end of the right bloc (i.e. having the good priority)
		}
		
	}
	
	
	/**
	 * Throws NoSuchElementException once past the last bloc.
	 */
	public List getNextBloc()
	{
		return (List)iter.next();
	}
	

	public boolean hasMoreBlocs()
	{
		return iter.hasNext();
	}
	
	
	public String getDTDURI()
	{
		return dtdURI;
	}
}

package mads.querytranslator.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Calls methods of an origin object on chosen DOM elements by reflection. A method qualifies only
 * if it is public, non-static, returns void and takes exactly (Object, Element). Qualifying
 * methods are looked up by name.
 */
public class XMLUtils  {
	
	
	//Used by Constructor
	private Object origin;
	
	//Matching methods list
	private HashMap methodList;
	
	//method compliance accepted Parameter types
	private final static Class[] arguments = {Object.class, Element.class};

	/**
	 * Create an instance of helper class that will make stuff
	 * on nodelist.
	 * @param origin the class we need this instance for. it must
	 * have further a method with a specific signature (to define)
	 */
	public XMLUtils(Object origin) {
		super();
		this.origin = origin;
		this.methodList =  new HashMap();
		Class originClass = origin.getClass();
				
		// getMethods returns public methods including inherited ones, so compliant methods of
		// superclasses can be called too.
		Method[] methods = originClass.getMethods();
		for(int i=0; i < methods.length ;i++){

			if (!Modifier.isStatic(methods[i].getModifiers()) &&
					Modifier.isPublic(methods[i].getModifiers()) && 
					methods[i].getReturnType().equals(Void.TYPE)) {
				
				Class[] params = methods[i].getParameterTypes();
				
				// Types are compared with equals, so a method taking (String, Element) or (Object,
				// Node) is not collected.
				if (params.length == arguments.length) 
					{
					boolean compl = true;
					
						for (int param = 0; param < params.length && compl; param++) {
						
							if ((!params[param].equals(arguments[param]))) compl = false;
						}
					if (compl) this.methodList.put(methods[i].getName(), methods[i]);
				}
			}
		}	
	}
	
	/**
	 * Create an instance of helper class that only collects the
	 * compliant methods of the given class. getNewInstance() must be
	 * called before applying any method.
	 * @param originClass the class whose compliant methods are collected
	 */
	public XMLUtils(Class originClass) {
		// origin stays null here, so every apply method throws until getNewInstance binds an
		// object.
		super();
		this.origin = null;
		this.methodList =  new HashMap();

		Method[] methods = originClass.getMethods();

		for(int i=0; i < methods.length ;i++){

			if (!Modifier.isStatic(methods[i].getModifiers()) &&
					Modifier.isPublic(methods[i].getModifiers()) && 
					methods[i].getReturnType().equals(Void.TYPE)) {
				
				Class[] params = methods[i].getParameterTypes();
				
				if (params.length == arguments.length) 
					{
					boolean compl = true;
					
						for (int param = 0; param < params.length && compl; param++) {
						
							if ((!params[param].equals(arguments[param]))) compl = false;
						}
					if (compl) this.methodList.put(methods[i].getName(), methods[i]);
				}
			}
		}	
	}


	/**
	 * Creates an instance sharing the given matching methods list.
	 * @param methodlist the matching methods list
	 * @param origin the new object to be attached to
	 */
	private XMLUtils(HashMap methodlist, Object origin) {
		// The map is shared, not copied. It is filled only in the public constructors, so no
		// instance changes it for another.
		this.methodList = methodlist;
		this.origin = origin;
	}

	/**
	 * Fetch the method
	 */
	private Method getMethod(String methodName) {
		return (Method) this.methodList.get(methodName);
	}
	
	/**
	 * Returns a new instance of XmlUtils with the same
	 * matching methods list.
	 * @param origin the new object to be attached to
	 * @return a new instance with the given origin
	 */
	public XMLUtils getNewInstance(Object origin) {
		// Lets one class scan serve many objects. The new origin must be an instance of the
		// scanned class, or invoke throws IllegalArgumentException.
		return new XMLUtils(this.methodList, origin);
	}

	/**
	 * Applies the given method of the origin class on every 
	 * element in NodeList.
	 * @param nodes the NodeList on which the XML operation is to apply
	 * @param context the object to be transmitted to the method of the
	 * origin class
	 * @param methodName the method of the origin class to be applied. If
	 * the method is not a method that is compliant with the system
	 * or doesn't exists in the origin class, an exception is thrown.
	 * @throws Exception, RuntimeException
	 */
	public void applyNodeListFunction(
		NodeList nodes,
		Object context,
		String methodName)
		throws Exception, IllegalArgumentException, RuntimeException {

		// This check runs before the method lookup, so an unbound instance fails the same way
		// whatever name is given.
		if (this.origin == null) throw new RuntimeException
						("You've used the class way XMLUtils instance creation without calling the getNewInstance() method");
						
			Method method = this.getMethod(methodName);
	
			if (method == null) throw new IllegalArgumentException
						(methodName + " is not an XmlUtils compliant method or doesn't exists in your origin class");
			
			
		// Runs from last to first, so elements are visited in reverse list order. The called
		// method may remove the current node from a live list without shifting the indices still
		// to visit.
		for (int i = nodes.getLength() - 1; i >= 0; i--) {
				
			// Every item must be an Element; a text node in the list fails the cast. Exceptions
			// thrown by the called method arrive wrapped in InvocationTargetException.
			method.invoke(this.origin, new Object[] {context, (Element) nodes.item(i)});
			}
	}
	
	/**
	 * Applies the given method of the origin class on every 
	 * child element of the parent Element with the given name.
	 * @param parent the parent Element to search in
	 * @param name the name of the Elements to apply methods on
	 * @param context this object will be passed as first argument to the methods
	 * @param methodName the name of the method, a compliant method with the matching
	 * signature
	 * @throws Exception, RuntimeException
	 */
	public void applyElementsFunction(
		Element parent,
		String name,
		Object context,
		String methodName)
		throws Exception, IllegalArgumentException, RuntimeException {

		if (this.origin == null) throw new RuntimeException
			("You've used the class way XMLUtils instance creation without calling the getNewInstance() method");
	
		// Covers direct children only, not deeper descendants. The tag must equal name exactly.
		NodeList nodes = parent.getChildNodes();
	 
		Method method = this.getMethod(methodName);

		if (method == null) throw new IllegalArgumentException
			(methodName + " is not an XmlUtils compliant method or doesn't exists in your origin class");
		
		// Same reverse walk as applyNodeListFunction.
		for (int i = nodes.getLength() - 1; i >= 0; i--) {
				
			Node n = nodes.item(i);

			if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals(name)) {
				method.invoke(this.origin, new Object[] {context, (Element) nodes.item(i)});
			}
		}
	}

	/**
	 * Applies the given method of the origin class on every 
	 * child element of the parent Element whose name is in the list.
	 * @param parent the parent Element to search in
	 * @param names a List of String names that define the name of
	 * the Elements to apply methods on
	 * @param context this object will be passed as first argument to the methods
	 * @param methodName the name of the method, a compliant method with the matching
	 * signature
	 * @throws Exception, RuntimeException
	 */
	public void applyElementsFunction(
		Element parent,
		List names,
		Object context,
		String methodName)
		throws Exception, IllegalArgumentException, RuntimeException {
		
		if (this.origin == null) throw new RuntimeException
			("You've used the class way XMLUtils instance creation without calling the getNewInstance() method");
		
		NodeList nodes = parent.getChildNodes();
        
		Method method = this.getMethod(methodName);
		
		if (method == null) throw new IllegalArgumentException
			(methodName + " is not an XmlUtils compliant method or doesn't exists in your origin class");
		
		for (int i = nodes.getLength() - 1; i >= 0; i--) {
			
			Node n = nodes.item(i);
			
			// contains uses equals, so names must hold Strings.
			if (n.getNodeType() == Node.ELEMENT_NODE && names.contains(((Element) n).getTagName())) {

				method.invoke(this.origin, new Object[] {context, (Element) nodes.item(i)}); 	
			}
		}
	}
	

	/**
	 * Applies the given method of the origin class on every 
	 * element in a subtree of the parent Element.
	 * @param parent the parent Element to search in
	 * @param name the name of the Elements to apply methods on
	 * @param context this object will be passed as first argument to the methods
	 * @param methodName the name of the method, a compliant method with the matching
	 * signature
	 * @throws Exception, RuntimeException
	 */
	public void applyTreeElementsFunction(
		Element parent,
		String name,
		Object context,
		String methodName)
		throws Exception, IllegalArgumentException, RuntimeException {
		
		if (this.origin == null) throw new RuntimeException
			("You've used the class way XMLUtils instance creation without calling the getNewInstance() method");
		
		// Covers all descendants of parent, not parent itself, in reverse document order.
		NodeList nodes = parent.getElementsByTagName(name);
        
		Method method = this.getMethod(methodName);
		
		if (method == null) throw new IllegalArgumentException
			(methodName + " is not an XmlUtils compliant method or doesn't exists in your origin class");
		
		for (int i = nodes.getLength() - 1; i >= 0; i--) {
			
			method.invoke(this.origin, new Object[] {context, (Element) nodes.item(i)});

		}
	}
	
	/**
	 * Applies the given method of the origin class on every 
	 * element in a subtree of the parent Element.
	 * @param parent the parent Element to search in
	 * @param names a List of String names that define the name of
	 * the Elements to apply methods on
	 * @param context this object will be passed as first argument to the methods
	 * @param methodName the name of the method, a compliant method with the matching
	 * signature
	 * @throws Exception, RuntimeException
	 */
	public void applyTreeElementsFunction(
		Element parent,
		List names,
		Object context,
		String methodName)
		throws Exception, IllegalArgumentException, RuntimeException {
		
		if (this.origin == null) throw new RuntimeException
			("You've used the class way XMLUtils instance creation without calling the getNewInstance() method");
		
		Iterator namesIterator = names.iterator();
		Method method = this.getMethod(methodName);
		
		if (method == null) throw new IllegalArgumentException
			(methodName + " is not an XmlUtils compliant method or doesn't exists in your origin class");
		
		// One pass per name, in list order. A name listed twice visits its elements twice.
		while (namesIterator.hasNext()) {
			
			String name = (String) namesIterator.next();
			NodeList nodes = parent.getElementsByTagName(name);
		
			for (int i = nodes.getLength() - 1; i >= 0; i--) {
			
				method.invoke(this.origin, new Object[] {context, (Element) nodes.item(i)}); 
										 
			}
		}
	}
	
	/**
	 * Applies the given method of the origin class on every 
	 * child element of the parent Element.
	 * @param parent the parent Element to search in
	 * @param context this object will be passed as first argument to the methods
	 * @param methodName the name of the method, a compliant method with the matching
	 * signature
	 * @throws Exception, RuntimeException
	 */
	public void applyChildElementsFunction(
		Element parent,
		Object context,
		String methodName)
		throws Exception, IllegalArgumentException, RuntimeException {

		if (this.origin == null) throw new RuntimeException
			("You've used the class way XMLUtils instance creation without calling the getNewInstance() method");
	
		NodeList nodes = parent.getChildNodes();
	 
		Method method = this.getMethod(methodName);

		if (method == null) throw new IllegalArgumentException
			(methodName + " is not an XmlUtils compliant method or doesn't exists in your origin class");
		
		for (int i = nodes.getLength() - 1; i >= 0; i--) {
				
			Node n = nodes.item(i);

			// Non-element children, such as text and comments, are skipped.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				method.invoke(this.origin, new Object[] {context, (Element) nodes.item(i)});
			}
		}
	}
	
	
	/**
	 * Returns a reference to the first descendant Element of the 
	 * parent Element with the given name, otherwise returns null
	 * @param parent the Element from which a child is asked
	 * @param name the name of the child Element
	 * @return the first Element or null
	 */ 
	public static Element getFirstNamedElement(Element parent, String name) {
		NodeList nodeList = parent.getElementsByTagName(name);
		// getLength is never negative, so this is the empty case.
		if(nodeList.getLength() <= 0)return null;
		return (Element)nodeList.item(0);
	}
	

	/**
	 * Returns the first Element node of the parent node.
	 * @param parent the parent Node
	 */
	public static Element getFirstElement(Element parent) {
		
		NodeList list = parent.getChildNodes();

		// Skips leading text or comment nodes. Returns null for a parent with no element child.
		for ( int i = 0 ; i < list.getLength() ; i++) {
			
			Node n = list.item(i);

			if (n.getNodeType() == Node.ELEMENT_NODE) {
				 return (Element) n;
			 }
		}
		return null;
	}
	
	/**
	 * Returns the given child Element of the parent Element otherwise
	 * returns null.
	 * @param parent the Node to ask for a child
	 * @param index the index of the asked child
	 */ 
	public static Element getChildElement(Element parent, int index) {
		
		NodeList nodeList = parent.getChildNodes();
		
		// index counts every child node, text included. A non-element at that index fails the
		// cast. A negative index gets null from item, so null is returned.
		if (index >= nodeList.getLength()) return null;
		
		return (Element) nodeList.item(index);
	}
	
	/**
	 * Returns the child Element of the name refered to
	 * in paramater and is a child of the parent Element.
	 * Otherwise returns null.
	 * @param parent the parent Element
	 * @param name the name of the child Element
	 * @return a reference to the first Element corresponding to
	 * the name paramater or null.
	 * 
	 */ 
	
	public static Element getNamedChildElement(Element parent, String name) {

		NodeList list = parent.getChildNodes();
		int numberChild = list.getLength();
		
		// Covers direct children only, unlike getFirstNamedElement, which searches the whole
		// subtree.
		for ( int i = 0 ; i < numberChild ; i++) {

			Node node = list.item(i);
			
			// we need only Element Nodes
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				if (e.getTagName().equals(name)) {
					return e;
				}
			}
		}
		return null;	
	}

	/**
	 * Insert a new child element at the beginning of 
	 * parent element called named in name. If no
	 * parent was found with the given name, insert 
	 * element in the main parent element.
	 * @param root the root in which the new Element is to
	 * be inserted
	 * @param name the name of the parent Node for the newElement
	 * @param newElement the Element to be inserted
	 */ 
	public static void insertIn (Element root, String name, Element newElement){

		// Searches descendants of root, not root itself, and uses the first match in document
		// order.
		NodeList parents = root.getElementsByTagName(name);
				
		if (parents.getLength() == 0) {
			
			// With no children, getFirstChild is null and insertBefore appends, so an empty parent
			// still receives the element.
			root.insertBefore(newElement,
			                  root.getFirstChild());
			
		} else {
			
			Element parent = (Element) parents.item(0);
			parent.insertBefore(newElement,
				parent.getFirstChild());
		}
	}
}

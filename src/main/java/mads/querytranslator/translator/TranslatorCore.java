package mads.querytranslator.translator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mads.querytranslator.utils.XMLUtils;
import mads.querytranslator.utils.ZipUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The translation process uses as main resources: 
 * 1- the .m2q file,
 * 2- the driver file
 * 
 * The translation process contains of  
 * 1- setupStreams() for loading/ constructing the main resources
 * 2- execute()
 * 		2.1 parses the driver, the query and the schemas
 * 		2.2 translateQuery(): applies the rule blocs to the query
 * 		2.3 writeToFile(): writes the translated query back into the .m2q file
 * 
 * Source=input, Sink=output
 */
public class TranslatorCore{


	
	/**
	 * Used both for the parse error writer and for the written translation.
	 */
	private final String outputEncoding = "ISO-8859-1"; //specifies the encoding of the output file
	
	//name of the .m2q file
	//The .m2q file is a ZIP archive containing the "query.xml" and the "schema.mur2".
	private String m2qFile;
	//path of the driver file
	private String driverFile;
	private String driverId;
	
	private ZipFile zipFile;
	private ZipFile schema;
	private ZipUtils zipUtil;

	
    private InputSource in; //input query (query.xml of the .m2q file)
    private InputSource driver; //driver file
    private InputSource schemaTr; // translated schema
    private InputSource schemaOr; //original schema
    private InputSource schemaView;//default schema view
	private OutputStream out; //output file
	
	private EntityResolver entityResolver; //resolves the DTDs from the zipped files
	private RuleSet rules; //rules loaded from the driver file
	
	private Document schemaTrDoc;
	private Document schemaOrDoc;
	private Document schemaViewDoc;
	private Document queryDoc;


    private StatusReport status;
    private static XMLUtils xmlUtilsStatic = new XMLUtils(TranslatorCore.class);
	private XMLUtils xmlUtils;
	private TreeMap idToElemOrig; //maps the "id" attribute to its element for the Original Schema
	private TreeMap idToElemTrans; //maps the "id" attribute to its element for the Translated Schema

	
	//Constructor
	public TranslatorCore(String m2qFile,String driverFile,StatusReport sr) throws Exception {
		// The constructor runs the whole translation and returns only after the .m2q has been
		// rewritten. Failures surface as exceptions from here.
		this.m2qFile = m2qFile;
		this.driverFile = driverFile;
                status = sr;
		idToElemOrig = new TreeMap();
		idToElemTrans = new TreeMap();
		xmlUtils = xmlUtilsStatic.getNewInstance(this);//of the getNewInstance(this): the TranslatorCore is the master core. 

		// The file name after the last separator. With no separator, -1 + 1 gives 0, so the whole
		// path is kept. Example: "drivers/sql.xml" gives "sql.xml". It names both the schema entry
		// read and the entry written.
		driverId=driverFile.substring(driverFile.lastIndexOf(File.separatorChar)+1);
                
		setupStreams(); //source: m2qFile + driver file

        execute(); //target: constructs and writes the translated results in the m2q file (replacing the entry "translated/driver")
	}





	
	/**
	 * A missing entry makes getEntry return null, and the following getInputStream call throws.
	 */
	private void setupStreams() throws Exception {
		zipFile=new ZipFile(m2qFile);
		in=new InputSource(zipFile.getInputStream(zipFile.getEntry("query.xml")));
		driver = new InputSource(new FileInputStream(new File(driverFile)));

		
		//create a temporary file which will contain the schema
		File sch = File.createTempFile("querytranslator",".mur2");
		// The temporary file is removed only when the JVM exits.
		sch.deleteOnExit();
		FileOutputStream fout = new FileOutputStream(sch);

		//extract the schema from the m2q file.
		ZipEntry zE =zipFile.getEntry("schema.mur2");
		InputStream fis=  zipFile.getInputStream(zE);
		long nbOctet=zE.getSize();
		int b;
		// Copies exactly getSize() bytes, one read per byte.
		for(long i=0;i<nbOctet;i++){
			b=fis.read();
			fout.write(b);
		}

		fout.close();
		fis.close();
		// schema.mur2 is itself a zip archive, so it is reopened from the temporary copy.
		schema=new ZipFile(sch);

		//get the plain files
		schemaTr=new InputSource(schema.getInputStream(schema.getEntry("translated/"+driverId)));
		schemaOr=new InputSource(schema.getInputStream(schema.getEntry("structure.xml")));
		schemaView=new InputSource(schema.getInputStream(schema.getEntry("views/default.xml")));

		//Setup a Resolver for dtd's 
		DTDResolver dtdResolver=new DTDResolver(false);
		// The schema archive is searched for DTDs before the .m2q archive.
		dtdResolver.setZipDtd(new ZipFile[]{schema,zipFile});
		entityResolver=dtdResolver;
	}


	/**
	 * One builder parses all five documents. The driver is parsed first, so a bad driver or rule
	 * class fails before the query is read.
	 */
	private void execute() throws Exception {
		//The parser settings
			boolean validating = false;
			boolean ignoringElementContentWhitespace = true;
			boolean ignoringComments = true;
			boolean coalescing = false;
			boolean expandEntityReferences = true;


		// Get a DocumentBuilder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
		factory.setValidating(validating ); //don't validate 
		factory.setIgnoringComments(ignoringComments ); //remove comments
		factory.setIgnoringElementContentWhitespace(ignoringElementContentWhitespace );//remove empty spaces
		factory.setCoalescing(coalescing); //keep CDATA sections
		factory.setExpandEntityReferences(expandEntityReferences); //expand entity references
		DocumentBuilder builder = null;

		try {
			builder = factory.newDocumentBuilder();
			builder.setEntityResolver(entityResolver); //limits the opening of .dtd
		}	catch (ParserConfigurationException e) {
			throw e;
		}
		try {
			OutputStreamWriter w = new OutputStreamWriter(System.err, outputEncoding);
			// error and fatalError throw, which aborts the current parse. Warnings are only
			// printed.
			builder.setErrorHandler(new MyErrorHandler(new PrintWriter(w,true))); //print errors on screen
		}	catch (UnsupportedEncodingException e) {
			throw e;  //It should not happened since ISO-8859-1 is always supported
		}



		report("Loading driver methods...");
		Document driverDoc = null;
		try {
            driverDoc = builder.parse(driver);
		}	catch (SAXException e) {
			throw e; //Parse error
		}	catch (IOException e) {
			throw e; //Input/output error
		}
		// Rule classes are instantiated here.
		rules = new RuleSet(driverDoc); //builds the rules from the driver




		report("Loading input query...");
		queryDoc = null;
		try {
            queryDoc = builder.parse(in);
		}	catch (SAXException e) {
			throw e; //Parse error
		}	catch (IOException e) {
			throw e; //Input/output error
		}



		report("Loading translated input schema...");
		schemaTrDoc = null;
		try {
			schemaTrDoc = builder.parse(schemaTr);
		}	catch (SAXException e) {
			throw e; //Parse error
		}	catch (IOException e) {
			throw e; //Input/output error
		}

		//Creates a dictionary for the translated schema 
		//Dictionary is composed of <id of the elem, the elemm>
		mapIdToElem(idToElemTrans,schemaTrDoc.getDocumentElement());



		report("Loading original input schema...");
		schemaOrDoc = null;
		try {
			schemaOrDoc = builder.parse(schemaOr);
		}	catch (SAXException e) {
			throw e; //Parse error
		}	catch (IOException e) {
			throw e; //Input/output error
		}

		//Creates a dictionary for the original schema 
		//Dictionary is composed of <id of the elem, the elemm>
		mapIdToElem(idToElemOrig,schemaOrDoc.getDocumentElement());



		report("Loading input schema default view...");
		schemaViewDoc = null;
		try {
			schemaViewDoc = builder.parse(schemaView);
		}	catch (SAXException e) {
			throw e; //Parse error
		}	catch (IOException e) {
			throw e; //Input/output error
		}



		//all documents are parsed: release both archives before the .m2q is rewritten
		zipFile.close();
		schema.close();

		report("Beginning translation...");
		// Both archives are already closed here, so rules may only use the parsed documents.
		translateQuery();
		report("Writing translation...");
		writeToFile();
		report("Translation done.");
	}


	/**
	 * Blocs run in ascending priority, each fully applied before the next. Because the RuleSet
	 * iterator is single-use, this can run only once.
	 */
	private void translateQuery() throws Exception {
		while(rules.hasMoreBlocs()){ //While there is still blocs to apply
			//getNextBloc() returns the next bloc of rules (by priority)
			List bloc=rules.getNextBloc();
			try {
				parse(queryDoc.getDocumentElement(),bloc); //applies the bloc to the root element of the query
			}	catch (Exception e) {
				throw e; //Translation Error
			}
		}
	}




	/**
	 * Every rule receives the root element and walks the tree itself. The first exception skips
	 * the remaining rules.
	 */
	private void parse(Element root,List bloc) throws Exception {
		Iterator blocRules=bloc.iterator();
		while(blocRules.hasNext()){ //goes through the List via an Iterator
			TransformRule rule=(TransformRule)blocRules.next();
			try {
				rule.applyTransformRule(this,root);
			}	catch (Exception e) {
				throw e; //Translation Error
			}
		}
	}

	
	private void writeToFile() throws Exception {
		//using the transformer as identity
		queryDoc.getDocumentElement().normalize();
		try
		{
            Transformer t=TransformerFactory.newInstance().newTransformer();
            String dtduri=rules.getDTDURI();
            if(dtduri!=null) t.setOutputProperty("doctype-system",dtduri);
            t.setOutputProperty("encoding",outputEncoding);
            t.setOutputProperty("indent","yes");
            
			//write into zip file
            zipUtil=new ZipUtils(m2qFile);
            // Uses the same entry name as the translated schema read from schema.mur2, but inside
            // the .m2q archive.
            out=zipUtil.replaceFile("translated/"+driverId);
            t.transform(new DOMSource(queryDoc),new StreamResult(out));
            zipUtil.finish();
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	
	/**
	* ------------------------------------------- get methods-------------------------------------------- 
	* Note:These methods can be used by the transform rules to get those documents.
	*/

	public Document getQueryDocument(){
		return queryDoc;
	}
	
	/**
	 * Same as getTranslatedSchemaDocument.
	 */
	public Document getSchemaDocument(){
		return getTranslatedSchemaDocument();
	}

	public Document getTranslatedSchemaDocument(){
		return schemaTrDoc;
	}
	
	public Document getOriginalSchemaDocument(){
		return schemaOrDoc;
	}
	
	public Document getSchemaViewDocument(){
		return schemaViewDoc;
	}
        

	
	/**
	 * returns the original schema element having 
	 * the identifier specified in argument
	 */
	 public Element getOrigElemForId(String id){
		 // Returns null for an unknown id.
		 return (Element)idToElemOrig.get(id);
	 }
         
	/**
	 * returns the translated schema element having 
	 * the identifier specified in argument
	 */	
	public Element getTransElemForId(String id){
		return (Element)idToElemTrans.get(id);
	}	
        
	public void report(String msg){
		status.report(msg);
	}

	 /**
	  * Invoked by name through XMLUtils, so renaming it or changing its signature breaks the id
	  * maps. Elements without "id" are skipped. A duplicate id keeps the last element visited.
	  */
	 public void addElemToMap(Object x,Element el){
		TreeMap map=(TreeMap)x;
		if(el.hasAttribute("id")){
			map.put(el.getAttribute("id"),el);
		}
	}
	
	/**
	 * Exceptions are printed and swallowed, so translation continues with whatever entries were
	 * added.
	 */
	private void mapIdToElem(TreeMap map,Element enclosingNode){
		try {
			xmlUtils.applyTreeElementsFunction(enclosingNode,"*",map,"addElemToMap");
		}	catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the last "oldname" element of the translated schema
	 * whose "idref" attribute equals the given identifier, or null.
	 */
	public Element getCorrespElemForId(String id){
		NodeList lst=getTranslatedSchemaDocument().getElementsByTagName("oldname");//Retourne une liste d'éléments ayant le type 
		// Walks backward, so the last match in document order is returned.
		for(int i=lst.getLength()-1;i>=0;i--){
			Element oldName=(Element)lst.item(i);
			if(oldName.getAttribute("idref").equals(id)){
				return oldName;		
			}
		}
		return null;
	}

    private class MyErrorHandler implements ErrorHandler {
		private PrintWriter out;
	
		MyErrorHandler(PrintWriter out) {
			this.out = out;
		}
	
		/** Returns a string describing parse exception details */
		private String getParseExceptionInfo(SAXParseException spe) {
			String systemId = spe.getSystemId();
			// A missing system id is printed as "null".
			if (systemId == null) {
				systemId = "null";
			}
			String info =
				"URI=" + systemId + " Line=" + spe.getLineNumber() + ": " + spe.getMessage();
			return info;
		}
	
		public void warning(SAXParseException spe) throws SAXException {
			out.println("Warning: " + getParseExceptionInfo(spe));
		}
	
		public void error(SAXParseException spe) throws SAXException {
			spe.printStackTrace();
			String message = "Error: " + getParseExceptionInfo(spe);
			throw new SAXException(message);
		}
	
		public void fatalError(SAXParseException spe) throws SAXException {
			String message = "Fatal Error: " + getParseExceptionInfo(spe);
			throw new SAXException(message);
		}
	}
    
}

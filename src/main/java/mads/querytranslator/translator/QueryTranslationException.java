package mads.querytranslator.translator;

/**
 * Exception thrown when the translation failed. 
 *
*/
public class QueryTranslationException extends Exception {
    
    /**
     * With this constructor, getMessage() returns null.
     */
    public QueryTranslationException()
    {        
    }
    
    public QueryTranslationException(String s)
    {
        super(s);
    }
    
}

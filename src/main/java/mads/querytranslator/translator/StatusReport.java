package mads.querytranslator.translator;

/**
 * Interface to receive status message from the translator.
 * 
*/
public interface StatusReport {
    /**
     * Transmit a status message.
     * @param msg the status message.
     */
    public void report(String msg);
    
}

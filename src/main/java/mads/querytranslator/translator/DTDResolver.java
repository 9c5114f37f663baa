package mads.querytranslator.translator;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class used in conjunction with the org.xml.sax package enables developers
 * to resolve entities while parsing XML data. Using <code>EntityResolver</code> the
 * SAX instance of the parser can be implemented to fetch local DTD files.
 * <p>
 * In offline mode a DTD is first looked up under "dtd/" in the given zip files,
 * then in the /dtd/ folder relative to the package. In online mode the system
 * identifier is used as is.
 * @see org.xml.sax.EntityResolver
 */
public class DTDResolver implements EntityResolver {

  private boolean isOnLine;
  private String dtdLocation = "/dtd/";
  private ZipFile[] zipFiles = null;

  public DTDResolver() {
    this(false);
  }

  public DTDResolver(boolean isOnLine) {
    this.isOnLine = isOnLine;
  }

  /**
   * The mode is read on every call, so setOnline changes how later entities are resolved.
   */
  public InputSource resolveEntity(String publicID, String systemID) throws SAXException, IOException {
      if (isOnLine) {
          return onlineResolve(publicID, systemID);
      } else {
          return offlineResolve(publicID, systemID);
      }
  }

  public void setOnline(boolean isOnLine) {
    this.isOnLine = isOnLine;
  }

  public void setZipDtd(ZipFile[] zipFiles) {
      this.zipFiles = zipFiles;
  }

  /**
   * The system identifier is passed on unchanged, and the parser opens it itself.
   */
  private InputSource onlineResolve(String publicID, String systemID) throws SAXException, IOException {
      return new InputSource(systemID);
  }

  private InputSource offlineResolve(String publicID, String systemID) throws SAXException, IOException {
      //remaining of the systemID starting from the last '/'.
      int x = systemID.lastIndexOf('/') + 1;
      String dtdFile;
      // x is 0 when there is no '/', and equals the length when systemID ends with '/'. In that
      // case the whole systemID is kept. Example: "a/b/query.dtd" gives "query.dtd".
      if ( 0 <= x && x < systemID.length()) {
          dtdFile = systemID.substring(x, systemID.length());
      } else {
          dtdFile = systemID;
      }

      if (zipFiles != null) {
          // Archives are searched in array order, and the first one holding "dtd/" plus the name
          // wins.
          for (int i = 0; i < zipFiles.length; i++) {
              ZipEntry zE = zipFiles[i].getEntry("dtd/"+dtdFile);
              if (zE != null)
                return new InputSource(zipFiles[i].getInputStream(zE));
          }
      }
      
      // The leading '/' makes this lookup start at the classpath root. A DTD found nowhere ends
      // the parse with IOException.
      InputStream is = this.getClass().getResourceAsStream(dtdLocation + dtdFile);
      if (is != null) {
          return new InputSource(is);
      } else {
          throw new IOException("DTD "+dtdFile+" can not be found.");
      }
  }
}

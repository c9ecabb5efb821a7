/*
 * Adapts the SAX handler SdfXmlParser to the SdfParser interface. Handlers passed to the with...
 * methods go straight to the inner SdfXmlParser. parse runs an XML reader over the stream with
 * that handler as its content handler. The reader can be supplied through withReader; otherwise a
 * Xerces SAX reader is created on the first parse and kept.
 */
package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.handlers.SdfDocumentHandler;
import com.a9.cloudsearch.sdf.handlers.SdfFieldHandler;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xerces.util.SecurityManager;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SdfWrappedXmlParser implements SdfParser {
  private final SdfXmlParser sdfXmlParser;
  private final InputStream is;
  /**
   * Stays null until withReader is called or until the first parse creates one.
   */
  private XMLReader reader = null;

  public SdfWrappedXmlParser(InputStream isIn) {
    this.sdfXmlParser = new SdfXmlParser(ApiVersion.V2011);
    this.is = isIn;
  }

  public SdfWrappedXmlParser(InputStream isIn, ApiVersion apiVersion) {
    this.sdfXmlParser = new SdfXmlParser(apiVersion);
    this.is = isIn;
  }


  public final SdfParser withDocumentHandler(SdfDocumentHandler docHandler) {
    this.sdfXmlParser.withDocumentHandler(docHandler);
    return this;
  }

  public final SdfParser withFieldHandler(SdfFieldHandler fieldHandler) {
    this.sdfXmlParser.withFieldHandler(fieldHandler);
    return this;
  }

  public final SdfParser withReader(XMLReader reader) {
    this.reader = reader;
    return this;
  }

  public final void parse() throws CSSdfParseException {

    try {
      InputSource iSrc = new InputSource(this.is);
      if (reader == null) {
        reader = XMLReaderFactory.createXMLReader
            ("org.apache.xerces.parsers.SAXParser");
      }

      // Do not resolve external entities or external DTDs, and cap entity expansion
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // The features are set on every parse, not just at creation, because a supplied reader may
      // be shared with other parsers.
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      reader.setProperty("http://apache.org/xml/properties/security-manager", new SecurityManager());

      // The content handler is set again on each parse, because a shared reader may still hold the
      // handler of another parser.
      reader.setContentHandler(sdfXmlParser);
      reader.parse(iSrc);
    } catch (SAXException e) {
      // Errors thrown by SdfXmlParser's callbacks arrive here as SAXException and end the parse.
      throw new CSSdfParseException("Error parsing xml document ", e);
    } catch (IOException e) {
      throw new CSSdfParseException("Error reading from xml document ", e);
    }
  }

}

/*
 * Builds SdfDocuments from a SAX event stream for the XML batch format. That format is a <batch>
 * element holding <add> or <delete> elements, which carry id, lang and version attributes and
 * contain <field name="..."> elements with text. The callbacks share state across events: whether
 * a batch has started, the document being built, and the current field's name and text.
 * startElement and endElement dispatch on the element's local name, ignoring case. endField adds
 * the trimmed text to the document and the field handler, and endDoc passes the finished document
 * to the document handler. Any other tag or attribute, any nesting, and any text outside a field
 * throw SAXException, which ends the parse.
 */
package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.sdf.handlers.PrintingSdfDocumentHandler;
import com.a9.cloudsearch.sdf.handlers.SdfDocumentHandler;
import com.a9.cloudsearch.sdf.handlers.SdfFieldHandler;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * XML Parser that pushes parsed documents and fields to the configured handlers.
 */
public class SdfXmlParser extends DefaultHandler {

  private static final Logger LOG = Logger.getLogger(SdfXmlParser.class);

  private SdfDocumentHandler sdfDocHandler = null;
  private SdfFieldHandler sdfFieldHandler = null;
  /**
   * Set when <batch> opens and never cleared, since </batch> does nothing. endDocument therefore
   * throws only when no <batch> element ever opened.
   */
  private boolean isInBatch = false;

  /**
   * Not null only between the start and end of an add or delete element. startDoc uses this to
   * reject a document nested in another document.
   */
  private SdfDocument docUnderConstruction = null;
  /**
   * Not null only inside a field element. It is used to reject nested fields and to decide whether
   * text is kept.
   */
  private String fieldNameUnderConstruction = null;
  /**
   * Stays null until the field's first text, so a field with no text ends up as "".
   */
  private StringBuilder fieldValueUnderConstruction = null;
  private ApiVersion apiVersion;

  public SdfXmlParser() {
    this.apiVersion = ApiVersion.V2011;
  }

  public SdfXmlParser(ApiVersion apiVersion) {
    this.apiVersion = apiVersion;
  }

  public final SdfXmlParser withDocumentHandler(SdfDocumentHandler docHandler) {
    this.sdfDocHandler = docHandler;
    return this;
  }

  public final SdfXmlParser withFieldHandler(SdfFieldHandler fieldHandler) {
    this.sdfFieldHandler = fieldHandler;
    return this;
  }

  @Override
  public final void startDocument() throws SAXException {
    super.startDocument();
    LOG.debug("Start document event");
  }

  @Override
  public final void endDocument() throws SAXException {
    super.endDocument();
    LOG.debug("End document event");

    if (!isInBatch) {
      throw new SAXException("Missing </batch> tag");
    }
  }

  @Override
  public final void startElement(String uri,
                                 String localName,
                                 String qName,
                                 Attributes attributes) throws SAXException {
    super.startElement(uri, localName, qName, attributes);
    LOG.debug("Start element \"" + localName + "\"");

    // A second <batch> start only sets the flag again and is not rejected.
    if (localName.equalsIgnoreCase("batch")) {
      this.isInBatch = true;
    } else if (localName.equalsIgnoreCase("add")) {
      startDoc(uri, localName, qName, attributes);
    } else if (localName.equalsIgnoreCase("delete")) {
      startDoc(uri, localName, qName, attributes);
    } else if (localName.equalsIgnoreCase("field")) {
      startField(uri, localName, qName, attributes);
    } else {
      throw new SAXException("Unrecognized tag: " + localName + errorStringForDocUnderConstruction());
    }
  }

  private void startField(String uri,
                          String localName,
                          String qName,
                          Attributes attributes) throws SAXException {
    if (!this.isInBatch) {
      throw new SAXException("Start of field outside of <batch>");
    }

    if (null == docUnderConstruction) {
      throw new SAXException("Parse error field declaration outside of a document");
    }

    if (null != fieldNameUnderConstruction) {
      throw new SAXException("Parse error nested field detected " + errorStringForDocUnderConstruction());
    }

    // The name comes from the attribute named "name". A missing or empty name is rejected just
    // below.
    fieldNameUnderConstruction = attributes.getValue("name");
    LOG.debug("Starting to parse FIELD \"" + fieldNameUnderConstruction + "\"");

    if (null == fieldNameUnderConstruction || fieldNameUnderConstruction.isEmpty()) {
      throw new SAXException("Trying to construct a field, but it has a missing or empty name " +
          errorStringForDocUnderConstruction());
    }
  }

  private void startDoc(String uri,
                        String localName,
                        String qName,
                        Attributes attributes) throws SAXException {
    if (!this.isInBatch) {
      throw new SAXException("Start of document outside of <batch>");
    }

    if (null != docUnderConstruction) {
      throw new SAXException("Unexpected tag " + localName + " " + errorStringForDocUnderConstruction());
    }

    docUnderConstruction = new SdfDocument(this.apiVersion);

    if (localName.equalsIgnoreCase("add")) {
      docUnderConstruction.setDocType(SdfConstants.DocType.add);
    } else if (localName.equalsIgnoreCase("delete")) {
      docUnderConstruction.setDocType(SdfConstants.DocType.delete);
    } else {
      throw new SAXException("Unknown document tag: " + localName);
    }

    // Attribute names are compared ignoring case, and any other attribute rejects the document. A
    // version of "12" gives 12, while "1.0" or "99999999999" fails parseInt and becomes a
    // SAXException.
    for(int i = 0; i < attributes.getLength(); i++) {
      String attName = attributes.getLocalName(i);
      String attValue = attributes.getValue(i);

      if (attName.equalsIgnoreCase("id")) {
        docUnderConstruction.setDocId(attValue);
      } else if (attName.equalsIgnoreCase("lang")) {
        docUnderConstruction.setLanguage(attValue);
      } else if (attName.equalsIgnoreCase("version")) {
        try {
          int versionNum = Integer.parseInt(attValue);
          docUnderConstruction.setVersion(versionNum);
        } catch (NumberFormatException nfe) {
          throw new SAXException("Bad version specified - (" + attValue + ")");
        }
      } else {
        throw new SAXException("Unexpected attribute parsing " + localName + " document element " + attName);
      }
    }

    LOG.debug("<!--- Parsing " + errorStringForDocUnderConstruction());
  }

  @Override
  public final void endElement(String uri,
                               String localName,
                               String qName) throws SAXException {

    super.endElement(uri, localName, qName);

    LOG.debug("End element event");

    if (!this.isInBatch) {
      throw new SAXException("End of element outside of <batch>");
    }

    // An empty branch, so the end of a batch is accepted with no action.
    if (localName.equalsIgnoreCase("batch")) {
    } else if (localName.equalsIgnoreCase("add")) {
      endDoc(uri, localName, qName);
    } else if (localName.equalsIgnoreCase("delete")) {
      endDoc(uri, localName, qName);
    } else if (localName.equalsIgnoreCase("field")) {
      endField(uri, localName, qName);
    } else {
      throw new SAXException("Unrecognized tag: " + localName);
    }
  }

  /**
   * Used only for logging. For example, a 120-character value logs its first 50 characters, and a
   * value with no text logs "".
   */
  private String truncatedFieldValueUnderConstruction() {
    if (null == fieldValueUnderConstruction) return "";

    return fieldValueUnderConstruction.substring(0, Math.min(fieldValueUnderConstruction.length(), 50));
  }

  private void endField(String uri, String localName, String qName) throws SAXException {
    if (!this.isInBatch) {
      throw new SAXException("End of field outside of <batch>");
    }

    // A field end needs both a document and a field in progress, which are set by startDoc and
    // startField.
    if (null == docUnderConstruction || null == fieldNameUnderConstruction) {
      throw new SAXException("End of field while not parsing a field or document");
    }

    // A field with no text, such as <field name="a"/>, gets the empty string as its value.
    if (fieldValueUnderConstruction == null) {
      fieldValueUnderConstruction = new StringBuilder();
    }
    // The whole text of the field is trimmed once, at its ends.
    String fieldValue = fieldValueUnderConstruction.toString().trim();

    docUnderConstruction.addField(fieldNameUnderConstruction, fieldValue);
    if (null != sdfFieldHandler) {
      sdfFieldHandler.add(fieldNameUnderConstruction, fieldValue);
    }
    LOG.debug("Parsed: " + fieldNameUnderConstruction + " = " + truncatedFieldValueUnderConstruction());
    // Clearing both values lets the next field start, and makes whitespace between elements
    // ignored again.
    fieldNameUnderConstruction = null;
    fieldValueUnderConstruction = null;
  }

  private void endDoc(String uri, String localName, String qName) throws SAXException {
    if (!this.isInBatch) {
      throw new SAXException("End of document outside of <batch>");
    }

    if (null == docUnderConstruction) {
      throw new SAXException("Parse error end of " + localName + " but no " + localName + " started");
    }

    if (null != fieldNameUnderConstruction) {
      throw new SAXException("End of " + localName + " while parsing " + "a field");
    }

    // The validity check and the hand-off happen only when a document handler is set. Without one,
    // the document is simply dropped.
    if (null != this.sdfDocHandler) {
      if (!docUnderConstruction.isValid()) {
        throw new SAXException("Invalid sdf doc found: " + docUnderConstruction.toString());
      }
      sdfDocHandler.add(docUnderConstruction);
    }

    // Clearing the document lets the next add or delete element start.
    docUnderConstruction = null;
  }

  @Override
  public final void characters(char[] ch, int start, int length) throws SAXException {
    super.characters(ch, start, length);
    // The reader may hand a field's text over in several chunks, so each chunk is kept whole and
    // the value is trimmed once in endField.
    String additionalChars = new String(ch, start, length);
    // Whitespace-only text outside a field, such as indentation between elements, is ignored,
    // even outside a batch.
    if (null == fieldNameUnderConstruction && additionalChars.trim().length() == 0) return;

    if (fieldValueUnderConstruction == null) {
      fieldValueUnderConstruction = new StringBuilder();
    }

    fieldValueUnderConstruction.append(additionalChars);

    // These checks come after the text is appended. Stray text before a <batch> is therefore
    // reported as outside the batch, and stray text in a document but outside a field is reported
    // as outside a field declaration.
    if (!isInBatch) {
      throw new SAXException("Characters outside of <batch>");
    }

    if (null == docUnderConstruction) {
      throw new SAXException("Characters outside of document");
    }

    if (null == fieldNameUnderConstruction) {
      throw new SAXException("Text encountered outside of a field declaration" + "\n" + new String(ch, start, length));
    }
  }

  /**
   * Describes the document for error and log messages, using a placeholder for any part not yet
   * set. For example, an add element with only id d1 gives "(add) document Id d1 version <unparsed
   * version>".
   */
  private String errorStringForDocUnderConstruction() {
    if (null == docUnderConstruction) {
      return "No current document.";
    }

    String docId = "<unparsed id>";
    if (null != docUnderConstruction.getDocId()) {
      docId = docUnderConstruction.getDocId();
    }

    String docType = "<unparsed type>";
    if (null != docUnderConstruction.getDocType()) {
      docType = docUnderConstruction.getDocType().toString();
    }

    String docVersion = "<unparsed version>";
    if (null != docUnderConstruction.getVersion()) {
      docVersion = String.valueOf(docUnderConstruction.getVersion());
    }

    return "(" + docType + ") document Id " + docId + " version " + docVersion;
  }

  /**
   * Parses the file named by the first argument, prints each document it reads, and prints any
   * exception instead of throwing it.
   */
  public static void main(String[] args) {
    File f = new File(args[0]);
    try (FileInputStream fis = new FileInputStream(f)) {
      InputSource is = new InputSource(fis);
      XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
      reader.setContentHandler(new SdfXmlParser().withDocumentHandler(new PrintingSdfDocumentHandler()));
      System.out.println(" -- Staring XML Parsing ! --");
      reader.parse(is);
      System.out.println(" -- Finished XML Parsing ! --");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}

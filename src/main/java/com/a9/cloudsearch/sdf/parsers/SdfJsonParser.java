/*
 * Reads a JSON batch, which is a top-level array of document objects, and turns each object into
 * an SdfDocument. parse decodes the stream as UTF-8, checks for the opening '[', then calls
 * parseDocument repeatedly until it meets the closing ']'. Each finished document goes to the
 * document handler, if one is set. parseDocument passes each key to parseDocumentField, and the
 * "fields" object goes on to parseDocumentAttributes, which adds every value to the document and
 * to the field handler. Handlers are attached with the with... methods before parse, and both are
 * optional.
 */
package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.sdf.handlers.PrintingSdfDocumentHandler;
import com.a9.cloudsearch.sdf.handlers.SdfDocumentHandler;
import com.a9.cloudsearch.sdf.handlers.SdfFieldHandler;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Implementation of the JSON bulk format for sdf files.
 */
public class SdfJsonParser implements SdfParser {
  private SdfDocumentHandler sdfDocHandler = null;
  private SdfFieldHandler sdfFieldHandler = null;
  private InputStream is = null;
  private ApiVersion apiVersion;

  /**
   * Without an explicit version, documents are built for ApiVersion.V2011.
   */
  public SdfJsonParser(InputStream isIn) {
    this.is = isIn;
    apiVersion = ApiVersion.V2011;
  }

  public SdfJsonParser(InputStream isIn, ApiVersion apiVersion) {
    this.is = isIn;
    this.apiVersion = apiVersion;
  }

  public final SdfJsonParser withDocumentHandler(SdfDocumentHandler docHandler) {
    this.sdfDocHandler = docHandler;
    return this;
  }

  public final SdfJsonParser withFieldHandler(SdfFieldHandler fieldHandler) {
    this.sdfFieldHandler = fieldHandler;
    return this;
  }

  /**
   * The value goes into the document first and then to the field handler, if one is set, so the
   * handler sees each value in the order it is parsed.
   */
  private void addDocField(SdfDocument doc, String fieldName, String fieldVal) {
    doc.addField(fieldName, fieldVal);
    if (null != sdfFieldHandler) {
      sdfFieldHandler.add(fieldName, fieldVal);
    }
  }

  /**
   * Booleans and numbers count as values and are later kept as their token text. Null, array and
   * object tokens do not, so callers reject them.
   */
  private boolean isJsonValueType(JsonToken tokenType) {
    return JsonToken.VALUE_FALSE == tokenType ||
           JsonToken.VALUE_NUMBER_FLOAT == tokenType ||
           JsonToken.VALUE_NUMBER_INT == tokenType ||
           JsonToken.VALUE_STRING == tokenType ||
           JsonToken.VALUE_TRUE == tokenType;
  }

  /**
   * Entered with the parser on the START_OBJECT under "fields". It returns with the parser on that
   * object's END_OBJECT, so the next nextToken in parseDocument moves to the document's next key.
   */
  private void parseDocumentAttributes(JsonParser jp,
                                       SdfDocument doc)
      throws CSSdfParseException, IOException {
    JsonToken nextTokenType;
    while (true) {
      // The assignment inside the test consumes the token. An empty object {} therefore ends the
      // loop at once and adds nothing.
      if (JsonToken.END_OBJECT == (nextTokenType = jp.nextToken())) break;
      if (JsonToken.FIELD_NAME != nextTokenType) {
        throw new CSSdfParseException("Expected to find a field name, for document fields, but it's " +
                                      "missing at " + jp.getTokenLocation());
      }
      String fieldName = jp.getCurrentName();

      // Process field value
      nextTokenType = jp.nextToken();
      // An array value adds one entry per element under the same name. For example,
      // "tag":["a","b"] adds tag=a and then tag=b, and "tag":[] adds nothing.
      if (JsonToken.START_ARRAY == nextTokenType) {
        do {
          nextTokenType = jp.nextToken();
          if (isJsonValueType(nextTokenType)) {
            String val = jp.getText();
            addDocField(doc, fieldName, val);
          } else if (JsonToken.END_ARRAY != nextTokenType) {
            throw new CSSdfParseException("Unexpected value type in array of field values" +
                jp.getTokenLocation());
          }
        } while (JsonToken.END_ARRAY != nextTokenType);
      } else if (isJsonValueType(nextTokenType)) {
        String val = jp.getText();
        addDocField(doc, fieldName, val);
      } else {
        throw new CSSdfParseException("Unexpected type for document field's value" +
                                      jp.getTokenLocation());
      }
    }
  }

  /**
   * Handles one top-level key of a document object, with the parser on its FIELD_NAME. Keys are
   * compared case-insensitively. Unrecognised keys with string or integer values are skipped, and
   * an object under any key but "fields" is skipped whole. A "type" other than add or delete
   * leaves the type unset.
   */
  private void parseDocumentField(JsonParser jp, SdfDocument doc)
      throws CSSdfParseException, IOException {

    // Without a current name the method returns without consuming a token. The caller's next
    // nextToken then reads this key's value as if it were the following key.
    String fieldName = jp.getCurrentName();
    if (null == fieldName) return;

    // Only string, integer and object values are allowed here. A boolean, float, null or array
    // under any top-level key is rejected.
    JsonToken nextTokenType = jp.nextToken();
    if (JsonToken.VALUE_STRING != nextTokenType &&
        JsonToken.VALUE_NUMBER_INT != nextTokenType &&
        JsonToken.START_OBJECT != nextTokenType) {
      throw new CSSdfParseException("Unexpected value type expecting string or array for " +
                                    "field value. Field: " + fieldName + " at " + jp.getTokenLocation());
    }

    // skipChildren leaves the parser on the skipped object's END_OBJECT, so the caller's loop
    // continues with the next key.
    if (JsonToken.START_OBJECT == nextTokenType && !"fields".equalsIgnoreCase(fieldName)) {
      jp.skipChildren();
    } else if ("type".equalsIgnoreCase(fieldName)) {
      // An integer type is read as its text, so "type":5 matches neither branch and leaves the
      // type unset.
      String val = jp.getText();
      if ("add".equalsIgnoreCase(val)) {
        doc.setDocType(SdfConstants.DocType.add);
      } else if ("delete".equalsIgnoreCase(val)) {
        doc.setDocType(SdfConstants.DocType.delete);
      }
    } else if ("version".equalsIgnoreCase(fieldName)) {
      // Read as BigInteger so that values too large for an int are reported as a parse error.
      // Anything above Integer.MAX_VALUE is rejected.
      BigInteger versionVal = jp.getBigIntegerValue();
      if (versionVal.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
        throw new CSSdfParseException("Bad version - Version specified at line : "
            + jp.getCurrentLocation().getLineNr()
            + " and column : " + jp.getCurrentLocation().getColumnNr()
            + " (" + jp.getBigIntegerValue() + ")"
            + " is out of integer bounds");
      }
      // After the range check the value fits in an int. For example, 2147483647 is accepted and
      // 2147483648 is rejected above.
      int val = jp.getIntValue();
      doc.setVersion(val);
    } else if ("id".equalsIgnoreCase(fieldName)) {
      String val = jp.getText();
      doc.setDocId(val);
    } else if ("lang".equalsIgnoreCase(fieldName)) {
      String val = jp.getText();
      doc.setLanguage(val);
    } else if ("fields".equalsIgnoreCase(fieldName)) {
      parseDocumentAttributes(jp, doc);
    }
  }

  /**
   * Returns null when the next token closes the batch array, which is how parse knows to stop. For
   * "[]" the first call returns null.
   */
  private SdfDocument parseDocument(JsonParser jp) throws CSSdfParseException, IOException {
    JsonToken nextTokenType;
    if (JsonToken.END_ARRAY == (nextTokenType = jp.nextToken())) return null;
    if (nextTokenType != JsonToken.START_OBJECT) throw
        new CSSdfParseException("Missing start of object " + jp.getTokenLocation());

    SdfDocument doc = new SdfDocument(apiVersion);
    nextTokenType = jp.nextToken();
    // Each call to parseDocumentField leaves the parser on the last token of its value. nextToken
    // then reads either the next key or the END_OBJECT that ends this loop.
    while (JsonToken.FIELD_NAME == nextTokenType) {
      parseDocumentField(jp, doc);
      nextTokenType = jp.nextToken();
    }

    // Validity is checked before the closing brace. If a document is both incomplete and not
    // closed, the error reports the invalid document.
    if (!doc.isValid()) {
      throw new CSSdfParseException("Invalid sdf doc found: " + doc.toString());
    }
    if (nextTokenType != JsonToken.END_OBJECT) {
      throw new CSSdfParseException("Missing end of object " + jp.getTokenLocation());
    }

    return doc;
  }

  public final void parse() throws CSSdfParseException {
    try {
      JsonFactory f = new JsonFactory();
      // The stream is always decoded as UTF-8, whatever encoding the data declares.
      BufferedReader in = new BufferedReader(new InputStreamReader(this.is, Charset.forName("UTF-8")));
      JsonParser jp = f.createJsonParser(in);

      JsonToken nextTokenType = jp.nextToken();
      if (nextTokenType != JsonToken.START_ARRAY) {
        throw new CSSdfParseException("Missing start of document batch " + jp.getTokenLocation());
      }

      SdfDocument sdfDoc;
      do {
        sdfDoc = parseDocument(jp);
        // Documents are parsed even when no handler is set, so the whole batch is still checked
        // for errors.
        if (null != sdfDoc && null != sdfDocHandler) {
          sdfDocHandler.add(sdfDoc);
        }
      } while (null != sdfDoc);
      // Closing the reader also closes the input stream it wraps.
      in.close();
    } catch (JsonParseException e) {
      throw new CSSdfParseException("Error parsing the JSON document ", e);
    } catch (IOException e) {
      throw new CSSdfParseException("IO Error parsing the JSON document ", e);
    }
  }

  /**
   * Runs the parser by hand on a fixed file and prints each document it reads.
   */
  public static void main(String[] args) {
    try {
      File f = new File("/home/sampleuser/datasets/mv-no-underscore-si-5217-docs.json");
      FileInputStream fis = new FileInputStream(f);
      SdfJsonParser p = new SdfJsonParser(fis).withDocumentHandler(new PrintingSdfDocumentHandler());
      p.parse();
    } catch (CSSdfParseException e) {
      e.printStackTrace();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }
}

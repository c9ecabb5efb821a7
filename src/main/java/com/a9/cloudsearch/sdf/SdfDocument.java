package com.a9.cloudsearch.sdf;

import com.a9.cloudsearch.sdf.SdfConstants.DocType;
import com.a9.cloudsearch.sdf.SdfConstants.PrettyPrintingLevel;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Represents a document in an SDF corpus.
 */
public class SdfDocument {
    private String docId="";
    
    /**
     * Chooses which attributes are written and which rules isValid applies. The default matches
     * the no-argument constructor.
     */
    private ApiVersion apiVersion = ApiVersion.V2011;
    
    private String language = "";
    
    private Integer version = null;
    
    /**
     * Only add documents emit language and fields. Delete documents carry just the id, plus the
     * version under V2011.
     */
    private SdfConstants.DocType docType = SdfConstants.DocType.add;
    
    // A document can have multiple values for a field, so the mapping
    // is to a separate set containing the values.
    private final Map<String,Collection<String>> fields =
        new HashMap<String,Collection<String>>();

    /**
     * Create an SdfDocument for the V2011 api
     */
    public SdfDocument() {

    }
    
    /**
     * Create an SdfDocument for different api versions
     * @param apiVersion
     */
    public SdfDocument(ApiVersion apiVersion) {
       this.apiVersion = apiVersion;  
    }

    /**
     * @param fieldName The name of the field to return the values for.
     * @return The values of the field.
     *
     */
    public final Collection<String> getFieldValues(
        final String fieldName) {
        // An unknown name throws rather than returning null or an empty collection.
        if (!fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("");
        }
        return fields.get(fieldName);
    }

    /**
     * @return The map of field names to field values.  Field names map
     * to collections of values.
     */
    public final Map<String,Collection<String>> getFields() {
        // Returns the live map, so changes made through it alter this document.
        return fields;
    }

    /**
     *
     * @return an interator over all of the field names and values.
     */
    public final Iterator<Map.Entry<String,Collection<String>>> getFieldsIterator() {
        return fields.entrySet().iterator();
    }

    /**
     * Add a field value to a document.  If the field name exists this will
     * add the new value to the collection of values associated with the
     * field name.
     * @param fieldName The name of the field (lower case).
     * @param fieldValue  The unicode string version of the field value.  If null will truncated to the empty string.
     */
    public final void addField(
        final String fieldName,
        final String fieldValue) {
        // A null value is stored as "". Repeated values, including duplicates, are kept in arrival
        // order.
        final Collection<String> existing = fields.get(fieldName);
        String safeFieldValue = fieldValue;
        if(safeFieldValue == null) {
            safeFieldValue = "";
        }
        if (null != existing) {
            existing.add(safeFieldValue);
        } else {
            // push places the first value at the head of an empty list. Later values are appended
            // with add, so the order is still the order they arrived in.
            final LinkedList<String> l = new LinkedList<String>();
            l.push(safeFieldValue);
            fields.put(fieldName, l);
        }
    }

    /**
     * @return The docid.
     */
    public final String getDocId() {
        return docId;
    }

    /**
     * Set the document id.
     * @param docIdIn The new docid.
     */
    public final void setDocId(final String docIdIn) {
        this.docId = docIdIn;
    }

    /**
     * @return The API version of the document.
     */
    public final ApiVersion getApiVersion() {
        return apiVersion;
    }
    
    /**
     * @return The document language.
     */
    public final String getLanguage() {
        return language;
    }

    /**
     * Set the language field. This should be an ISO language code.
     * @param languageIn The new value of the language field.
     */
    public final void setLanguage(final String languageIn) {
        this.language = languageIn;
    }

    /**
     * @return The document version.  May be null.
     */
    public final Integer getVersion() {
        return version;
    }

    /**
     * Set the version field.
     * @param versionIn
     */
    public final void setVersion(final Integer versionIn) {
        this.version = versionIn;
    }

    /**
     * Set the document type, delete or add.  The default is add.
     * This also controls whether any fields other than the document id
     * will be emitted when generating an XML representation.
     * @param docTypeIn Then new document type.
     */
    public final void setDocType(final DocType docTypeIn) {
        this.docType = docTypeIn;
    }

    /**
     * @return The type of this document (add or delete).
     */
    public final DocType getDocType() {
        return docType;
    }

    /**
     * Emit the XML representation of this document using the supplied
     * TransformerHandler.  If the document type is an add the fields
     * (if any) will be emitted, otherwise the fields are suppressed.
     * @param transformerHandler The SAX tranformer to use to generate
     * XML.
     * @throws SAXException If there is a problem with the XML stream.
     * @throws TransformerConfigurationException If there is a problem
     * with XML transform.
     */
    public final void toXmlStream(final TransformerHandler transformerHandler)
        throws SAXException, TransformerConfigurationException {
        // Document attributes. The same object is cleared and reused for each field element.
        AttributesImpl attributesImpl = new AttributesImpl();
        attributesImpl.addAttribute("",     "",  "id",   "CDATA",
            docId);
        // V2013 documents carry only the id attribute.
        if (apiVersion == ApiVersion.V2011) {
            if (docType.equals(DocType.add)) {
                attributesImpl.addAttribute("",     "",  "lang",   "CDATA", language);
            }
            // A null version is written as the text "null" here, while the JSON writer leaves the
            // version out.
            attributesImpl.addAttribute("",     "",  "version",   "CDATA", String.valueOf(version));
        }

        String docElement = null;
        if (docType == SdfConstants.DocType.add) {
            docElement = SdfConstants.ADD;
        } else {
            docElement = SdfConstants.DELETE;
        }
        transformerHandler.startDocument();
        transformerHandler.startElement("", "", docElement, attributesImpl);
        if (docType.equals(DocType.add)) {
            Iterator<Map.Entry<String, Collection<String>>> it =
                getFieldsIterator();
            while (it.hasNext()) {
                Map.Entry<String, Collection<String>> entry = it.next();
                Iterator<String> valueIt = entry.getValue().iterator();
                // Clears the document attributes so they are not repeated on every field element.
                attributesImpl.clear();
                attributesImpl.addAttribute("",     "",  "name",   "CDATA", entry.getKey());
                // Each value becomes its own field element with the same name attribute. A field
                // with three values gives three elements.
                while (valueIt.hasNext()) {
                    transformerHandler.startElement(
                        "", "", "field", attributesImpl);
             
                    String value = valueIt.next();
                    transformerHandler.characters(value.toCharArray(), 0, value.length());
                    transformerHandler.endElement("", "", "field");
                }
            }
        }
        // Closes the document element and ends the SAX document, which flushes output to the
        // handler's result.
        transformerHandler.endElement("", "", docElement);
        transformerHandler.endDocument();
    }

    /**
     * Generate an XML string representation of this document.  Note this
     * uses an in-memory byte stream to create the XML.
     * @return A string containing an XML representation of this document.
     * @throws TransformerConfigurationException If there is a problem
     * generating an XML tranformer.
     */
    public final String toXml(PrettyPrintingLevel ppLevel)
        throws TransformerConfigurationException, SAXException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final StreamResult result = new StreamResult(baos);

    	SAXTransformerFactory tf =
            (SAXTransformerFactory) TransformerFactory.newInstance();

        TransformerHandler transformerHandler =
            tf.newTransformerHandler();
        Transformer serializer = transformerHandler.getTransformer();
        // The bytes are decoded as UTF-8 when building the returned string. This setting and that
        // decoding must change together.
        serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
        serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        serializer.setOutputProperty(OutputKeys.STANDALONE, "yes");
        // Indentation is the only difference between the two printing levels.
        if(ppLevel == PrettyPrintingLevel.printPretty) {
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        }
        transformerHandler.setResult(result);
        toXmlStream(transformerHandler);
        // Decoded with the same charset set as the serializer encoding above.
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    public final String toXml()
    	throws TransformerConfigurationException, SAXException {
        return toXml(PrettyPrintingLevel.noPrettyPrinting);
    }
    /**
     * Encode this document using a JsonGenerator.
     * @param jsonGenerator The generator to serialise to.  Note this function
     * will not write a enclosing object (start tag).  However it will emit
     * a complete object for this document.
     * @throws IOException
     */
    public final void toJsonGenerator(final JsonGenerator jsonGenerator)
        throws IOException {
        // Key order in the output is type, id, version, lang, fields. Field order follows the
        // HashMap and is not fixed.
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField(SdfConstants.TYPE, docType.toString());
        jsonGenerator.writeStringField(SdfConstants.DOCID, docId);
        if (apiVersion == ApiVersion.V2011) {
            // Unlike the XML writer, a null version is left out instead of being written.
            if (version != null) {
                jsonGenerator.writeNumberField(SdfConstants.VERSION, version.intValue());
            }
            if(docType.equals(DocType.add)) {
                jsonGenerator.writeStringField(SdfConstants.LANGUAGE, language);
            }
        }
        // Delete documents end after the header keys, with no fields object.
        if(docType.equals(DocType.add)) {
            jsonGenerator.writeObjectFieldStart(SdfConstants.FIELDS);
            Iterator<Map.Entry<String, Collection<String>>> it =
                getFieldsIterator();
            while (it.hasNext()) {
                Map.Entry<String, Collection<String>> entry = it.next();
                Iterator<String> valueIt = entry.getValue().iterator();
                // A field with one value is written as a plain string. Any other count, including
                // zero, is written as an array.
                if (entry.getValue().size() == 1) {
                    // Single values are written as a plain string, not an array
                    jsonGenerator.writeStringField(entry.getKey(), valueIt.next());
                } else {
                    jsonGenerator.writeArrayFieldStart(entry.getKey());
                    while (valueIt.hasNext()) {
                        jsonGenerator.writeObject(valueIt.next());
                    }
                    jsonGenerator.writeEndArray();                    
                }
            }
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndObject();
    }

    /**
     * Generate a JSON representation of this document.  Note that
     * this uses a StringWriter to serialise the document.
     * @return A string containing the JSON representation of this document.
     * @throws IOException JSON API exceptions.
     */
    public final String toJson(final PrettyPrintingLevel ppLevel)
        throws IOException {
        final StringWriter stringWriter = new StringWriter();
        final JsonFactory factory = new JsonFactory();
        final  JsonGenerator jsonGenerator =
            factory.createJsonGenerator(stringWriter);
        // Pretty printing must be set before anything is written.
        if(ppLevel == PrettyPrintingLevel.printPretty) {
            jsonGenerator.useDefaultPrettyPrinter();
        }  
        toJsonGenerator(jsonGenerator);
        // The generator buffers output, so it is flushed before the writer is read.
        jsonGenerator.flush();
        jsonGenerator.close();
        return stringWriter.toString();
    }

    public final String toJson()
            throws IOException {
           return toJson(PrettyPrintingLevel.noPrettyPrinting);
    }
    
    /**
     *  Generate a represenatation of the current document for debugging or
     *  diagnostics.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SdfDocument: [" + apiVersion.toString() +  "] docid=" + getDocId() + " ");
        sb.append("type=" + getDocType() + " ");
        sb.append("language=" + getLanguage() + " ");
        sb.append("version=" + getVersion() + " ");
        Iterator<Map.Entry<String, Collection<String>>> it =
            getFieldsIterator();

        while (it.hasNext()) {
            final Map.Entry<String, Collection<String>> e = it.next();
            final Collection<String> values = e.getValue();
            for (final String value: values) {
                sb.append(e.getKey()).append(":").append(value).append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * V2011 needs a non-empty id, a type and a non-null version. V2013 drops the version rule. Any
     * other API version is never valid.
     */
    public final boolean isValid() {
        if (apiVersion.equals(ApiVersion.V2011) && getDocId() != null && !getDocId().equals("")
            && getDocType() != null && getVersion() != null) {
            return true;
        } 
        if (apiVersion.equals(ApiVersion.V2013) && getDocId() != null && !getDocId().equals("")
                && getDocType() != null) {
             return true;
        }
        return false;
    }
}

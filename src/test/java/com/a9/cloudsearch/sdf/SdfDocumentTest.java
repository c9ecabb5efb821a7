/*
 * Checks that SdfDocument writes an add document and a delete document as exact XML and JSON
 * strings.
 */
package com.a9.cloudsearch.sdf;

import static org.junit.Assert.assertEquals;

import com.a9.cloudsearch.sdf.SdfConstants.DocType;
import com.a9.cloudsearch.service.util.ApiVersion;

import org.junit.Test;

public class SdfDocumentTest {
    @Test
    public void writesAddDocument() throws Exception {
        SdfDocument doc = new SdfDocument();
        doc.setDocId("d1");
        doc.setVersion(3);
        doc.setLanguage("en");
        doc.addField("genre", "drama");
        // The '<' in this value comes out as &lt; in the XML but unescaped in the JSON, and the
        // two values of genre stay in the order they were added.
        doc.addField("genre", "a < b");
        // The XML puts the attributes in the order id, lang, version, while the JSON below uses
        // type, id, version, lang.
        assertEquals("<add id=\"d1\" lang=\"en\" version=\"3\"><field name=\"genre\">drama</field>"
            + "<field name=\"genre\">a &lt; b</field></add>", doc.toXml());
        assertEquals("{\"type\":\"add\",\"id\":\"d1\",\"version\":3,\"lang\":\"en\","
            + "\"fields\":{\"genre\":[\"drama\",\"a < b\"]}}", doc.toJson());
    }

    @Test
    public void writesDeleteDocumentWithoutFields() throws Exception {
        SdfDocument doc = new SdfDocument(ApiVersion.V2013);
        doc.setDocId("d1");
        doc.setDocType(DocType.delete);
        // This field is given to a delete document but shows up in neither output.
        doc.addField("genre", "drama");
        assertEquals("<delete id=\"d1\"/>", doc.toXml());
        assertEquals("{\"type\":\"delete\",\"id\":\"d1\"}", doc.toJson());
    }
}

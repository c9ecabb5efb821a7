/*
 * Tests the JSON and XML parsers by writing a document with SdfDocument, reading it back alongside
 * a delete document, and comparing the two. Each test collects the documents it receives and
 * "name=value" strings into instance lists. Other tests check how the factory chooses a parser
 * from the first non-blank character and run two factory-made XML parsers on two threads at once.
 * They also check that malformed batches raise CSSdfParseException and that SdfXmlParser.main
 * prints each document of a file.
 */
package com.a9.cloudsearch.sdf.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.SdfConstants.DocType;
import com.a9.cloudsearch.sdf.SdfConstants.PrettyPrintingLevel;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SdfParsersTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final List<SdfDocument> docs = new ArrayList<SdfDocument>();
  private final List<String> fieldValues = new ArrayList<String>();

  private static InputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /** A document with an entity-bearing value and a multi-valued field. */
  private static SdfDocument written() {
    SdfDocument doc = new SdfDocument();
    doc.setDocId("a");
    doc.setVersion(1);
    doc.setLanguage("en");
    // "&" and "<...>" must be escaped when written as XML and unescaped again when read. The
    // double space in "two  words" checks that whitespace inside a value is kept.
    doc.addField("title", "Tom & Jerry");
    doc.addField("tag", "Hello <world>");
    doc.addField("tag", "two  words");
    return doc;
  }

  private void parse(SdfParser parser) throws CSSdfParseException {
    // The document list is the document handler, and the field handler records each value as
    // "name=value".
    parser.withDocumentHandler(docs::add).withFieldHandler((name, value) -> fieldValues.add(name + "=" + value)).parse();
  }

  private void assertReadBack(SdfDocument doc) {
    assertEquals(2, docs.size());
    assertEquals(doc.getFields(), docs.get(0).getFields());
    assertEquals(Integer.valueOf(1), docs.get(0).getVersion());
    assertEquals(DocType.delete, docs.get(1).getDocType());
    // 2147483647 is Integer.MAX_VALUE, the largest version accepted. The JSON value one past it is
    // refused in refusesBadJson.
    assertEquals(Integer.valueOf(Integer.MAX_VALUE), docs.get(1).getVersion());
    // Three values: one title and two tags. The delete document adds none.
    assertEquals(3, fieldValues.size());
    assertTrue(fieldValues.contains("title=Tom & Jerry"));
  }

  @Test
  public void parsesJsonBatch() throws Exception {
    SdfDocument doc = written();
    parse(new SdfJsonParser(stream("[" + doc.toJson(PrettyPrintingLevel.printPretty)
        + ",{\"type\":\"delete\",\"id\":\"b\",\"version\":2147483647}]")));
    assertReadBack(doc);
  }

  @Test
  public void parsesXmlBatch() throws Exception {
    SdfDocument doc = written();
    // The declared DTD does not exist and must not be fetched.
    parse(new SdfWrappedXmlParser(stream("<!DOCTYPE batch SYSTEM \"missing.dtd\">\n<batch>\n"
        + doc.toXml(PrettyPrintingLevel.printPretty)
        + "<delete id=\"b\" version=\"2147483647\"/>\n</batch>")));
    assertReadBack(doc);
  }

  @Test
  public void factoryPicksParserByFirstCharacter() throws Exception {
    // Leading whitespace is skipped, and "[" selects the JSON parser.
    assertTrue(SdfParserFactory.createSdfReader(stream(" \n[]")) instanceof SdfJsonParser);
    // A V2013 document needs no version.
    SdfParser xml = SdfParserFactory.createSdfReader(stream("\n<batch><add id=\"a\"/></batch>"), ApiVersion.V2013);
    assertTrue(xml instanceof SdfWrappedXmlParser);
    parse(xml);
    assertEquals("a", docs.get(0).getDocId());
    // An empty stream, a whitespace-only stream and text starting with neither '[' nor '<' all
    // make the factory itself throw an IOException.
    for (String text : new String[] {"", "  \n", "hello"}) {
      assertThrows(text, IOException.class, () -> SdfParserFactory.createSdfReader(stream(text)));
    }
  }

  @Test
  public void factoryXmlParsersRunOnTwoThreadsAtOnce() throws Exception {
    List<String> other = new ArrayList<String>();
    // Any exception in the second thread is recorded as text, so "[z]" below shows it parsed its
    // one document without error.
    Thread second = new Thread(() -> {
      try {
        SdfParserFactory.createSdfReader(stream("<batch><add id=\"z\" version=\"1\"/></batch>"))
            .withDocumentHandler(d -> other.add(d.getDocId())).parse();
      } catch (Exception e) {
        other.add(e.toString());
      }
    });
    // The second thread parses its batch while the first is between its two documents.
    SdfParserFactory.createSdfReader(stream("<batch><add id=\"a\" version=\"1\"/><add id=\"b\" version=\"1\"/></batch>"))
        .withDocumentHandler(d -> {
          docs.add(d);
          if (docs.size() == 1) {
            second.start();
            try {
              second.join();
            } catch (InterruptedException e) {
              throw new IllegalStateException(e);
            }
          }
        }).parse();
    assertEquals(2, docs.size());
    assertEquals("[z]", other.toString());
  }

  @Test
  public void refusesBadJson() {
    // In order: an object instead of an array, a missing id, a missing version, a version beyond
    // the int range, a field value that is an object, and an unclosed array.
    String[] bad = {
      "{\"type\":\"add\",\"id\":\"a\",\"version\":1}",
      "[{\"type\":\"add\",\"version\":1,\"fields\":{\"t\":\"x\"}}]",
      "[{\"type\":\"add\",\"id\":\"a\",\"fields\":{\"t\":\"x\"}}]",
      "[{\"type\":\"add\",\"id\":\"a\",\"version\":2147483648}]",
      "[{\"type\":\"add\",\"id\":\"a\",\"version\":1,\"fields\":{\"t\":{\"x\":\"y\"}}}]",
      "[{\"type\":\"add\",\"id\":\"a\",\"version\":1}",
    };
    for (String text : bad) {
      assertThrows(text, CSSdfParseException.class, () -> new SdfJsonParser(stream(text)).parse());
    }
  }

  @Test
  public void refusesBadXml() {
    // In order: an element other than field, a non-integer version, a missing id, a missing
    // version (needed by default, unlike with V2013), bare text inside add, a field without a
    // name, and no batch root.
    String[] bad = {
      "<batch><add id=\"a\" version=\"1\"><title>x</title></add></batch>",
      "<batch><add id=\"a\" version=\"1.0\"/></batch>",
      "<batch><add version=\"1\"/></batch>",
      "<batch><add id=\"a\"/></batch>",
      "<batch><add id=\"a\" version=\"1\">text</add></batch>",
      "<batch><add id=\"a\" version=\"1\"><field>x</field></add></batch>",
      "<add id=\"a\" version=\"1\"/>",
    };
    for (String text : bad) {
      assertThrows(text, CSSdfParseException.class,
          () -> new SdfWrappedXmlParser(stream(text)).withDocumentHandler(docs::add).parse());
    }
  }

  @Test
  public void xmlRunnerPrintsEachDocument() throws Exception {
    File batch = tmp.newFile("batch.xml");
    Files.write(batch.toPath(), ("<batch>\n  <add id=\"a\" version=\"1\" lang=\"en\">\n"
        + "    <field name=\"title\">Tom &amp; Jerry</field>\n  </add>\n"
        + "  <delete id=\"b\" version=\"2\"/>\n</batch>\n").getBytes(StandardCharsets.UTF_8));
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is swapped for a UTF-8 buffer so the printed lines can be checked. The
    // finally block puts the real stream back.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      SdfXmlParser.main(new String[] {batch.getPath()});
    } finally {
      System.setOut(out);
    }
    String text = printed.toString("UTF-8");
    // Each document prints as one line: docid, type, language and version, followed by every field
    // as "name:value, ". The delete document prints an empty language.
    assertTrue(text, text.contains("docid=a type=add language=en version=1 title:Tom & Jerry, \n"));
    assertTrue(text, text.contains("docid=b type=delete language= version=2 \n"));
  }
}

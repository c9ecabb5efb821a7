package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Factory to create the appropriate type of SDF reader based on the content of the stream.
 */
public final class SdfParserFactory {
  private static final Logger log = Logger.getLogger(SdfParserFactory.class);
  /**
   * Everything read while skipping leading whitespace must stay within this mark limit for reset()
   * to rewind.
   */
  private static int readerLookaheadBufsize = 256;
  /**
   * One reader per thread, shared by every XML parser this factory creates on that thread. When it
   * is null, each parser makes its own.
   */
  private static final ThreadLocal<XMLReader> reader = ThreadLocal.withInitial(() -> {
    try {
      return XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
    } catch (SAXException e) {
      log.warn("Failed to initialize XMLReader signleton. Proceeding with per-invocation instances", e);
      return null;
    }
  });

  /**
   * Create an SDF reader based on the incoming stream
   * @param is stream to parse
   * @return SdfParser based on type of the stream
   * @throws IOException
   */
  public static SdfParser createSdfReader(InputStream is) throws IOException {
    return createSdfReader(is, ApiVersion.V2011);
  }

  public static SdfParser createSdfReader(InputStream is, ApiVersion apiVersion) throws IOException {
    // Wrapped so the first bytes can be peeked and rewound. The returned parser reads from bis,
    // not from is.
    BufferedInputStream bis = new BufferedInputStream(is);
    bis.mark(readerLookaheadBufsize);

    // Skip leading whitespace to find the first significant character
    int c;
    // Works on single bytes. A byte order mark is not whitespace, so it ends in the "not valid"
    // branch.
    while (-1 != (c = bis.read()) && Character.isWhitespace(c)) {
    }

    if (-1 == c) {
      throw new IOException("End of file reached but no characters encountered");
    }

    // Rewinds so the chosen parser sees the whole stream, including the '[' or '<'.
    bis.reset();

    if ('[' == c) {
      return new SdfJsonParser(bis, apiVersion);
    } else if ('<' == c) {
      SdfWrappedXmlParser p = new SdfWrappedXmlParser(bis, apiVersion);
      if (reader.get() != null) return p.withReader(reader.get());
      else return p;
    }

    throw new IOException("Not a valid xml/json stream");
  }
}

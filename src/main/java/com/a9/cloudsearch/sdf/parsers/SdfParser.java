package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.handlers.SdfDocumentHandler;
import com.a9.cloudsearch.sdf.handlers.SdfFieldHandler;

/**
 * A reader of one SDF batch that hands its documents and field values to the handlers set.
 */
public interface SdfParser {
  /**
   * @param docHandler Receives each document read.
   * @return This parser.
   */
  SdfParser withDocumentHandler(SdfDocumentHandler docHandler);

  /**
   * @param fieldHandler Receives each field value read.
   * @return This parser.
   */
  SdfParser withFieldHandler(SdfFieldHandler fieldHandler);

  /**
   * Reads the whole batch.
   * @throws CSSdfParseException If the batch cannot be read or is not valid SDF.
   */
  void parse() throws CSSdfParseException;
}

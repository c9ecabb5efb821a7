package com.a9.cloudsearch.sdf.handlers;

import com.a9.cloudsearch.sdf.SdfDocument;

/**
 * Prints each document that it is handed to standard output, one line each.
 */
public class PrintingSdfDocumentHandler implements SdfDocumentHandler {
    /**
     * @param doc The document to print.
     */
    public final void add(final SdfDocument doc) {
        System.out.println(doc.toString());
    }
}

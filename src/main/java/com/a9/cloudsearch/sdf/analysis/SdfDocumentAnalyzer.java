package com.a9.cloudsearch.sdf.analysis;

import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.sdf.handlers.SdfDocumentHandler;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 * Analyze the contents of an SDF corpus to derive the mapping to the
 * CloudSearch data model.
 *
 */
public class SdfDocumentAnalyzer  implements SdfDocumentHandler {
    // Analyzer for the fields in the current SDF document collection.
    private final SdfFieldAnalyzer fieldAnalyzer;

    // A set of docids used to determine the number of documents
    // processed so far.
    private final Set<String> docIds = new HashSet<String>();

    /**
     * Create a new analyser.
     */
    public SdfDocumentAnalyzer() {
        fieldAnalyzer = new SdfFieldAnalyzer();
    }

    /**
     * Add a document to the analyser for processing.
     * @param docToAdd The document to process.
     */
    public final void add(final SdfDocument docToAdd) {
        // Repeated docids are counted once, but their fields are still analyzed every time.
        docIds.add(docToAdd.getDocId());

        // Process each of the fields, adding the field name and values
        // to the analyzer.
        final Iterator<Map.Entry<String, Collection<String>>> fields =
            docToAdd.getFieldsIterator();
        while (fields.hasNext()) {
            final Map.Entry<String, Collection<String>> e =
                fields.next();
            // A field counts as multi-valued when any single document holds more than one value
            // for it. The flag is never cleared afterwards.
            if (e.getValue().size() > 1) {
                fieldAnalyzer.setMultiValued(e.getKey());
            }
            for (String fieldValue: e.getValue()) {
                fieldAnalyzer.add(e.getKey(), fieldValue);
            }
        }
    }

    /**
     * @return The total number of unique docids processed so far.
     */
    public final int getTotalDocuments() {
        return docIds.size();
    }

    /**
     * @return An iterator access the fields in the current schema.
     */
    public final Iterator<Map.Entry<String, FieldStatistics>>
        getFieldsIterator() {
         // Returns a read-only view of the live field statistics.
         return fieldAnalyzer.getFieldsIterator();
    }

    /**
     * Report the current field and document statistics.
     */
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SdfDocumentAnalyzer: ");
        sb.append("total=").append(getTotalDocuments()).append("\n");
        sb.append(fieldAnalyzer.toString()).append("\n");
        return sb.toString();
    }
}

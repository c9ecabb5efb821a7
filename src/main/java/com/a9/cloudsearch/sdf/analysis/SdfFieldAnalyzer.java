package com.a9.cloudsearch.sdf.analysis;

import com.a9.cloudsearch.sdf.SdfConstants.FieldType;
import com.a9.cloudsearch.sdf.handlers.SdfFieldHandler;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Analyze the properties of fields in SDF documents.
 */
public class SdfFieldAnalyzer implements SdfFieldHandler {
    private static Logger log = Logger.getLogger(SdfFieldAnalyzer.class);
    private static final double BIN_THRESHOLD = 0.1;
    private static final int LONGEST_RESULT_THRESHOLD = 2048;

    // Collection of the fields found in the SDF corpus being analyzed
    // and the associated statics for the values of those fields.
    private final Map<String,FieldStatistics> fields =
        new HashMap<String,FieldStatistics>();

    /**
     * Create an empty field analyzer.
     */
    public SdfFieldAnalyzer() {

    }

    /**
     * Add the next field or value into the current field analysis.
     * If this is the first time this field name has been processed,
     * this will also add it to the field set.
     * @param fieldName The name of the field to add..
     * @param fieldValue The value of the field.
     */
    public final void add(final String fieldName, final String fieldValue) {
        log.debug("Analyzer add: " + fieldName + " value length: " + fieldValue.length());
        FieldStatistics existing = fields.get(fieldName);
        if (null == existing) {
            // The first value of a field creates its statistics, and its language detector with
            // them.
            existing = new FieldStatistics();
        }
        existing.addOccurrence(fieldValue);
        fields.put(fieldName, existing);
    }
    
    /**
     * Add the multi-value indicator to the field.
     * @param fieldName The name of the field.
     */
    public final void setMultiValued(final String fieldName) {
        // May run before any value of the field is added. The same object is then reused by add.
        FieldStatistics existing = fields.get(fieldName);
        if (null == existing) {
            existing = new FieldStatistics();
        }
        existing.setMultiValued(true);
        fields.put(fieldName, existing);
    }

    /**
     *
     * @return The number of fields observed sofar in the SDF corpus
     * being analyzed.
     */
    public final int getFieldCount() {
        return fields.size();
    }

    /**
     *
     * @return An unmodifiable set of the names of the discovored fields
     *  in the sdf corpus being analyzed.
     */
    public final Collection<String> getFieldNames() {
        return Collections.unmodifiableSet(fields.keySet());
    }

    /**
     *
     * @return An iterator for iterating over the discovered fields and
     *  associated statistics.   The iterator will return a pair where the
     *  key is the field name and its value is the collection of field
     *  statistics.
     */
    public final Iterator<Map.Entry<String,FieldStatistics>> getFieldsIterator() {
        return Collections.unmodifiableMap(fields).
            entrySet().iterator();

    }

    /**
     * @param fieldName The name of the field to return statistics for.
     * @return The statistics recorded so far for the named field.
     */
    public final FieldStatistics getFieldStatistics(final String fieldName) {
        return fields.get(fieldName);
    }

    // Projects a field type from the observed values: numeric and date types
    // first, then literal for low-cardinality fields, otherwise text.
    public static FieldType getProjectedFieldType(
        final FieldStatistics fs, ApiVersion apiVersion) {
        // All-empty fields, including those with no values, are treated as text before any other
        // test.
        if (fs.getIsAllEmpty()) {
            return FieldType.text;
        }
        // Integer is tested before double and date, since every digit string also parses as a
        // double. Reordering would turn integer fields into double fields.
        if (fs.getIsAllInt()) {
            if (apiVersion ==  ApiVersion.V2013) { 
                return fs.isMultiValued() ? FieldType.int_array: FieldType.intV2;
            }
            return FieldType.uint;
        } else {
            // Double and date types exist only for V2013. V2011 falls through to literal or text.
            if (apiVersion == ApiVersion.V2013) {
                if(fs.getIsAllDouble()) {
                    return fs.isMultiValued() ? FieldType.double_array: FieldType.doubleV2;
                } else if (fs.getIsAllDate()) {
                    return fs.isMultiValued() ? FieldType.date_array: FieldType.dateV2;
                }
            }
            // Unique to total below 0.1 means literal. For example, 1000 values with 50 unique
            // give 0.05 and yield literal, while 100 unique give exactly 0.1 and yield text.
            if (((double)fs.getUniqueCount()/fs.getTotalCount())
                < BIN_THRESHOLD) {
                if (apiVersion ==  ApiVersion.V2013 && fs.isMultiValued()) { 
                    return FieldType.literal_array;
                }
                return FieldType.literal;
            } else {
                if (apiVersion ==  ApiVersion.V2013 && fs.isMultiValued()) { 
                    return FieldType.text_array;
                }
                return FieldType.text;
            }
        }
    }

    // A field is projected as a facet when its unique values are fewer than
    // BIN_THRESHOLD of all its values.
    public static boolean getProjectedFacet(final FieldStatistics fs) {
        // With no values the ratio is NaN and the result is false. Uniqueness is hash-based, as in
        // FieldStatistics.
        return  (((double)fs.getUniqueCount()/
            fs.getTotalCount())
            < BIN_THRESHOLD);
    }

    // A field is projected as a result field when its longest value is
    // shorter than LONGEST_RESULT_THRESHOLD.
    public static boolean getProjectedResult(final FieldStatistics fs) {
        // The limit is exclusive, applied to trimmed lengths. A 2047-character value still
        // qualifies, but 2048 does not.
        return fs.getLongestLength() < LONGEST_RESULT_THRESHOLD;
    }

    /**
     *
     * @return A string containing the current field statistics for this
     *  corpus.
     */
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SdfFieldAnalyzer total fields=").
            append(getFieldCount()).append("\n");
        final Iterator<Map.Entry<String,FieldStatistics>> it =
            getFieldsIterator();
        while(it.hasNext()) {
            final Map.Entry<String,FieldStatistics> e = it.next();
            sb.append("\"").append(e.getKey()).append("\":").append(" ");
            sb.append(e.getValue().toString()).append("\n");
        }
        return sb.toString();
    }
}

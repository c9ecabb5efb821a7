/*
 * Turns the statistics gathered for one field into a 2013-API CloudSearch IndexField definition.
 * Only the field type is taken from SdfFieldAnalyzer, projected for ApiVersion.V2013; facet and
 * result projections are not consulted here. Each of the ten handled types gets a freshly built
 * options object of the matching class. Text and text-array fields also get an analysis scheme
 * derived from the field's language, and every other option keeps its default. Any type outside
 * these cases throws, so the caller receives either a fully typed field or an exception.
 */
package com.a9.cloudsearch.sdf.util;

import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.analysis.FieldStatistics;
import com.a9.cloudsearch.sdf.analysis.SdfFieldAnalyzer;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.amazonaws.services.cloudsearchv2.model.DateArrayOptions;
import com.amazonaws.services.cloudsearchv2.model.DateOptions;
import com.amazonaws.services.cloudsearchv2.model.DoubleArrayOptions;
import com.amazonaws.services.cloudsearchv2.model.DoubleOptions;
import com.amazonaws.services.cloudsearchv2.model.IndexField;
import com.amazonaws.services.cloudsearchv2.model.IntArrayOptions;
import com.amazonaws.services.cloudsearchv2.model.IntOptions;
import com.amazonaws.services.cloudsearchv2.model.LiteralArrayOptions;
import com.amazonaws.services.cloudsearchv2.model.LiteralOptions;
import com.amazonaws.services.cloudsearchv2.model.TextArrayOptions;
import com.amazonaws.services.cloudsearchv2.model.TextOptions;

import org.apache.log4j.Logger;

public class StatsToIndexFieldUtilV2 {
    private StatsToIndexFieldUtilV2() {
        
    }
    
    private static final Logger log = Logger.getLogger(StatsToIndexFieldUtilV2.class);
    public static IndexField createIndexField(String fieldName, FieldStatistics fs) {
        log.debug("Creating fields with statistics: \n" + fs);
        // The projection decides which options setter runs below, and only one options object is
        // attached per field.
        SdfConstants.FieldType fieldType = SdfFieldAnalyzer.getProjectedFieldType(fs, ApiVersion.V2013);
        
        IndexField field = new IndexField()
                .withIndexFieldName(fieldName)
                .withIndexFieldType(fieldType.toString());
        switch(fieldType) {

            case intV2:
                // No setters are called, so every numeric, date and literal options object here
                // carries only its class defaults; its presence alone matches the declared type.
                IntOptions intOptions = new IntOptions();
                field.setIntOptions(intOptions);
                break;
            
            case doubleV2:
                DoubleOptions doubleOptions = new DoubleOptions();
                field.setDoubleOptions(doubleOptions);
                break;
                
            case dateV2:
                DateOptions dateOptions = new DateOptions();
                field.setDateOptions(dateOptions);
                break;
                
            case literal:
                LiteralOptions literalOptions = new LiteralOptions();
                field.setLiteralOptions(literalOptions);
                break;
                
            case text:
                TextOptions textOptions = new TextOptions();
                // The scheme name wraps the statistics' language: for language "en" it becomes
                // "_en_default_".
                textOptions.setAnalysisScheme("_" + fs.getLanguage() + "_default_");
                field.setTextOptions(textOptions);
                break;

            case text_array:
                TextArrayOptions textArrayOptions = new TextArrayOptions();
                // The same naming as single text fields, so text and text-array fields of one
                // language share a scheme name.
                textArrayOptions.setAnalysisScheme("_" + fs.getLanguage() + "_default_");
                field.setTextArrayOptions(textArrayOptions);
                break;

            case literal_array: 
                LiteralArrayOptions literalArrayOptions = new LiteralArrayOptions();
                field.setLiteralArrayOptions(literalArrayOptions);
                break;
                
            case double_array: 
                DoubleArrayOptions doubleArrayOptions = new DoubleArrayOptions();
                field.setDoubleArrayOptions(doubleArrayOptions);
                break;
                
            case date_array:
                DateArrayOptions dateArrayOptions = new DateArrayOptions();
                field.setDateArrayOptions(dateArrayOptions);
                break;
                
            case int_array:
                IntArrayOptions intArrayOptions = new IntArrayOptions();
                field.setIntArrayOptions(intArrayOptions);
                break;
                
            // Types not listed above, such as uint, land here and throw instead of producing a
            // field with no options.
            default:
                throw new IllegalArgumentException("Unknown fieldType:" + fieldType + " for " +
                        "create index field.");
        }
        return field;
    }
}

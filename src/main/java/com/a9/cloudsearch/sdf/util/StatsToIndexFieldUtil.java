/*
 * Turns the statistics gathered for one field into a 2011-API CloudSearch IndexField definition.
 * SdfFieldAnalyzer projects three things from the statistics: the field type, whether the field is
 * a facet and whether it is returned in results. The switch then attaches the options object that
 * matches the type. Literal and text fields get options, uint fields carry only a name and a type,
 * and any other projected type is rejected.
 */
package com.a9.cloudsearch.sdf.util;

import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.analysis.FieldStatistics;
import com.a9.cloudsearch.sdf.analysis.SdfFieldAnalyzer;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.amazonaws.services.cloudsearch.model.IndexField;
import com.amazonaws.services.cloudsearch.model.LiteralOptions;
import com.amazonaws.services.cloudsearch.model.TextOptions;

import org.apache.log4j.Logger;

public class StatsToIndexFieldUtil {
    private StatsToIndexFieldUtil() {
        
    }
    
    private static final Logger log = Logger.getLogger(StatsToIndexFieldUtil.class);
    public static IndexField createIndexField(String fieldName, FieldStatistics fs) {
        log.debug("Creating fields with statistics: \n" + fs);
        // The type is projected for ApiVersion.V2011, so only literal, text and uint are expected
        // here; any other value reaches the default branch and throws.
        SdfConstants.FieldType fieldType = SdfFieldAnalyzer.getProjectedFieldType(fs, ApiVersion.V2011);
        boolean isFacet = SdfFieldAnalyzer.getProjectedFacet(fs);
        boolean isResult = SdfFieldAnalyzer.getProjectedResult(fs);
        
        IndexField field = new IndexField()
                .withIndexFieldName(fieldName)
                .withIndexFieldType(fieldType.toString());
        switch(fieldType) {
            case literal:
                LiteralOptions literalOptions = new LiteralOptions();
                literalOptions.setFacetEnabled(isFacet);
                // The result flag is set only for non-facet fields; a facet field leaves it at
                // whatever LiteralOptions holds by default.
                if (!isFacet) {
                    literalOptions.setResultEnabled(isResult);
                }
                // Unlike text fields, literal fields are always made searchable, whatever the
                // statistics say.
                literalOptions.setSearchEnabled(true);
                field.setLiteralOptions(literalOptions);
                break;
            case text:
                TextOptions textOptions = new TextOptions();
                textOptions.setFacetEnabled(isFacet);
                if (!isFacet) {
                    textOptions.setResultEnabled(isResult);
                }
                field.setTextOptions(textOptions);
                break;
            // A uint field gets no options object, so isFacet and isResult are computed but not
            // used for it.
            case uint:
                break;
            default:
                throw new IllegalArgumentException("Unknown fieldType for create index field.");
        }
        return field;
    }
}

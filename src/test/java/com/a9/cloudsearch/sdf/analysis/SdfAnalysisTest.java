/*
 * Builds one JSON batch of twenty documents and parses it once through the factory, feeding a
 * document analyzer and a field analyzer at the same time. It then copies the per-field statistics
 * into a shared static map. The tests read that map to check counts, the value-kind flags,
 * language detection, projected facet, result and type choices, and proposed index fields for both
 * API versions. One test changes a private static flag through reflection and also changes
 * user.dir, and it restores both so the shared state is unchanged for the others.
 */
package com.a9.cloudsearch.sdf.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.a9.cloudsearch.sdf.SdfConstants.FieldType;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.sdf.parsers.SdfParserFactory;
import com.a9.cloudsearch.sdf.util.StatsToIndexFieldUtil;
import com.a9.cloudsearch.sdf.util.StatsToIndexFieldUtilV2;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.amazonaws.services.cloudsearch.model.IndexField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class SdfAnalysisTest {
    private static final String FRENCH = "Le chat est assis sur le tapis et regarde les oiseaux du jardin";

    private static SdfDocumentAnalyzer docAnalyzer = new SdfDocumentAnalyzer();
    private static SdfFieldAnalyzer fieldAnalyzer = new SdfFieldAnalyzer();
    private static Map<String, FieldStatistics> stats = new HashMap<String, FieldStatistics>();

    /** Twenty documents, each field showing one kind of value, parsed into both analyzers. */
    @BeforeClass
    public static void analyzeCorpus() throws Exception {
        StringBuilder batch = new StringBuilder("[");
        for (int i = 0; i < 20; i++) {
            SdfDocument doc = new SdfDocument();
            // i % 19 gives id d0 to both i = 0 and i = 19, so the batch holds 20 documents under
            // 19 distinct ids. That is why collectsFieldStatistics expects a total of 19
            // documents.
            doc.setDocId("d" + (i % 19));
            doc.setVersion(1);
            // The values are padded with spaces, yet the test expects them to count as integers
            // and the longest length to be 2 ("19"), not 4 (" 19 ").
            doc.addField("count", " " + i + " ");
            doc.addField("genre", "drama");
            // Values such as "3.5" should count as doubles but not as integers.
            doc.addField("price", i + ".5");
            // i % 9 + 1 runs from 1 to 9, so every day stays a valid two-digit "01" to "09".
            doc.addField("released", "2011-01-0" + (i % 9 + 1) + "T00:00:00Z");
            doc.addField("tag", "a");
            // Two values per document give the field analyzer 40 tag values in all. Only the
            // document analyzer, which sees whole documents, should mark the field multi-valued.
            doc.addField("tag", "b");
            // The suffix makes every body value distinct, and each is well over 50 characters, so
            // French can be detected.
            doc.addField("body", FRENCH + " " + i);
            // A value holding only a space is expected to count as empty, not as an integer.
            doc.addField("note", " ");
            // A single 2048-character value in the first document is enough for the test to expect
            // page not to be projected as a result field.
            doc.addField("page", i == 0 ? "x".repeat(2048) : "x");
            // Puts a comma before every document except the first, so the batch is a valid JSON
            // array.
            batch.append(i == 0 ? "" : ",").append(doc.toJson());
        }
        SdfParserFactory.createSdfReader(new ByteArrayInputStream(batch.append("]").toString()
            .getBytes(StandardCharsets.UTF_8))).withDocumentHandler(docAnalyzer).withFieldHandler(fieldAnalyzer).parse();
        // Copies the statistics into the static map so each test can look them up by field name.
        Iterator<Map.Entry<String, FieldStatistics>> it = docAnalyzer.getFieldsIterator();
        while (it.hasNext()) {
            Map.Entry<String, FieldStatistics> e = it.next();
            stats.put(e.getKey(), e.getValue());
        }
    }

    private static FieldType projected(String field, ApiVersion apiVersion) {
        return SdfFieldAnalyzer.getProjectedFieldType(stats.get(field), apiVersion);
    }

    @Test
    public void collectsFieldStatistics() {
        assertEquals(19, docAnalyzer.getTotalDocuments());
        // The eight names are count, genre, price, released, tag, body, note and page.
        assertEquals(8, stats.size());
        FieldStatistics count = stats.get("count");
        assertEquals(20, count.getTotalCount());
        // There are 20 values, 0 to 19, and all are distinct, so the duplicate id d0 does not
        // remove any of them from the counts.
        assertEquals(20, count.getUniqueCount());
        assertEquals(2, count.getLongestLength());
        assertTrue(count.getIsAllInt() && count.getIsAllDouble() && !count.getIsAllDate());
        assertTrue(stats.get("price").getIsAllDouble() && !stats.get("price").getIsAllInt());
        assertTrue(stats.get("released").getIsAllDate());
        assertTrue(stats.get("note").getIsAllEmpty() && !stats.get("note").getIsAllInt());
        assertTrue(stats.get("tag").isMultiValued());
        assertEquals(40, fieldAnalyzer.getFieldStatistics("tag").getTotalCount());
        assertFalse(fieldAnalyzer.getFieldStatistics("tag").isMultiValued());
        assertEquals("fr", stats.get("body").getLanguage());
        assertTrue(SdfFieldAnalyzer.getProjectedFacet(stats.get("genre")));
        assertFalse(SdfFieldAnalyzer.getProjectedFacet(stats.get("body")));
        assertTrue(SdfFieldAnalyzer.getProjectedResult(stats.get("body")));
        assertFalse(SdfFieldAnalyzer.getProjectedResult(stats.get("page")));
    }

    @Test
    public void detectsLanguageOnlyAboveMeanLengthOf50() {
        FieldStatistics fs = new FieldStatistics();
        // With one 50-character value the mean length is 50, which is not above 50, so the default
        // "en" is kept.
        fs.addOccurrence(FRENCH.substring(0, 50));
        assertEquals("en", fs.getLanguage());
        // Adding a 51-character value raises the mean to (50 + 51) / 2 = 50.5, which is above 50,
        // so detection runs and gives "fr".
        fs.addOccurrence(FRENCH.substring(0, 51));
        assertEquals("fr", fs.getLanguage());
    }

    @Test
    public void analysesWithoutLanguageProfiles() throws Exception {
        // Reads the private static flag so that its value can be restored afterwards.
        Field loaded = FieldStatistics.class.getDeclaredField("profileLoaded");
        loaded.setAccessible(true);
        boolean wasLoaded = loaded.getBoolean(null);
        String dir = System.getProperty("user.dir");
        // Points the working directory at target and clears the flag, so that language profiles
        // are looked up there. The test then expects counting to still work and the language to
        // stay "en".
        System.setProperty("user.dir", dir + File.separator + "target");
        loaded.setBoolean(null, false);
        try {
            FieldStatistics fs = new FieldStatistics();
            fs.addOccurrence(FRENCH);
            assertEquals(1, fs.getTotalCount());
            assertEquals("en", fs.getLanguage());
        } finally {
            System.setProperty("user.dir", dir);
            loaded.setBoolean(null, wasLoaded);
        }
    }

    @Test
    public void projectsFieldTypes() {
        // Whole numbers become uint under V2011 and intV2 under V2013. Decimal numbers have no
        // V2011 numeric type and fall back to text.
        assertEquals(FieldType.uint, projected("count", ApiVersion.V2011));
        assertEquals(FieldType.intV2, projected("count", ApiVersion.V2013));
        assertEquals(FieldType.text, projected("price", ApiVersion.V2011));
        assertEquals(FieldType.doubleV2, projected("price", ApiVersion.V2013));
        assertEquals(FieldType.dateV2, projected("released", ApiVersion.V2013));
        assertEquals(FieldType.literal, projected("genre", ApiVersion.V2013));
        // The multi-valued tag becomes literal_array only under V2013, and literal under V2011.
        assertEquals(FieldType.literal_array, projected("tag", ApiVersion.V2013));
        assertEquals(FieldType.literal, projected("tag", ApiVersion.V2011));
        assertEquals(FieldType.text, projected("note", ApiVersion.V2013));
    }

    @Test
    public void proposes2011IndexFields() {
        // Under the 2011 model, genre gets facet and search enabled, while its result option is
        // left unset (null) rather than false.
        IndexField genre = StatsToIndexFieldUtil.createIndexField("genre", stats.get("genre"));
        assertEquals("literal", genre.getIndexFieldType());
        assertEquals(Boolean.TRUE, genre.getLiteralOptions().getFacetEnabled());
        assertEquals(null, genre.getLiteralOptions().getResultEnabled());
        assertEquals(Boolean.TRUE, genre.getLiteralOptions().getSearchEnabled());
        // The one 2048-character value turns off the result option for page.
        IndexField page = StatsToIndexFieldUtil.createIndexField("page", stats.get("page"));
        assertEquals("text", page.getIndexFieldType());
        assertEquals(Boolean.FALSE, page.getTextOptions().getResultEnabled());
        assertEquals("uint", StatsToIndexFieldUtil.createIndexField("count", stats.get("count")).getIndexFieldType());
    }

    @Test
    public void proposes2013IndexFields() {
        // The class name is written out in full because the 2011 IndexField is already imported
        // under the short name.
        com.amazonaws.services.cloudsearchv2.model.IndexField body =
            StatsToIndexFieldUtilV2.createIndexField("body", stats.get("body"));
        assertEquals("body", body.getIndexFieldName());
        assertEquals("text", body.getIndexFieldType());
        // The analysis scheme follows from the "fr" language detected for body.
        assertEquals("_fr_default_", body.getTextOptions().getAnalysisScheme());
        com.amazonaws.services.cloudsearchv2.model.IndexField tag =
            StatsToIndexFieldUtilV2.createIndexField("tag", stats.get("tag"));
        assertEquals("literal-array", tag.getIndexFieldType());
        assertTrue(tag.getLiteralArrayOptions() != null);
    }
}

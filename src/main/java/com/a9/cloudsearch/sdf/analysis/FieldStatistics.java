package com.a9.cloudsearch.sdf.analysis;

import com.cybozu.labs.langdetect.Detector;
import com.cybozu.labs.langdetect.DetectorFactory;
import com.cybozu.labs.langdetect.LangDetectException;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

/**
 * Gather statistics about the contents of a particular field from an SDF
 * corpus to aid the mapping to the CloudSearch data model.
 *
 */
public class FieldStatistics {
    
    /**
     * Every listed language gets the same prior weight of 0.1 for detection.
     */
    private static final String[] supported_languages = { "ar", "bg", "ca", "cs", "da", "de", "el", "en", "es", "eu",
        "fa", "fi", "fr", "ga", "gl", "hi", "hu", "hy", "id", "it", "ja", "lv", "nl", "no", "pt", "ro", "ru",
        "sv", "tr", "zh-cn" };
    /**
     * Shared by every instance. It is filled once in the static block and handed to each detector.
     */
    private static HashMap<String, Double> priorMap = new HashMap<String, Double>();
    
    static {
        for (String lang : supported_languages) {
            priorMap.put(lang, 0.1);
        }
    }
    private static final Logger LOG = Logger.getLogger(FieldStatistics.class);
    /**
     * Values arriving after this many are ignored entirely.
     */
    private static final int MAX_VALUES_TO_COLLECT = 1000000;
    private static boolean profileLoaded = false;
    
    // Number of occurrences of this field.
    private long nValues = 0;

    // Total size of the values for this field.
    private long totalValueLength = 0;

    // Length of the longest value observed for this field.
    private int longest = 0;

    // Mapping from the hashCode of each value to the number of occurrences.
    // The size of this map is the number of unique values.
    private final Map<Integer,Long> valueCounts;

    // True if all of the values we have observed for this are valid integers.
    private boolean isAllInt = true;

    // True if all of the values we have observed for this field are valid Doubles.
    private boolean isAllDouble = true;
    
    // True if all values we have observed for this field are valid Dates
    // ISO 8601 representation: UTC (denoted by a trailing "Z")
    private boolean isAllDate = true;

    // indicate whether this field is used for multiple same-field name values
    private boolean isMultiValued = false;

    private Detector languageDetector;
    
    /**
     * Profiles load only once per JVM. Once loaded, later calls and their paths are ignored.
     */
    public static void initLangFactory(String profilesPath) throws LangDetectException {
        
        // Without an explicit path, look in the working directory, then under CS_HOME
        if(!profileLoaded){
        	// With a null path, a profile directory under the working directory is used if it
        	// exists, otherwise one under CS_HOME. If neither applies, the relative path is passed
        	// on unchanged.
        	if(profilesPath == null){
	            profilesPath = "language-detection" + File.separator + "profiles";
	            String currentDir = System.getProperty("user.dir");
	            File file = new File(currentDir + File.separator + profilesPath);
	            if(!file.exists()){
	                if(System.getenv("CS_HOME") != null) {
	                    profilesPath = System.getenv("CS_HOME") + File.separator + profilesPath;
	                }
	            }else{
	                profilesPath = currentDir + File.separator + profilesPath;
	            }
        	}
        	
            DetectorFactory.loadProfile(profilesPath);
            profileLoaded = true;
        }
    }

    /**
     * Create an empty statistics collector for a field.
     */
    public FieldStatistics() {
        // Every instance builds its own detector, so each field's language is judged only on that
        // field's values.
        valueCounts = new Hashtable<Integer,Long>();
        try {

        	FieldStatistics.initLangFactory(null);
            languageDetector = DetectorFactory.create();
            languageDetector.setPriorMap(priorMap);
        } catch (LangDetectException e) {
            LOG.error("Error creating language detector", e);
        }
    }

    public boolean isMultiValued() {
        return isMultiValued;
    }

    public void setMultiValued(boolean isMultiValued) {
        this.isMultiValued = isMultiValued;
    }

    /**
     * @return The number of values seen for this field.  This from the total
     * number of occurrences of the field, not the number of unique values.
     */
    public final long getTotalCount() {
        return nValues;
    }

    /**
     * @return The number of unique values seen for this field.
     */
    public final long getUniqueCount() {
        return valueCounts.size();
    }

    /**
     * @return The total length of all the (non-unique) values collected for
     * this field.
     */
    public final long getTotalValueLength() {
        return totalValueLength;
    }

    /**
     * @return True if all the values we have seen can be parsed as unsigned
     *    integers.
     */
    public final boolean getIsAllInt() {
        // The empty check is needed because the digit pattern also matches "". A field holding
        // only empty values would otherwise count as integer.
        return !getIsAllEmpty() && isAllInt;
    }

    /**
     * @return True if all the values we have seen can be parsed as
     *    doubles.
     */
    public final boolean getIsAllDouble() {
        return !getIsAllEmpty() && isAllDouble;
    }

    /**
     * @return True if all the values we have seen can be parsed as dates.
     */
    public final boolean getIsAllDate() {
        return !getIsAllEmpty()  && isAllDate;
    }
    
    /**
     * @return True if none of the values we have seen have non-zero length.
     */
    public final boolean getIsAllEmpty() {
        // Lengths are measured after trimming, so values of only whitespace also count as empty.
        return longest == 0;
    }

    /**
     * @return The length of the longest string observed.  This is the
     * longest non-unique value seen.
     */
    public final int getLongestLength() {
        return longest;
    }

    /**
     * Update the field statistics when a new value is seen for this field.
     * @param value The next value which may or may not be a unique value.
     */
    public final void addOccurrence(final String value) {
        if (nValues >= MAX_VALUES_TO_COLLECT) {
            return;
        }
        nValues++;

        // All statistics and checks use the trimmed value. " 42 " counts as integer with length 2.
        final String trimValue = value.trim();
        totalValueLength += trimValue.length();

        // Values are counted by hashCode, so two different strings with the same hash are treated
        // as one unique value.
        final Integer mapKey = Integer.valueOf(trimValue.hashCode());
        Long val;
        if ((val = valueCounts.get(mapKey)) != null) {
            if (val.longValue() < Long.MAX_VALUE) {
                valueCounts.put(mapKey, val.longValue() + 1);
            } else {
                LOG.warn("Exceeded maximum count for unique values");
            }
        } else {
            valueCounts.put(mapKey, 1L);
        }

        if (isAllInt) {
            // Only unsigned digit strings pass: "-5" and "1.0" clear the flag. "" passes here, but
            // it clears isAllDouble because parseDouble rejects it.
            if (!trimValue.matches("[0-9]*")) {
                isAllInt = false;
            }
        }
        if (isAllDouble) {
            if(!isDouble(trimValue)) {
                isAllDouble = false;
            }
        }
        if (isAllDate) {
            if (!isDate(trimValue)) {
                isAllDate = false;
            }
        }
        if ( trimValue.length() > longest){
            longest = trimValue.length();
        }
        if (languageDetector != null) {
            languageDetector.append(trimValue);
        }
        
    }

    /**
     * Return the language for the fields statistics based on the current
     * language of all values and average field value length.
     * 
     * Short strings do not provide good input for language
     * detection, so "en" is returned unless the average value
     * length exceeds 50 characters, or when no language detector could be
     * created.
     * 
     * @return the language as a string.
     */
    public String getLanguage() {
        try {
            String language = "en";
            if(languageDetector != null && nValues > 0 && (double)totalValueLength/nValues > 50) {
                // Do language detection if the average value that we saw 
                // was long enough (because language detectors will not function well with a 
                // short minimum length).
                language = languageDetector.detect();
            }
            // It is simplified Chinese, not yet traditional Chinese in Language Detection library.
            return language.equals("zh-cn")? "zh-Hans":language;
        } catch (LangDetectException e) {
            LOG.debug("Error detecting language, using default en", e);
            return "en";
        }
    }
    
    /**
     * Anything parseDouble accepts counts, including "NaN", "Infinity" and "1e5".
     */
    private boolean isDouble(String trimValue) {
        try {
            Double.parseDouble(trimValue);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Only xsd:dateTime text ending in "Z" counts. A value such as "2000-01-01T00:00:00+01:00" is
     * rejected before parsing.
     */
    public boolean isDate(String trimValue) {
    	if(trimValue.endsWith("Z"))
    	{
            try {
                DatatypeConverter.parseDateTime(trimValue);
                return true;
            } catch (Exception e) {
                return false;
            }
    	}
    	else
    		return false;
    }

    /**
     *
     * @return A string containing a representation of the statistics
     * collected for this field up to this point.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FieldStatistics: ");
        sb.append( "n samples =").append(nValues).append(" ");
        sb.append( "unique samples =").
            append(getUniqueCount()).append(" ");
        sb.append("longest=").append(longest).append(" ");
        sb.append("total length").append(totalValueLength).append(" ");
        // With no values, both ratios use floating-point 0/0 and print NaN.
        sb.append("mean length=").append((float)totalValueLength/nValues);
        sb.append("unique / total=").append((double)getUniqueCount()/getTotalCount());
        return sb.toString();
    }
}

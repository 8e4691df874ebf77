package com.draledor.pangea.hook;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GDMUnitEvolHook {

    /**
     * Builds an id from source system and currency plus a three-digit counter kept per key in the given map.
     * One call at a time: curation chunks running together share the map, and each must get its own number.
     */
    public static synchronized String processUniqueId(Map<String, String> globalHashMap, String sourceSystem,
                                         String fromCurrency) {

        String uniqueId = null;

        // Joins with no separator, so "AB"+"C" and "A"+"BC" share one counter.
        String concatenatedString = StringUtils.join(sourceSystem, fromCurrency);
        if (globalHashMap.containsKey(concatenatedString)) {
            // Throws NumberFormatException if the stored value is not an integer string.
            int currentCount = Integer.parseInt(globalHashMap.get(concatenatedString).toString());
            // Pads to three digits, so "SAPUSD001" is followed by "SAPUSD002". Past 999 the
            // counter widens to "1000".
            String currentCounter = String.format("%03d", currentCount + 1);
            globalHashMap.put(concatenatedString, currentCounter);
            uniqueId = StringUtils.join(concatenatedString, currentCounter);
        } else {
            uniqueId = StringUtils.join(concatenatedString, "001");
            globalHashMap.put(concatenatedString, "001");
        }

        return uniqueId;
    }

}

/*
 * Changes the case of a string's first character, and joins slash-separated path parts into one
 * camel-case name.
 */
package com.draledor.adf.curation.util;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
    public static  String  toUpperFristChar(String string){
        // Null and empty text come back unchanged. Otherwise only index 0 changes, so
        // source_system_v1 gives Source_system_v1.
        if(StringUtils.isEmpty(string)){
            return string;
        }
        char[] charArray=string.toCharArray();
        charArray[0]=Character.toUpperCase(charArray[0]);
        return String.valueOf(charArray);
    }

    public static  String  toLowerFristChar(String string){
        if(StringUtils.isEmpty(string)){
            return string;
        }
        char[] charArray=string.toCharArray();
        charArray[0]=Character.toLowerCase(charArray[0]);
        return String.valueOf(charArray);
    }

    private final String getMethodName(String path){
        StringBuilder builder = new StringBuilder(50);
        // The first slash, every underscore and every hyphen are removed before splitting.
        // /spark_test/edm-v1 becomes sparktest/edmv1, then SparktestEdmv1, then sparktestEdmv1.
        path = path.replaceFirst("/","").replaceAll("_","").replaceAll("-","");
        String [] split = path.split("/");
        Stream<String> stream = Stream.of(split);
        stream.forEach(str->{
            String  toUpperFristChar=toUpperFristChar(str);
            builder.append(toUpperFristChar);
        });
        String toString = builder.toString();
        return  toLowerFristChar(toString);
    }
    public static void main(String[] args) {
        System.out.println(toUpperFristChar("source_system_v1"));
        System.out.println(toLowerFristChar("SparktestEdmSourcesystemv1"));
    }
}

/*
 * XStream converter that claims only String fields and reads each one as the raw node text,
 * echoing the value to standard output before returning it.
 */
package com.draledor.adf.curation.convert;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class QuotConverter implements Converter {

    @Override
    public void marshal(Object o, HierarchicalStreamWriter hierarchicalStreamWriter, MarshallingContext marshallingContext) {

    }

    @Override
    public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext) {
        String value = hierarchicalStreamReader.getValue();
        System.out.println(value);
        return value;
    }

    @Override
    public boolean canConvert(Class aClass) {
        // Only an exact match with String.class is accepted, and every other type is left to
        // XStream's other converters.
        return aClass.equals(String.class);
    }
}

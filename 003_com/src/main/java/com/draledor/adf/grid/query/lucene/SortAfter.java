/*
 * Carries the sort values of a sorted Lucene hit across the grid through GemFire's
 * DataSerializable, and converts them back into a Lucene FieldDoc through AdfLuceneHelper.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.BytesRefWrapper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.lucene.search.FieldDoc;

public class SortAfter implements DataSerializable, Cloneable {
    private static final long serialVersionUID = 7836983133244510630L;

    /**
     * One value per sort field; elements may be byte arrays or BytesRefWrapper, as toString
     * handles them.
     */
    private Object[] sortValue;

    /**
     * DataSerializable needs a public no-argument constructor; fromData then fills the state.
     */
    public SortAfter() {

    }


    public FieldDoc toFieldDoc() {
        return AdfLuceneHelper.toFieldDoc(sortValue);
    }

    @Override
    public void toData(DataOutput out) throws IOException {
        // The whole array is written as one object array, and fromData reads it back in the same
        // single step.
        DataSerializer.writeObjectArray(sortValue, out);

    }

    @Override
    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        sortValue = DataSerializer.readObjectArray(in);


    }


    public Object[] getSortValue() {
        return sortValue;
    }

    public void setSortValue(Object[] sortValue) {
        this.sortValue = sortValue;
    }

    @Override
    public String toString() {
        StringBuilder build = new StringBuilder();
        build.append("sortValue[");
        if (sortValue == null) return "";
        for (Object obj : sortValue) {
            if (obj != null) {
                if (obj instanceof byte[]) {
                    build.append(new String((byte[]) obj)).append(",");
                } else if (obj instanceof BytesRefWrapper) {
                    build.append(((BytesRefWrapper) obj).getBytesRef().utf8ToString()).append(",");
                } else {
                    build.append(obj).append(",");
                }
            }

        }
        build.append("]");
        return build.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SortAfter obj = new SortAfter();
        obj.sortValue = sortValue.clone();
        return obj;
    }

}

/*
 * Holds the schema stored for a grid version: column names, column types, primary-key columns,
 * resolver columns, the version string and field definitions. The constructors fill only names,
 * types and version. Primary keys, resolver columns and field definitions are set afterwards
 * through setters. All six fields are serialized through DataSerializer in a fixed order, and
 * equals and hashCode compare the arrays by content rather than by reference.
 */
package com.draledor.adf.grid.data.version;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.draledor.adf.grid.indexer.AdfField;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class VersionValue implements DataSerializable {
    private static final long serialVersionUID = 2627632412722807193L;
    private String[] columnNames;
    private String[] columnTypes;
    private String[] pkColumnNames;
    private String[] resolverColumnNames;
    private String version;
    private AdfField[] fieldDefs;

    /**
     * A public no-arg constructor is needed so DataSerializable can instantiate the object before
     * calling fromData.
     */
    public VersionValue() {

    }

    /**
     * Chains to the three-argument constructor with the missing values as null.
     */
    public VersionValue(String[] columnNames) {
        this(columnNames, null, null);
    }

    public VersionValue(String[] columnNames, String[] columnTypes) {
        this(columnNames, columnTypes, null);
    }

    public VersionValue(String[] columnNames, String[] columnTypes, String version) {
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.version = version;
    }

    /**
     * A null argument keeps the existing array, so this method can replace names or types but
     * never clear them. For example, update(null, types) changes only columnTypes.
     */
    public void update(String[] columnNames, String[] columnTypes) {
        if (columnNames != null) {
            this.columnNames = columnNames;
        }
        if (columnTypes != null) {
            this.columnTypes = columnTypes;
        }
    }


    /**
     * The read order must match toData exactly. The cast succeeds only if the array comes back
     * with an AdfField (or subtype) component type.
     */
    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        this.columnNames = DataSerializer.readStringArray(in);
        this.columnTypes = DataSerializer.readStringArray(in);
        this.pkColumnNames = DataSerializer.readStringArray(in);
        this.resolverColumnNames = DataSerializer.readStringArray(in);
        this.version = DataSerializer.readString(in);
        // Read last because toData writes fieldDefs last.
        this.fieldDefs = (AdfField[]) DataSerializer.readObjectArray(in);
    }

    public void toData(DataOutput out) throws IOException {
        DataSerializer.writeStringArray(columnNames, out);
        DataSerializer.writeStringArray(columnTypes, out);
        DataSerializer.writeStringArray(pkColumnNames, out);
        DataSerializer.writeStringArray(resolverColumnNames, out);
        DataSerializer.writeString(version, out);
        DataSerializer.writeObjectArray(fieldDefs, out);
    }


    /**
     * The getters return the internal arrays themselves. Changing an element through one changes
     * this value's equals and hashCode results.
     */
    public String[] getColumnNames() {
        return columnNames;
    }

    public String[] getColumnTypes() {
        return columnTypes;
    }

    public String[] getPkColumnNames() {
        return pkColumnNames;
    }

    /**
     * Arrays.toString renders ["a","b"] as "[a, b]" and a null array as "null".
     */
    public String getColumnNameString() {
        return Arrays.toString(columnNames);
    }

    public String[] getResolverColumnNames() {
        return resolverColumnNames;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public AdfField[] getFieldDefs() {
        return fieldDefs;
    }

    public void setFieldDefs(AdfField[] fieldDefs) {
        this.fieldDefs = fieldDefs;
    }

    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public void setColumnTypes(String[] columnTypes) {
        this.columnTypes = columnTypes;
    }

    public void setPkColumnNames(String[] pkColumnNames) {
        this.pkColumnNames = pkColumnNames;
    }

    public void setResolverColumnNames(String[] resolverColumnNames) {
        this.resolverColumnNames = resolverColumnNames;
    }

    public String getFieldDefsString() {
        return Arrays.toString(fieldDefs);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode returns 0 for a null array, so null and absent fields hash alike without
        // a null check.
        result = prime * result + Arrays.hashCode(columnNames);
        result = prime * result + Arrays.hashCode(columnTypes);
        result = prime * result + Arrays.hashCode(fieldDefs);
        result = prime * result + Arrays.hashCode(pkColumnNames);
        result = prime * result + Arrays.hashCode(resolverColumnNames);
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VersionValue other = (VersionValue) obj;
        if (!Arrays.equals(columnNames, other.columnNames))
            return false;
        if (!Arrays.equals(columnTypes, other.columnTypes))
            return false;
        // Element comparison relies on each AdfField's own equals.
        if (!Arrays.equals(fieldDefs, other.fieldDefs))
            return false;
        if (!Arrays.equals(pkColumnNames, other.pkColumnNames))
            return false;
        if (!Arrays.equals(resolverColumnNames, other.resolverColumnNames))
            return false;
        // version is the only non-array field, so it needs the explicit null-safe comparison.
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Every array is shown by content through Arrays.toString rather than as an array
        // reference.
        return "VersionValue [columnNames=" + Arrays.toString(columnNames)
                + ", columnTypes=" + Arrays.toString(columnTypes)
                + ", pkColumnNames=" + Arrays.toString(pkColumnNames)
                + ", resolverColumnNames="
                + Arrays.toString(resolverColumnNames) + ", version="
                + version + ", fieldDefs=" + Arrays.toString(fieldDefs) + "]";
    }
}

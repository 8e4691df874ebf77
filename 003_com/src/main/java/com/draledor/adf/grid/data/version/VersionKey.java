/*
 * Identifies one version record of a grid by its grid path, version string, numeric version and
 * record type. It is written and read through GemFire's DataSerializable protocol. Because equals
 * and hashCode cover all four fields, two keys match only when every field agrees. The numeric
 * version is derived from the version string once, when the key is constructed.
 */
package com.draledor.adf.grid.data.version;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class VersionKey implements DataSerializable {

    private static final long serialVersionUID = -584084558788203948L;
    /**
     * The two record-type values that callers can pass as the constructor's type argument.
     */
    public static final String RECTYPE_FIELDNAME = "FieldName";
    public static final String RECTYPE_FIELDATTR = "FieldAttr";
    private String gridPath;
    private String version;
    /**
     * Stays 0 on the no-arg path until fromData fills it in.
     */
    private int versionNo = 0;
    private String recType;

    /**
     * A public no-arg constructor is needed so DataSerializable can create an empty instance
     * before calling fromData.
     */
    public VersionKey() {
    }

    public VersionKey(String gridPath, String version, String type) {
        this.gridPath = gridPath;
        this.version = version;
        this.recType = type;
        try {
            // Drops the first character and parses the rest: "V3" becomes "3", giving 3. A null
            // version yields null from substring, and parseInt then throws NumberFormatException.
            // A version of "V" yields an empty string and also throws, so both cases fall back to
            // 1.
            this.versionNo = Integer.parseInt(StringUtils.substring(version, 1));
        } catch (NumberFormatException e) {
            this.versionNo = 1;
            LogUtil.getCoreLog().error("Parser VersionNo error, version string is {}, Exception is {}", new Object[]{version, e});
        }
    }

    @Override
    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        // Fields must be read in exactly the order toData writes them; any change to one method
        // has to be mirrored in the other.
        this.gridPath = DataSerializer.readString(in);
        this.version = DataSerializer.readString(in);
        this.versionNo = DataSerializer.readPrimitiveInt(in);
        this.recType = DataSerializer.readString(in);
    }

    @Override
    public void toData(DataOutput out) throws IOException {
        DataSerializer.writeString(gridPath, out);
        DataSerializer.writeString(version, out);
        DataSerializer.writePrimitiveInt(versionNo, out);
        DataSerializer.writeString(recType, out);
    }

    public String getVersion() {
        return version;
    }

    public String getGridPath() {
        return gridPath;
    }

    public int getVersionNo() {
        return versionNo;
    }

    public String getRecType() {
        return recType;
    }

    /**
     * recType feeds hashCode and equals. Changing it while the key sits in a hash-based map or
     * region makes the entry unreachable under its new hash.
     */
    public void setRecType(String recType) {
        this.recType = recType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((gridPath == null) ? 0 : gridPath.hashCode());
        result = prime * result + ((recType == null) ? 0 : recType.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        // versionNo is compared separately from version because the fallback to 1 lets keys with
        // different version strings share the same number.
        result = prime * result + versionNo;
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
        VersionKey other = (VersionKey) obj;
        if (gridPath == null) {
            if (other.gridPath != null)
                return false;
        } else if (!gridPath.equals(other.gridPath))
            return false;
        if (recType == null) {
            if (other.recType != null)
                return false;
        } else if (!recType.equals(other.recType))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        if (versionNo != other.versionNo)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "VersionKey [gridPath=" + gridPath + ", version=" + version
                + ", versionNo=" + versionNo + ", recType=" + recType
                + "]";
    }


}

/*
 * A permission with an operation, tied to one group through groupId.
 */
package com.draledor.adf.grid.security.data;

import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DataGroupPermission extends AbstractDataPermissionWithOperation {

        /**
         * May be null, because DataSerializer writes and reads null strings.
         */
        private String groupId;

        /**
         * The parent's fields come first and groupId comes last, matching toData; reordering
         * either side misreads the stream.
         */
        @Override
        public void fromData(DataInput in) throws IOException, ClassNotFoundException {
                super.fromData(in);
                this.groupId = DataSerializer.readString(in);
        }

        @Override
        public void toData(DataOutput out) throws IOException {
                super.toData(out);
                DataSerializer.writeString(groupId, out);
        }

        public String getGroupId() {
                return groupId;
        }

        public void setGroupId(String groupId) {
                this.groupId = groupId;
        }


}

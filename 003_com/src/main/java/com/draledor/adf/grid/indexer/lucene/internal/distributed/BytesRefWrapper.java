/*
 * Lets a Lucene BytesRef be sent with GemFire's DataSerializable protocol and sorted, with
 * compareTo delegating to BytesRef's own byte-wise comparison.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public class BytesRefWrapper implements DataSerializable,Comparable<BytesRefWrapper>{

	private static final long serialVersionUID = 7566946313980330109L;
	
	private BytesRef bytesRef  = null;
	
	/**
	 * The no-arg constructor lets GemFire instantiate the object before fromData fills it.
	 */
	public BytesRefWrapper(){
		
	}
	
	public BytesRefWrapper(BytesRef bytesRef){
		this.bytesRef  = bytesRef;
	}
		
	public BytesRef getBytesRef(){
		return bytesRef;
	}
	
	@Override
	public void toData(DataOutput out) throws IOException {
		if(bytesRef.isValid()){
			// The whole backing array is written, not just the bytes in view, so offset and length
			// are sent too to rebuild the same view.
			DataSerializer.writeByteArray(bytesRef.bytes, out);
			DataSerializer.writePrimitiveInt(bytesRef.length, out);
			DataSerializer.writePrimitiveInt(bytesRef.offset, out);
		}
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		byte[] bytes = DataSerializer.readByteArray(in);
		int length = DataSerializer.readPrimitiveInt(in);
		int offset = DataSerializer.readPrimitiveInt(in);
		// Fields are read in the written order bytes, length, offset, but the BytesRef constructor
		// takes offset before length.
		this.bytesRef = new BytesRef(bytes, offset, length);
	}

	@Override
	public int compareTo(BytesRefWrapper other) {		
		return bytesRef.compareTo(other.bytesRef);
	}

}

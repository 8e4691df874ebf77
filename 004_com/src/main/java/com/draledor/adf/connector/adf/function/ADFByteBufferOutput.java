/*
 * Wraps Kryo's ByteBufferOutput so that each time require() grows the output into a new NIO
 * buffer, the buffer it replaced is cleared and freed through UnsafeUtil.
 */
package com.draledor.adf.connector.adf.function;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.ByteBufferOutput;
import com.esotericsoftware.kryo.util.UnsafeUtil;

import java.nio.ByteBuffer;

public class ADFByteBufferOutput extends ByteBufferOutput {

	protected ByteBuffer old_niobuffer = null;

	public ADFByteBufferOutput(int bufferSize, int maxBufferSize) {
		super(bufferSize, maxBufferSize);
	}

	@Override
	public boolean require(int required) throws KryoException {
		this.old_niobuffer = this.niobuffer;
		boolean assign = super.require(required);
		// Only a buffer that growth actually swapped out is released; a null or unchanged buffer
		// is left as is.
		if (assign && this.old_niobuffer != null && this.old_niobuffer != this.niobuffer) {
			this.old_niobuffer.clear();
			UnsafeUtil.releaseBuffer(this.old_niobuffer);
			this.old_niobuffer = null;
		}
		return assign;
	}

}

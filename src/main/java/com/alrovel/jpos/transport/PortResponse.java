/*
 * Holds one response buffer as a private copy, together with its length, first byte and string
 * form.
 */
package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.FunctionLib;

public class PortResponse {
	
	/**
	 * Null or empty input resets every field; otherwise FirstByte is sign-extended, so a first
	 * byte of 0xFF gives -1.
	 */
	public void SetBuffer(byte[] buffer) {
		
		if ((buffer == null) || (buffer.length == 0)) {
			BufferSize = 0;
			ByteBuffer = null;
			StringBuffer = null;
			FirstByte = 0x00;
		} else {
			BufferSize = buffer.length;
			ByteBuffer = buffer.clone();
			FirstByte = ByteBuffer[0];
			StringBuffer = FunctionLib.byteArrayToString(buffer);
		}
	}
	
	public int BufferSize = 0;
	public byte[] ByteBuffer = null;
	public String StringBuffer = null;
	public int FirstByte = 0;
}

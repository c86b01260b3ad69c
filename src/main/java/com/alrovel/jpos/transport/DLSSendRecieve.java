/*
 * Pairs a byte array to send with a receive array; both stay null until set.
 */
package com.alrovel.jpos.transport;

public class DLSSendRecieve {
	
	
	public DLSSendRecieve(){
		
	}
	
	public DLSSendRecieve(byte[] send){
		SendData = new byte[send.length];
		
		// Copies the array so later changes to the caller's array leave SendData unchanged.
		System.arraycopy(send, 0, SendData, 0, send.length);
	}
	
	public byte[] SendData = null;
	public byte[] RecieveData = null;

}

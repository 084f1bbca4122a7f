package com.jalvelio.vss;

/**wrapper base class.
 * <br>
 * Keeps an internal pointer use by the JNI code.
 *
 */
public class VssBase {
	/**internal pointer use by JNI code. DO NOT TOUCH
	 *
	 */
	protected long ptr;
	
	protected VssBase(long ptr) {
		this.ptr = ptr;
		
		
	}
	
	/**Decrements the reference count of the underlying interface, should be called inside a Finally block.  
	 * The underlying COM API's use malloc() and other c functions. A <code>NullPointerException</code> is thrown 
	 * if a method is called after calling this method.
	 * <br>
	 * Does nothing if the internal ptr equals null.
	 */
	public void Destroy() {
		// Zeroing ptr makes a second Destroy, including the call from finalize, do nothing.
		if(ptr != 0) {
			VSSFactory.delete_CUnknown(ptr);
			ptr = 0;
		}
	}
 
	/**Converts the byte[] from a GUID to a String representation.
	 * <br>
	 * Each byte is appended as lower case hexadecimal, without leading zeros.
	 * 
	 * @param bb byte representaion of the GUID
	 * @return hexadecimal String of the bytes
	 */
	public static String GUID2String(byte[] bb) {
		// Example: bytes 0x0A and 0xFF give "aff", not "0aff".
		StringBuffer sb = new StringBuffer(bb.length * 2 + 4);
		for(int i=0;i<bb.length;i++)
			sb.append(Integer.toHexString(0xff & bb[i]));
		return sb.toString();
	}	   


	/**
	 * Releases the interface if Destroy was never called; explicit Destroy is still expected.
	 */
	protected void finalize() {
		Destroy();
	}
	
	/**
	 * Lets wrappers throw in Java instead of passing a zero pointer to native code.
	 */
	void checkPtr() {
		if(ptr == 0)
			throw new NullPointerException("ptr is null");
	}
}

/*
 * Wraps a native dispatch handle held as a long and forwards each call to static native methods,
 * tagging it as a plain call (0), a property set (1) or a property get (2).
 */
package com.jalvelio.comutil;

public class IDispatch {

	private long context;

	IDispatch(long context) {
		this.context = context;
	}

	public void invokeVoid(String name) {
		invokeVoid(context, name);
	}

	public Object invoke(String name, Object[] args) {
		return invoke(context, name, args, 0);
	}

	public Object invoke(String name) {
		return invoke(context, name, null, 0);
	}

	/**
	 * Zeroing the handle after release makes later calls, including the one from finalize, skip
	 * the native release.
	 */
	public void Release() {
		if (context != 0) {
			release(context);
			context = 0;
		}
	}

	public void setProperty(String name, Object[] args) {
		invoke(context, name, args, 1);
	}

	public Object getProperty(String name, Object[] args) {
		return invoke(context, name, args, 2);
	}

	public Object getProperty(String name) {
		return invoke(context, name, null, 2);
	}

	@Override
	protected void finalize() throws Throwable {
		Release();
	}

	static private native void release(long context);

	static private native void invokeVoid(long context, String name);

	static private native Object invoke(long context, String name, Object[] args, int propertyType);
}

/*
 * Wraps a native desktop indicator icon. The static helpers load and free image handles. Each
 * instance keeps an image handle and a tooltip, which `show` and `update` pass to the native
 * enable call and which `hide` turns off. Every public wrapper catches `UnsatisfiedLinkError`, so
 * without the native library these calls do nothing and `loadImage` returns -1. Click listeners
 * are kept in a Vector and called by `fireClicked`.
 */
package com.renterex.guinative;

import java.util.Enumeration;
import java.util.Vector;

public class DesktopIndicator {

    private static synchronized native long nativeLoadImage(String file) throws UnsatisfiedLinkError;
    private static synchronized native void nativeFreeImage(int image) throws UnsatisfiedLinkError;
	private synchronized native void nativeEnable(int image, String tooltip) throws UnsatisfiedLinkError;
	private synchronized native void nativeDisable() throws UnsatisfiedLinkError;
	private static native void nativeRestoreWindow() throws UnsatisfiedLinkError;
	
	private Vector listeners = new Vector();
	private long handler = 0;
	private int  image;
    private String tooltip;
	
    public static void restoreWindow() {
        try { nativeRestoreWindow(); } catch (UnsatisfiedLinkError err) { }
    }
    
    /**
     * Returns the native image handle, or -1 when the native method cannot be linked.
     */
    public static long loadImage(String file) {
        try { return nativeLoadImage(file); } catch (UnsatisfiedLinkError err) { return -1; }
    }

    public static void freeImage(int image) {
        try { nativeFreeImage(image); } catch (UnsatisfiedLinkError err) { }
    }

    
	public DesktopIndicator(int image, String tooltip) {
        this.image = image;
        this.tooltip = tooltip;
	}

    public void show() {
        try { nativeEnable(image, tooltip); } catch (UnsatisfiedLinkError err) { }
    }
    
    /**
     * Stores the new image and tooltip first, so a later `show` uses them, then applies them at
     * once through the same native enable call that `show` uses.
     */
    public void update(int image, String tooltip) {
            this.image   = image;
            this.tooltip = tooltip;
        try { nativeEnable(image, tooltip); } catch (UnsatisfiedLinkError err) { }
    }
    
    public void hide() {
        try { nativeDisable(); } catch (UnsatisfiedLinkError err) { }
    }
	
    public void fireClicked() {
        // Walks a clone of the listener list, so a listener that adds or removes listeners during
        // its callback does not disturb this loop.
        for (Enumeration en = ((Vector)listeners.clone()).elements(); en.hasMoreElements(); ) {
            DesktopIndicatorListener l = (DesktopIndicatorListener)en.nextElement();
            l.onDesktopIndicatorClicked(this);
        }
    }
    
    public void addDesktopIndicatorListener(DesktopIndicatorListener l) {
        listeners.addElement(l);
    }

    public void removeDesktopIndicatorListener(DesktopIndicatorListener l) {
        listeners.removeElement(l);
    }
    
    /**
     * Disables the indicator when the object is finalized.
     */
    protected void finalize() { hide(); }
}

/*
 * File filter usable by both Swing file choosers and java.io listings, accepting files whose
 * lowercased name ends with the lowercased extension.
 */
package com.jalvelio.util;

public class ExtensionFileFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter
{
	protected String extension;
	protected String desc;
	protected boolean acceptDirs;

	public ExtensionFileFilter(String extension, String desc)
	{
		this.extension = extension.toLowerCase();
		this.desc = desc;
		this.acceptDirs = false;
	}
	public void setAcceptDirs(boolean atv)
	{
		this.acceptDirs = atv;
	}
	public final boolean accept(java.io.File pathname)
	{
		// Directories skip the extension test and are rejected unless setAcceptDirs(true) was
		// called.
		if (pathname.isDirectory())
			return acceptDirs;
		String filename = pathname.getName().toLowerCase();
		return filename.endsWith(extension);
	}
	public String getDescription()
	{
		return this.desc;
	}
}

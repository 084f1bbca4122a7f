package com.renterex.gui;

import java.io.File;

import javax.swing.DefaultListModel;

/**
 * Appends the absolute paths of the given files to a list model, skipping any path already present
 * by string equality, so repeated selections add no duplicates.
 */
public class MandatoryFilesListLoader implements Runnable
	{
	private File[] files;
	private DefaultListModel model;

	public MandatoryFilesListLoader(File[] files, DefaultListModel model)
		{
		this.files = files;
		this.model = model;
		}

	public void run()
		{
		String filename = null;
		for (int i = 0; i < files.length; i++)
			{
			filename = files[i].getAbsolutePath();
			if (!model.contains(filename))
				model.addElement(filename);
			}
		}
	}

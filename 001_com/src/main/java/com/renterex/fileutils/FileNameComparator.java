package com.renterex.fileutils;

import java.util.Comparator;

/**
 * This class can be used for sorting Fdata objects by the name of a file contained in the object.
 */
public class FileNameComparator implements Comparator {
	/**
	 *
	 * @param o1
	 *            A Fdata object
	 * @param o2
	 *            Another Fdata object
	 * @return int
	 */
	public int compare(Object o1, Object o2) {
		// Both arguments must be Fdata; anything else throws ClassCastException.
		return ((Fdata) o1).f.compareTo(((Fdata) o2).f);
	}

	public boolean equals(Object obj) {
		// Never equal to any object, itself included.
		return false;
	}
}

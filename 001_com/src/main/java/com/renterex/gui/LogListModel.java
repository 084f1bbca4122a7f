package com.renterex.gui;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractListModel;

/**
 * A list model backed by an ArrayList. addElement notifies listeners once per item, while addFast
 * appends without notice and updateAll then announces the whole list in one event.
 */
public class LogListModel extends AbstractListModel {
	private ArrayList delegate;
	
	public LogListModel() {
		super();
		delegate = new ArrayList();
	}
	
	public Object getElementAt(int index) {
		return delegate.get(index);
	}
	public int getSize() {
		return delegate.size();
	}
	
	public void addElement(Object item) {
		int newIndex = delegate.size();
		delegate.add(item);
		fireIntervalAdded(this, newIndex, newIndex);
	}
	
	public void addFast(Object item) {
		delegate.add(item);
	}
	
	public void updateAll() {
		// Nothing is fired for an empty list, since the interval would run from 0 to -1.
		if (delegate.size() > 0) {
			fireIntervalAdded(this, 0, delegate.size() - 1);
		}
	}
	
	public Iterator iterator() {
		return delegate.iterator();
	}
	
	public void removeAllElements() {
		// The last index is read before clearing so the removal event covers the old range; an
		// empty list fires no event.
		int lastIndex = delegate.size() - 1;
		delegate.clear();
		if (lastIndex >= 0) {
			fireIntervalRemoved(this, 0, lastIndex);
		}
	}
	
}

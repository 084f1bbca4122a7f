/*
 * Exposes operations on the local selection tree to remote callers by integer node id. Each call
 * resolves the node through the model adapter and forwards to DirInfoLocal. It then either returns
 * true or serializes the result into a byte array with RemoteUtils. Filter names arrive as strings
 * and are resolved through the filter manager. The two refresh methods lock both this adapter and
 * DirInfoLocal.class while they read and update the tree.
 */
package com.renterex.fileutils;

import com.renterex.fileutils.filters.FilterManager;
import com.renterex.gui.FileTableData;
import com.renterex.gui.JFileSelectModel;
import com.renterex.gui.JFileSelectModelLocalRPCAdapter;
import com.renterex.gui.TableSorter;
import com.renterex.remote.RemoteUtils;

import java.util.List;
import java.util.Vector;

public class DirInfoLocalRpcAdapter
	{
	private JFileSelectModelLocalRPCAdapter modAdapter = null;
	private JFileSelectModel model;
	private FilterManager filterManager;

	/** Creates a new instance of DirInfoLocalRpcAdapter */
	public DirInfoLocalRpcAdapter(JFileSelectModelLocalRPCAdapter modAdapter, FilterManager filterManager)
		{
		this.modAdapter = modAdapter;
		this.model = modAdapter.getModel();
		this.filterManager = filterManager;
		}

	public boolean hasAnyChildren(int node_id)
		{
		return modAdapter.getNode(node_id).hasAnyChildren();
		}

	/**
	 * Mutating calls return true unconditionally; a failure shows only as an exception thrown from
	 * the node.
	 */
	public boolean addSelection(int node_id, String fn)
		{
		modAdapter.getNode(node_id).addSelection(fn);
		return true;
		}

	public boolean addExcluded(int node_id, String fn)
		{
		modAdapter.getNode(node_id).addExcluded(fn);
		return true;
		}

	public boolean addFilter(int node_id, String filterName)
		{
		modAdapter.getNode(node_id).addFilter(filterManager.getFilter(filterName));
		return true;
		}

	public boolean removeFilter(int node_id, String filterName)
		{
		modAdapter.getNode(node_id).removeFilter(filterManager.getFilter(filterName));
		return true;
		}

	public boolean removeSelection(int node_id, String fn)
		{
		modAdapter.getNode(node_id).removeSelection(fn);
		return true;
		}

	public boolean removeExcluded(int node_id, String fn)
		{
		modAdapter.getNode(node_id).removeExcluded(fn);
		return true;
		}

	public boolean setChecked(int node_id, boolean b)
		{
		modAdapter.getNode(node_id).setChecked(b);
		return true;
		}

	public boolean clearSelection(int node_id)
		{
		modAdapter.getNode(node_id).clearSelection();
		return true;
		}

	public boolean setExcluded(int node_id, boolean b)
		{
		modAdapter.getNode(node_id).setExcluded(b);
		return true;
		}

	/**
	 * Sends the plain-file paths as a serialized String array.
	 */
	public byte[] getFilenames(int node_id, String pattern)
		{
		List l = modAdapter.getNode(node_id).getFilenames(pattern);
		String[] fnames = new String[l.size()];
		l.toArray(fnames);
		return RemoteUtils.streamToByteArray(fnames);
		}

	/**
	 * Refreshes the node's file table through the model. It then serializes a FileTableData that
	 * pairs the absolute paths of the node's old children with the table's row data.
	 */
	public synchronized byte[] updateLocalFileTableAndGetNewData(int node_id, boolean isForced)
		{
		synchronized (DirInfoLocal.class)
			{
			DirInfoLocal localNode = modAdapter.getNode(node_id);
			TableSorter ts = model.updateFileTable(localNode, isForced);
			Vector oldChildren = localNode.getOldChildren();
			Vector filenames = new Vector(oldChildren.size());
			for (int i = 0; i < oldChildren.size(); i++)
				filenames.addElement(((DirInfoAbs) oldChildren.get(i)).getDirAbsolutePath());
			return RemoteUtils.streamToByteArray(new FileTableData(filenames, ts.getDelegate()
					.getData()));
			}
		}

	/**
	 * Returns the moulded absolute paths of the node's children as a serialized Vector, rescanning
	 * first when isForced is set.
	 */
	public synchronized byte[] getChildrenLocallyAndFetchNewChildren(int node_id, boolean isForced)
		{
		synchronized (DirInfoLocal.class)
			{
			DirInfoAbs[] children = modAdapter.getNode(node_id).getChildrenAsLocal(isForced);

			Vector names = new Vector(children.length);
			for (int i = 0; i < children.length; i++)
				names.add(children[i].getMouldedAbsolutePath());
			return RemoteUtils.streamToByteArray(names);
			}
		}
	}

/*
 * Exposes a JFileSelectModelImp to a remote caller by flattening its node tree into an indexed
 * list, so nodes can be named by integer id and the list sent as bytes. getRoot must run first,
 * because it builds id2Node and node2Id, which getNode, updateFileTable and registerChanges rely
 * on. Work that touches the tree is serialized on the DirInfoLocal class lock.
 */
package com.renterex.gui;

import com.renterex.fileutils.DirInfoAbs;
import com.renterex.fileutils.DirInfoLocal;
import com.renterex.fileutils.NodeChangeRegistrar;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.remote.RemoteUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class JFileSelectModelLocalRPCAdapter implements NodeChangeRegistrar {
	
	private	JFileSelectModelImp model;
	private	JFileSelectView view;
	private Vector id2Node;
	private HashMap node2Id;
	private DirInfoAbs root = null;
	private FilterManagerLocal filterManager;
	
	public JFileSelectModelLocalRPCAdapter(FilterManagerLocal filterManager) {
		this.filterManager = filterManager;
		view = new JFileSelectViewLocalRPCFacade();
		model = new JFileSelectModelImp(view, filterManager);
	}
		
	
	public JFileSelectModelImp getModel() {
		return model;
	}
	
	public byte[] getFilterData() {
		return RemoteUtils.streamToByteArray( filterManager.getData() );
	}	
	
	
	public DirInfoLocal getNode(int nodeIndex) {
		return (DirInfoLocal)id2Node.get(nodeIndex);
	}
	
	
	public byte[] getRoot() {
		synchronized (DirInfoLocal.class) {
			// The lists are built once; later calls only serialize the existing list again. The
			// change registrar is cleared during the walk and set to this adapter only after both
			// maps are complete.
			if( root == null ) {
				filterManager.changeRegistrar = null;
				
				root = model.getRoot();

				id2Node = new Vector( 2000 );
				id2Node.add( root );

				DirInfoLocal node_i = null;
				Collection children = null;
				Vector allNodes = id2Node;

				// breadth-first walk: appended children are visited in turn
				for( int i=0; i < allNodes.size(); i++ ) {
					node_i = (DirInfoLocal)allNodes.get( i );
					// load all children
					children = node_i.getOldChildren();
					allNodes.addAll(children);
				}

				// Reverse map from each node to its position in id2Node.
				node2Id = new HashMap(id2Node.size());
				for( int i=0; i < id2Node.size(); i++) {
					node2Id.put(id2Node.elementAt(i), new Integer(i));
				}
				
				filterManager.changeRegistrar = this;
			}

			return RemoteUtils.streamToByteArray(id2Node);
		}
	}
	
	
	public synchronized boolean updateFileTable(int id, boolean state) {
		synchronized(DirInfoLocal.class) {
			model.updateFileTable(getNode(id), state);
		}
		
		return true;
	}
	
	
	public byte[] saveBackupSet() {
		synchronized(DirInfoLocal.class) {
			Throwable th = null;
			try {
				model.saveBackupSet();
			} catch(Exception e) {
				e.printStackTrace();
				th = e;
			}
			
			// On success this serializes a null throwable; on failure it serializes the caught
			// exception.
			return RemoteUtils.streamToByteArray(th);
		}
	}
	
	
	public synchronized void registerChanges(DirInfoAbs[] removed, DirInfoAbs[] added) {
		synchronized(DirInfoLocal.class) {
			RemoteUtils.updateMaps(id2Node, node2Id, removed, added, DirInfoLocal.class);
		}
	}


	public boolean getNodeLockedStatus() {
		return false;
	}
	
}

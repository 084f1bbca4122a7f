package com.renterex.fileutils;

/**Provides a mechanism to register changes between old and new nodes. */

public interface NodeChangeRegistrar
{
	/**Compares oldNodes with newNodes. */
	void registerChanges(DirInfoAbs[] oldNodes, DirInfoAbs[] newNodes);
}

/*
 * Builds, loads and saves the backup selection as a tree of DirInfoLocal nodes hanging from a root
 * with no parent. getSelectionSet makes an unselected tree, then applies the XML set file or
 * upgrades an older-format file. Applying walks the root, volume and plugin elements, creating
 * nodes by path and copying checked and excluded flags, file lists and filters onto them. toXML
 * writes the tree back in the same element layout. Volumes that are absent on disk are kept as
 * their raw XML elements and written out again unchanged. When enabled, a virtual documents node
 * is mirrored from the real folder and linked to it as its peer.
 */
package com.renterex.fileutils;

import com.jalvelio.backup5.plugin.ContextEvent;
import com.jalvelio.backup5.plugin.PluginNode;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLWriter;

public class SelectionFileSet {

  private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(SelectionFileSet.class);
	
	/**
	 * Always parentless; both constructors throw otherwise.
	 */
	private DirInfoLocal root;
	/**
	 * Volume elements whose name does not exist on disk; toXML appends them verbatim, so their
	 * selection survives a save.
	 */
	private ArrayList missingVolumes;
	private FilterManagerLocal filterManager;
  /**
   * Sorted cache of the missing names, built on the first call to getMissingVolumeNames and kept
   * from then on.
   */
  private String missingVolumeNames[];
	
  public SelectionFileSet(DirInfoLocal root, FilterManagerLocal filterManager){
    missingVolumes = new ArrayList();
    missingVolumeNames = null;
    this.filterManager = filterManager;
    if(root.getParent() != null){
      throw new RuntimeException("Root Node cannot have parent");
    } else {
      this.root = root;
      return;
    }
  }

	public SelectionFileSet(DirInfo root, FilterManagerLocal filterManager){
		missingVolumes = new ArrayList();
		missingVolumeNames = null;
    this.filterManager = filterManager;
		if(root.parent != null){
			throw new RuntimeException("Root Node cannot have parent");
		} else {
			// Builds a DirInfoLocal root from the older DirInfo tree, bound to the given filter
			// manager.
			this.root = new DirInfoLocal(root, null, filterManager);
      return;
		}
	}
  
  public DirInfoLocal getRoot() {
    return root;
  }
  
  public FilterManager getFilterManager() {
    return filterManager;
  }

	public final boolean onMissingVolume(File file){
		return onMissingVolume(file.getAbsolutePath());
	}

	public final boolean onMissingVolume(String file){
		// With no missing volumes, the name array is never built.
		if(missingVolumes.size() == 0){
			return false;
		} else {
			getMissingVolumeNames();
			// binarySearch needs the sorted array from getMissingVolumeNames and returns a
			// non-negative index only on an exact volume match.
			int index = Arrays.binarySearch(missingVolumeNames, BackupUtils.getVolume(file));
			return index > -1;
		}
	}

  private void applyVolumeSelection(IXMLElement xmlElement) throws XMLException{
    XMLElement xmlElements[] = new XMLElement[xmlElement.getChildrenNamed("volume").size()];
    xmlElement.getChildrenNamed("volume").toArray(xmlElements);
    for (int i = 0; i < xmlElements.length; i++) {
      String volumeName = xmlElements[i].getAttribute("name", "error");
      // "error" stands in for a missing attribute; the XMLException aborts the whole apply, and
      // getSelectionSet catches it and warns.
      if (volumeName.equals("error")) {
        throw new XMLException(
          (new StringBuilder())
            .append("Volume element ")
            .append(i)
            .append(" lacks 'name' attribute. Backupset corrupt.")
            .toString());
      }
      File f = new File(volumeName);
      // An absent volume is remembered rather than applied, so no nodes are created for it.
      if (!f.exists()) {
        missingVolumes.add(xmlElements[i]);
      } else {
        // The literal is two backslashes, so this branch is for UNC volumes; they get their own
        // drive node under root before their folders are applied.
        if (volumeName.startsWith("\\\\")) {
          DirInfoLocal uncNode = new DirInfoLocal(volumeName, root, this.filterManager);
          uncNode.setUNCDrive(true);
          uncNode.hasAnyChildren();
          root.addChild(uncNode);
        }
        applySubSelection(xmlElements[i]);
      }
    }

  }

  private void applyPluginSelection(IXMLElement xmlElement) throws XMLException {
		Vector plugins = xmlElement.getChildrenNamed("plugin");
		// Plugin elements without a pluginid are skipped; every other one is handed to context
		// listeners as a loading event, and no nodes are built here.
		for(int i=0; i<plugins.size(); i++){
			IXMLElement pluginElement = (IXMLElement)plugins.get(i);
			String pluginId = pluginElement.getAttribute("pluginid", "error");
			if(pluginId.equals("error")){
				continue;
			}

			BackupCoreFactory.getContext().fireContextEvent(new ContextEvent(pluginElement, ContextEvent.SELECTION_MODEL_PLUGIN_NODE_LOADING));
		}
  }
  
  
  private void applySelection(IXMLElement xmlElement) throws XMLException{
    // Accepts either the selection wrapper that toXML writes or its first child, the root folder
    // element.
    if(xmlElement.getName().equals("selection")){
      xmlElement = xmlElement.getChildAtIndex(0);
    }
    // The root's own flags are applied first, then volumes, then plugins.
    applyNodeSelection(xmlElement, root);
    applyVolumeSelection(xmlElement);
    applyPluginSelection(xmlElement);
  }

  private void applySubSelection(IXMLElement volumeOrFolder){
    Vector folderElements = volumeOrFolder.getChildrenNamed("folder");
    int nodaCount = folderElements.size();
    for(int i=0; i<nodaCount; i++){
      IXMLElement folderElement = (IXMLElement)folderElements.get(i);
      String folderPath = folderElement.getAttribute("dir", "error");
      // createNodes is true, so folders recorded in the file but not yet in the tree are created
      // along the path.
      DirInfoLocal folderNode = findNodeForPath(folderPath, false, true);
      if(folderNode != null){
        applyNodeSelection(folderElement, folderNode);
        applySubSelection(folderElement);
      }
    }
	}

	/**
	 * Requires included, excluded and filters children on the element, since elementAt(0) throws
	 * on an empty Vector; toXML always writes all three.
	 */
	private void applyNodeSelection(IXMLElement folderElement, DirInfoLocal folderNode){
    XMLElement xmlElement;
		boolean checked = Boolean.valueOf(folderElement.getAttribute("checked", "false")).booleanValue();
		boolean excluded = Boolean.valueOf(folderElement.getAttribute("excluded", "false")).booleanValue();
    xmlElement = (XMLElement)folderElement.getChildrenNamed("included").elementAt(0);
    String included[] = new String[xmlElement.getChildrenCount()];
    for(int x=0; x<included.length; x++){
      IXMLElement fileElement = xmlElement.getChildAtIndex(x);
      included[x] = fileElement.getAttribute("name", null);
    }
    xmlElement = (XMLElement)folderElement.getChildrenNamed("excluded").elementAt(0);
		String excluded2[] = new String[xmlElement.getChildrenCount()];
		for(int x=0; x<excluded2.length; x++){
			IXMLElement fileElement = xmlElement.getChildAtIndex(x);
			excluded2[x] = fileElement.getAttribute("name", null);
		}
    xmlElement = (XMLElement)folderElement.getChildrenNamed("filters").elementAt(0);
		String filters[] = new String[xmlElement.getChildrenCount()];
		for(int x=0; x<filters.length; x++){
			IXMLElement filterElement = xmlElement.getChildAtIndex(x);
			filters[x] = filterElement.getAttribute("name", null);
		}
		// Flags are only ever set to true here, so this adds to any state the node already has and
		// never clears it.
		if(checked){
		  folderNode.setChecked(true);
		}
		if(excluded){
			folderNode.setExcluded(true);
		}
		for(int i=0; i<included.length; i++){
		  folderNode.addSelection(included[i], true);
		}
		for(int i=0; i<excluded2.length; i++){
			folderNode.addExcluded(excluded2[i], true);
		}
		for(int i=0; i<filters.length; i++){
			// Filter names are turned back into objects through the filter manager.
			folderNode.addFilter(filterManager.getFilter(filters[i]));
		}
	}

  /**
   * smthgn \\someserver[:2]\db4web[5]\subdir[4]
   * @param path UNC path
   * @return array containing server address, root folder, the residual path
   *         and the UNC root ending with a backslash
   */
  public static String[] splitUNCPath (String path) {
    //2 the first UNC slash
    String servAddress = path.substring(2,path.indexOf('\\',2));
    // Example: for \\srv\share\dir\f the server is "srv" (ends at index 5), indexSlash2 is 11,
    // rootFolder is "share", the root is \\srv\share\ and the residual is \dir\f. The input must
    // contain a backslash after the server name, or the first substring throws.
    int indexSlash2 =  path.indexOf('\\', (servAddress.length()+3));
    String rootFolder, mouldedUNCRoot;
    if  (indexSlash2 != -1)  {
      rootFolder = path.substring(servAddress.length()+3, indexSlash2);
      mouldedUNCRoot = path.substring(0, indexSlash2+1);
    }  else  {
      // For \\srv\share there is no slash after the share, so the root is the whole path, a
      // backslash is added below, and the residual is empty.
      mouldedUNCRoot = path;
      rootFolder = path.substring(servAddress.length()+3);
    }

    String pathResidual = path.substring(servAddress.length()+rootFolder.length()+3);
    if  (mouldedUNCRoot.charAt(mouldedUNCRoot.length()-1) != '\\')  {
      mouldedUNCRoot += '\\';
    }
    return new String[]{servAddress, rootFolder, pathResidual, mouldedUNCRoot};
  }
	
	/**
	 * Public lookup that never creates nodes and returns null on the first path part that is not
	 * found.
	 */
	public DirInfoLocal findNodeForPath(String path, boolean includeVirtual){
	  return findNodeForPath(path, includeVirtual, false);
	}

  /**
   * Splits the path into parts, keeping a UNC root as a single part, and walks down from root
   * matching each part by name. A part that is not found gives null, or, with createNodes, a new
   * child. An empty path returns root itself.
   */
  protected DirInfoLocal findNodeForPath(String path, boolean includeVirtual,
                               boolean createNodes) {
		ArrayList p = new ArrayList();
    if (path.startsWith("\\\\")){
      String[] mouldedPathDetails = splitUNCPath(path);
      String mouldedPath = mouldedPathDetails[2];
      p.add(mouldedPathDetails[3]);
      path = mouldedPath;
    }

    
		// Both separator styles are accepted, and the tokenizer skips the empty parts that come
		// from repeated separators.
		String pathString = path.replace('\\','/');
		StringTokenizer pathTokenizer = new StringTokenizer(pathString,"/",false);
    
    
    String token;
		while(pathTokenizer.hasMoreTokens()){
		  token = pathTokenizer.nextToken(); 
			if(token.length() > 0){
				p.add(token);
			}
		}
    
		DirInfoLocal parent = root;
		for(int i=0; i<p.size(); i++){
			token = ((String)p.get(i));
			// getChildrenAsLocal(false) is searched first; getChildrenAsLocal(true) is searched
			// only when includeVirtual is set.
			DirInfoLocal current = findByName(parent.getChildrenAsLocal(false), token);
			if(current == null && includeVirtual)
			  current = findByName(parent.getChildrenAsLocal(true), token);
			if(current == null){
        if(!createNodes)
          return null;
        current = new DirInfoLocal(parent.getDirAbsolutePath()+token, parent, filterManager);
        parent.addChild(current);
        // If the parent has a virtual mirror, the new child is mirrored too and the two are linked
        // both ways, so selections made through either side reach the same node.
        if (parent.hasVirtual()) {
          DirInfoAbs childPeer = parent.getPeer().newNode(current.getMouldedAbsolutePath());
          childPeer.setVirtual(true);
          parent.getPeer().addChild(childPeer);
          current.setPeer(childPeer);
          childPeer.setPeer(current);
        }
			}
      parent = current;
		}
		return parent;
	}

  
  //name search, case sensitive only on linux
  private DirInfoLocal findByName(DirInfoAbs[] nodes, String name ) {
    // The first node that matches wins, and a matching node must be a DirInfoLocal, or the cast
    // throws.
    for (int x = 0; x < nodes.length; x++) {
      String nodeName = nodes[x].getName();
      // For non-UNC nodes, separator characters are stripped before comparing. On Windows a node
      // named C:\ compares as C:, matching the token from C:\dir; UNC names are compared whole.
      if (!nodes[x].isUNCDrive()) { 
        //separators are removed for index purposes
        int length = 0;
        for (int i = 0; i < nodeName.length(); i++) {
          if (nodeName.charAt(i) != File.separatorChar) length++;
        }
        char newArray[] = new char[length];
        int j = 0;
        for (int i = 0; i < nodeName.length(); i++) {
          int i1;
          if ((i1 = nodeName.charAt(i)) != File.separatorChar) newArray[j++] = (char) i1;
        }
        nodeName = new String(newArray);
      }
      if (BackupUtils.linux) {
        if (nodeName.equals(name))
          return (DirInfoLocal) nodes[x];
      } else {
        if (nodeName.equalsIgnoreCase(name))
          return (DirInfoLocal) nodes[x];
      }
    }
    return null;
	}

 
  /**
   * The header and the selection wrapper are printed by hand around the XMLWriter output. The
   * flush before writing keeps that order on the shared stream, and the caller still owns and
   * closes the stream.
   */
  public void toXML(OutputStream outputStream) throws IOException{
	  IXMLElement rootElement = toXML();
    XMLWriter xmlWriter = new XMLWriter(outputStream);
    PrintWriter printWriter = new PrintWriter(outputStream);
    printWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    printWriter.println("<selection version=\"3.0\">");
    printWriter.println();
    printWriter.flush();
    xmlWriter.write(rootElement, true, 5, true);
    printWriter.println("</selection>");
    printWriter.flush();
		return;
	}


	private IXMLElement toXML(){
	  IXMLElement rootElement = new XMLElement("folder");
		// The root's own flags and lists go on the top folder element, which applySelection reads
		// back first.
		populateFolderElement(rootElement, root);
    // On volume-based systems, each root child with selection info becomes a volume element and
    // each plugin node becomes a plugin element. Otherwise the whole tree goes under one "/"
    // volume.
    if (BackupUtils.isVolumeBasedOS()) {
      DirInfoAbs rootChildren[] = root.getChildrenAsLocal(false);
      for (int i = 0; i < rootChildren.length; i++) {
        if (rootChildren[i] instanceof DirInfoLocal) {
          if (rootChildren[i].hasSelectionInfo(true)) {
            IXMLElement volumeElement = rootElement.createElement("volume");
            String volume = (((DirInfoLocal) rootChildren[i]).getVolume());
            volumeElement.setAttribute("name", volume);
            rootElement.addChild(volumeElement);
            addFolders(volumeElement, (DirInfoLocal) rootChildren[i], false);
          }
        } else if (rootChildren[i] instanceof PluginNode) {
          IXMLElement pluginElement = rootElement.createElement("plugin");
          pluginElement.setAttribute("pluginid", ((PluginNode) rootChildren[i]).getPluginId());
          pluginElement.setAttribute("name", rootChildren[i].getName());
          ((PluginNode) rootChildren[i]).toXML(pluginElement);
          rootElement.addChild(pluginElement);
        }
      }
      // Missing volumes are re-emitted after the live ones, unchanged from when they were loaded.
      for (int x = 0; x < missingVolumes.size(); x++) {
        IXMLElement element = (IXMLElement) missingVolumes.get(x);
        rootElement.addChild(element);
      }
    } else {
      IXMLElement rootVolume = rootElement.createElement("volume");
      rootVolume.setAttribute("name", "/");
      rootElement.addChild(rootVolume);
      addFolders(rootVolume, root, true);
    }
		return rootElement;
	}

  private void addFolders(IXMLElement xmlElement, DirInfoLocal dirInfo,
                           boolean unixroot) {
    // hasSelectionInfo(true) decides whether to descend at all. hasSelectionInfo(false) decides
    // whether this node gets its own folder element; if it does not, its children attach to the
    // enclosing element.
    if (dirInfo.hasSelectionInfo(true)) {
      IXMLElement element;
      if (!unixroot && dirInfo.hasSelectionInfo(false)) {
        element = xmlElement.createElement("folder");
        xmlElement.addChild(element);
        populateFolderElement(element, dirInfo);
      } else {
        element = xmlElement;
      }
      Vector nodes = dirInfo.getOldChildren();
      if (nodes != null) {
        for (int i = 0; i < nodes.size(); i++) {
          addFolders(element, (DirInfoLocal) nodes.get(i), false);
        }
      }
    }
  }

	/**
	 * All three child lists are always written, even when empty, which applyNodeSelection requires
	 * when loading.
	 */
	private void populateFolderElement(IXMLElement element, DirInfoLocal dirInfo){
	  element.setAttribute("dir", dirInfo.getDirAbsolutePath());
		element.setAttribute("checked", dirInfo.isChecked(true) ? "true" : "false");
		element.setAttribute("excluded", dirInfo.isExcluded(true) ? "true" : "false");
    IXMLElement selections = element.createElement("included");
		element.addChild(selections);
		if(dirInfo.selectedFiles != null){
			IXMLElement selection;
			// The name is set in the loop update, after the body has created and attached the
			// element, so each file element gets the next entry's toString.
			for(Iterator iterator = dirInfo.selectedFiles.iterator(); iterator.hasNext(); selection.setAttribute("name", iterator.next().toString())){
				selection = selections.createElement("file");
				selections.addChild(selection);
			}
		}
		IXMLElement excludes = element.createElement("excluded");
		element.addChild(excludes);
		if(dirInfo.excludedFiles != null){
			IXMLElement exclude;
			for(Iterator iterator = dirInfo.excludedFiles.iterator(); iterator.hasNext(); exclude.setAttribute("name", iterator.next().toString())){
				exclude = excludes.createElement("file");
				excludes.addChild(exclude);
			}

		}
		IXMLElement filters = element.createElement("filters");
		element.addChild(filters);
		if(dirInfo.filters != null){
			IXMLElement filter;
			Filter[] filterArray = dirInfo.filters.toArray();
			for(int i=0; i<dirInfo.filters.size(); i++){
				filter = filters.createElement("filter");
				filters.addChild(filter);
				filter.setAttribute("name", filterArray[i].getName());
			}

		}
	}

	public boolean hasMissingVolumes(){
		return missingVolumes.size() > 0;
	}

	public String[] getMissingVolumeNames(){
		// Built only once; a missing name attribute becomes "noname", and sorting makes the
		// binarySearch in onMissingVolume valid.
		if(missingVolumeNames == null){
			missingVolumeNames = new String[missingVolumes.size()];
			for(int i=0; i<missingVolumeNames.length; i++){
				missingVolumeNames[i] = ((IXMLElement)missingVolumes.get(i)).getAttribute("name", "noname");
			}
			Arrays.sort(missingVolumeNames);
		}
		return missingVolumeNames;
	}

  public SelectionFileSet checkForUpdate(){
		File file = Files.getFile(Files.DEFAULT_SET_FILE);
		if(!file.exists()){
       log.error("backupset.xml does not exist");
			return this;
		}
		// A reload happens only when the set file is newer than the time BackupUtils reports; the
		// current root is reused and cleared.
		if(file.lastModified() <= BackupUtils.getSelectionSetLastModified()){
			return this;
		} else {
			return SelectionFileSet.getSelectionSet(null,filterManager, root);
		}
	}

	public static SelectionFileSet getSelectionSet(Component component, FilterManagerLocal filterManager) {
    return getSelectionSet(component, filterManager, null);
  }
  
	public static SelectionFileSet getSelectionSet(Component component, FilterManagerLocal filterManager, DirInfoLocal root) {
		File oldSetFile = Files.getFile(Files.OLD_SET_FILE);
		File setFile = Files.getFile(Files.DEFAULT_SET_FILE);
		SelectionFileSet selectionFileSet = null;
		boolean exists = setFile.exists();
		// With only the old-format file present, it is upgraded. If that fails, an empty set is
		// used and a warning shown. With neither file present, an empty set is returned silently.
		if(!exists && oldSetFile.exists()){
			// The new file does not exist but the old does. Convert the file.
      selectionFileSet = loadAndUpgradeOldPersistedSet(oldSetFile, setFile, filterManager);
      if(selectionFileSet == null){
        selectionFileSet = getUnselectedFileSet(filterManager, root);
        warnNoPersistedSet(component);
      }
		} else {
		  selectionFileSet = getUnselectedFileSet(filterManager, root);
			if(exists){
			  // The new file exists, read the selection info
				// This method isn't always called with a valid gui component.
				try{
					lastModified = setFile.lastModified();
          // applySelection changes the tree as it reads, so a failure part-way leaves a partly
          // applied set plus the warning.
          selectionFileSet.applySelection(BackupUtils.loadSelectionFileSet(setFile));
				} catch(Exception exception){
          warnNoPersistedSet(component);
				}
			}
		}
    return selectionFileSet;
	}
  
  /**
   * Writes the converted set to setFile, deleting setFile if writing fails. Deletes oldSetFile once the set has been
   * written to setFile.
   */
  private static SelectionFileSet loadAndUpgradeOldPersistedSet(File oldSetFile, File setFile, FilterManagerLocal filterManager) {
    // Returns null when setFile already exists, when the old file is missing or when loading
    // fails. If loading works but writing fails, the converted set is still returned and the old
    // file kept.
    SelectionFileSet selectionFileSet = null;
    boolean written = false;
    if(!setFile.exists()){
      FileOutputStream fos = null;
      if(oldSetFile.exists()){
        try{
          DirInfo r = BackupUtils.loadOldBackupSet(oldSetFile);
          selectionFileSet = new SelectionFileSet(r, filterManager);
          fos = new FileOutputStream(setFile);
          selectionFileSet.toXML(fos);
          written = true;
        } catch(Exception exception){
          exception.printStackTrace();
          setFile.delete();
        } finally{
          try {
            if (fos != null)
              fos.close();
          } catch (IOException ioe) {
          }
        }
      }
    }
    if(written){
      oldSetFile.delete();
    }
    return selectionFileSet;
  }

  private static SelectionFileSet getUnselectedFileSet(FilterManagerLocal filterManager, DirInfoLocal root) {
    // A new root named File.separator is treated as a drive. A given root is reused after its
    // selection is cleared.
    if(root == null){
      root = new DirInfoLocal(File.separator,null,filterManager);
      root.setDrive(true); // Make root node beheave as a drive node.
    } else {
      // Make sure that there is no selection info. We might be loading a new set.
      root.clearSelection();
    }
    SelectionFileSet retVal = new SelectionFileSet(root, filterManager);
    // Children are loaded before the documents folder is looked up, because that lookup only finds
    // existing nodes.
    root.getChildren(true);
    if(RenteRexGlobals.showMyDocs) {
      String docPath = RenteRexGlobals.getProperty("user.docs.path");
      // The real folder is located without creating nodes; if it is not found, no virtual node is
      // added.
      DirInfoLocal myDocsRoot = retVal.findNodeForPath(docPath, true);
      if (myDocsRoot != null) {
        myDocsRoot.hasAnyChildren();
        addMyDocuments(root, myDocsRoot, filterManager);
      } else{
        System.out.println(docPath + "Not found");
      }
    }
    return retVal;
  }

  private static DirInfoLocal addMyDocuments(DirInfoLocal root, DirInfoLocal peerFolder, FilterManagerLocal filterManager){
    String docPath = RenteRexGlobals.getProperty("user.docs.path");
    String docName = BackupUtils.getMouldedPath(docPath);
    DirInfoLocal myDocuments = new DirInfoLocal(docName, root, filterManager);
    myDocuments.setMyDocs(true);
    myDocuments.setVirtual(true);
    myDocuments.setPeer(peerFolder);
    peerFolder.setPeer(myDocuments);
    // Inserted at index 0 so the virtual node comes before the drives, then its subtree is
    // mirrored from the real folder.
    root.getOldChildren().add(0, myDocuments);
    updateVirtualNode(myDocuments, peerFolder, filterManager);
    return myDocuments;
  }

  private static void warnNoPersistedSet(Component component){
    // Callers without a component get no dialog, so headless loads fail silently.
    if(component != null){
      String message = BackupUtils.getLbMessages().getString("J_F_S_Could_not_load_Backupset");
      String caption = BackupUtils.getLbMessages().getString("Warning");
      int type = JOptionPane.WARNING_MESSAGE;
      JOptionPane.showMessageDialog(component,message,caption,type);
    }
  }
  
  /**
   * Recursively mirrors each current child of the peer as a virtual node linked both ways.
   * Children added later are mirrored by findNodeForPath when it creates them, and every peer
   * child must be a DirInfoLocal for the cast.
   */
  private static void updateVirtualNode(DirInfoLocal virtualNode,
                                       DirInfoAbs peerNode, FilterManagerLocal filterManager) {
    Enumeration peerChildren = peerNode.children();
    while (peerChildren.hasMoreElements()) {
      DirInfoLocal next = (DirInfoLocal)peerChildren.nextElement();
      DirInfoLocal newNode = new DirInfoLocal(next.getDirAbsolutePath(), virtualNode, filterManager);
      newNode.setVirtual(true);
      next.setPeer(newNode);
      newNode.setPeer(next);
      virtualNode.addChild(newNode);
      updateVirtualNode(newNode, next, filterManager);
    }
    
  }
  /**
   * Set file modification time recorded by getSelectionSet just before applying the file.
   */
  private static long lastModified;




	
}

/*
 * A node in a restore tree that keeps a display name, an optional backup date, a directory id and
 * two lists: files and files picked for restore. When the node is virtual, every file and
 * selection call goes to its peer instead, so a virtual node and its peer share one selection
 * state. The peer must be set before setVirtual(true) is followed by any of those calls. Checking
 * or unchecking the whole node wipes the individual picks, and while it is checked, individual
 * picks are ignored.
 */
package com.renterex.fileutils;

import com.renterex.gui.NodeDetailPaneRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class RestoreNodeInfo {
    
  /**
   * Name of the node.
   */
  private String name;
  
  /**
   * Node that receives the file and selection calls while virtual is true; it is read without a
   * null check.
   */
  private RestoreNodeInfo peer;

  /**
   * The backupset in which this file is a part of.
   */
  private Date date;
  
  /**
   * Node Constructor for drives.
   */
  public RestoreNodeInfo(String name){
    // Drive nodes have no date and a dirId of -1, so isDateNode is false for them.
    this(name,null,-1);
  }
  public RestoreNodeInfo(String name,String dbName){
    this(name,null,-1);
    // dbName is set after the chained constructor because that constructor has no parameter for
    // it.
    setDbName(dbName);
  }
  public RestoreNodeInfo(String name,int dirId){
    this(name,null, dirId);
  }

  /**
   * Node Constructor for dates.
   */
  public RestoreNodeInfo(String name,Date date){
      this(name, date, -1);
  }
  public RestoreNodeInfo(String name, Date date, boolean archivedDate) {
    this(name, date);
    // Assigned after chaining, because the main constructor resets archivedDate to false.
    this.archivedDate = archivedDate;
  }
  
  /**
   * Node Constructor for directories.
   */
  public RestoreNodeInfo(String name, Date date, int dirId){
    // Every other constructor ends here, so each node starts unchecked, non-virtual and with both
    // lists empty.
    this.dirId = dirId;
    this.name = name;
    this.date = date;
    selected = false;
    retrieved = false;
    archivedDate = false;
    virtual = false;
    this.mydocuments = false;
    files = new ArrayList();
    selfiles = new ArrayList();
  }
  
  private boolean selected;
  private boolean retrieved;
  private boolean virtual;
  private boolean mydocuments;
  private int dirId = -1;
  private ArrayList files, selfiles;
  
  private boolean archivedDate;
  /**
   * Uses this node's own date and is not forwarded to the peer, unlike the selection methods.
   */
  public boolean isDateNode() {
    return date != null;
  }
  
  public boolean isArchivedDate() {
    if (virtual)
        return peer.isArchivedDate();
    return archivedDate;
  }
  public void setArchivedDate(boolean archivedDate) {
    this.archivedDate = archivedDate;
  }
  
  public void setDirId(int id){
    dirId = id;
  }
  
  public Date getDate(){
      return date;
  }
  
  public boolean isRetrieved(){
    return retrieved;
  }
  
  public void setRetrieved(boolean retrieved){
    this.retrieved = retrieved;
  }
  
  /**
   * Counts only individually picked files, so a node checked as a whole with no picks returns
   * false here.
   */
  public boolean hasSelected(){
    if (virtual)
        return peer.hasSelected();
    if (selfiles.size() > 0)
      return true;
    return false;
  }

  public Collection getSelectedFiles(){
    if (virtual)
        return peer.getSelectedFiles();
    return selfiles;
  }
  
  public void removeFiles(){
    if (virtual){
        peer.removeFiles();
        return;
    }
    files.clear();
  }
  
  public Iterator getFileIterator(){
    if (virtual)
        return peer.getFileIterator();
    return files.iterator();
  }
  
  public void setSelected(boolean selected){
    if (virtual){
        peer.setSelected(selected);
        return;
    }
    // Checking or unchecking the whole node discards any files picked one by one.
    selfiles.clear();
    this.selected = selected;
  }
  
  public void setPeer(RestoreNodeInfo peer) {
      this.peer = peer;
  }
  
  public RestoreNodeInfo getPeer() {
      return peer;
  }
  
  public void setVirtual(boolean virtual) {
      this.virtual = virtual; 
  }
  
  public boolean isVirtual() {
      return virtual; 
  }
  
  public void setMyDocs(boolean mydocuments) {
    this.mydocuments = mydocuments; 
  }
  
  public boolean isMyDocs() {
    return mydocuments; 
  }
  
  public String toString(){
    return name;
  }
  
  public void addFile(Fdata f){
    if (virtual){
        peer.addFile(f);
        return;
    }
    files.add(f);
  }
  
  public void addSelected(Fdata f){
    if (virtual){
        peer.addSelected(f);
        return;
    }
    // While the whole node is checked, single files are not recorded, because the check already
    // covers them.
    if (selected)
      return;
    selfiles.add(f);
  }
  
  public void removeSelected(Fdata f){
    if (virtual){
        peer.removeSelected(f);
        return;
    }
    // indexOf matches by equals, so only the first equal entry is removed, and a file not present
    // is ignored.
    int index = selfiles.indexOf(f);
    if (index > -1)
      selfiles.remove(index);
  }
  
  public boolean containsFile(Fdata f){
    if (virtual)
        return peer.containsFile(f);
    // Looks in the picked files, not in the full file list.
    return selfiles.contains(f);
  }
  
  public boolean isChecked(){
    if (virtual)
        return peer.isChecked();
    return selected;
  }
  
  public int getDirId(){
    return dirId; 
  }
  
  private String path;
  public String getPath() {
    return path;
  }
  
  public void setPath(String path) {
    this.path = path;
  }
  private String dbName;
  public String getDbName() {
    return dbName;
  }
  public void setDbName(String dbName) {
    this.dbName = dbName;
  }
  

    /**
     * Always returns null for this node type.
     */
    public NodeDetailPaneRenderer getNodeDetailPaneRenderer() {
      return null;
    }
  
}

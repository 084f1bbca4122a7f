/*
 * A file entry found by a search that also records which backup date it came from and its index
 * row. Both extras are plain holders set after construction.
 */
package com.renterex.fileutils;

import com.renterex.fileutils.index.IndexRowEntry;

import java.util.Date;

public class SearchData extends Fdata{


  private Date backupDate;
  private IndexRowEntry entry;

  public SearchData(){
    super();
  }
  
  public SearchData(String name, long modified, long size){
    super(name,modified,size);
  }
  
  public void setBackupDate(Date backupDate) {
    this.backupDate = backupDate;
  }
  
  public Date getBackupDate() {
    return backupDate;
  }

  public void setIndexRowEntry(IndexRowEntry entry) {
    this.entry = entry;
  }
  
  public IndexRowEntry getIndexRowEntry() {
    return entry;
  }

}

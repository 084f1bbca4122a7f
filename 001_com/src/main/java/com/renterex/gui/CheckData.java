package com.renterex.gui;

import com.renterex.shared.ImageCache;

import java.util.Date;

import javax.swing.ImageIcon;

/**
 * Abstract class used for the data behind the check box tree used in the
 * backup wizard dialog. This class holds the checked status, the excluded
 * status, and the icon. This allows one icon instance per check state.
 * 
 */
public abstract class CheckData
implements java.io.Serializable, Comparable
{
  /**
   * getIconIdx only ever returns NORMAL, EXCLUDED or INCLUDED.
   */
  static final long serialVersionUID = 8239867542785943651L;
  //---- Icon Index values
  /** Normal (default) icon state */
  public final static int NORMAL=0;
  /** Denied access/hidden directory state */
  public final static int DENIED=1;
  /** Excluded directory state */
  public final static int EXCLUDED=2;
  /** Included directory state */
  public final static int INCLUDED=3;
  /** Include filter file/directory tree state */
  public final static int FILTER_INCLUDED=4;
  /** Root selection for Disk Profile file analyzer */
  public final static int PROFILING_EXCLUDED=5;
  /** Tree selection icon for Disk Profile file analyzer */
  public final static int PROFILING_INCLUDED=6;
  /** Root selection for Filter from disk profile analyzer */
  public final static int PROFILING_FILTER_INCLUDED=7;
  
  /** Should this item be backed up */
  protected boolean checked;
  /** Is this directory excluded */
  protected boolean excluded;
  
  
  public abstract Date getDate();
  
  
   public abstract long getLength();
  
  
   public abstract String getName();
  
  /**
   * toggle the check state between checked and unchecked
   */  
  public void toggle() {
    if (checked==true) setChecked(false);
    else setChecked(true);
  }
  
  /**
   * Return the state check icon index. The constants for
   * the index values are:
   * <p><ul><li>NORMAL</li><li>DENIED</li><li>EXCLUDED</li><li>INCLUDED</li></ul></p>
   * @return The index based on the state.
   */  
  public int getIconIdx() {
    // Checked wins over excluded. setExcluded(true) clears checked, but setChecked(true) leaves
    // excluded set, so both can be true and INCLUDED is returned.
    if (checked) return INCLUDED;
    else if (excluded) return EXCLUDED;
    else return NORMAL;
  }
  
  
  /**
   * Get the icon based on the state.
   * @return The icon based on the state.
   */  
  public ImageIcon getIcon() {
      switch (getIconIdx()) {
        case INCLUDED: return ImageCache.getIcon(ImageCache.INCLUDED_FILE);
        // EXCLUDED and NORMAL share one icon.
        case EXCLUDED: 
        case NORMAL: 
        default: return ImageCache.getIcon(ImageCache.FILE);
      }
    }
    
  

  public boolean isChecked() {
    return checked;
  }


  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public boolean isExcluded() {
    return excluded;
  }

  /**
   * Sets the excluded state; an excluded item is also unchecked.
   */
  public void setExcluded(boolean excluded) {
    this.excluded = excluded;
    if (this.excluded)
      this.checked = false;
  }

  /**
   * These start at -1 before a value is stored; cachedate is transient and so not serialized.
   */
  long cachelength = -1;


  long lastMod = -1;

  transient Date cachedate;
  

  /** 
   * @return The name of the node. 
   */  
  public String toString() {
    return getName();
  }
  
  /**
   * Compares this name with the other object's toString, which for a CheckData is its name; a null
   * name throws.
   */
  public int compareTo(Object o) {
    return getName().compareTo(o.toString());
  }
  
}

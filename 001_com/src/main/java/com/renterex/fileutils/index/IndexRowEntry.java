/*
 * Holds one index row: type code, name and name hash, content hash, compressed and uncompressed
 * sizes, date, CRC, patch fields and an optional extra byte block. The extra block begins with a
 * type byte. For attribute extras, ByteBuffer reads a big-endian attribute int at offset 1 and a
 * long original size at offset 5. The comparators use these rows to decide whether a file rests or
 * changed and pass them to FileHandler callbacks.
 */
package com.renterex.fileutils.index;

import com.jalvelio.util.HexConvert;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Date;

public class IndexRowEntry implements Serializable,Cloneable
{
 /** Extra types*/

 public static final byte EXTRA_TYPE_SECURITY=0;
 public static final byte EXTRA_TYPE_ATTRIBUTES=1;
 public static final byte EXTRA_TYPE_DIRBACKUP=2;

 /**
  * Row type codes; TYPE_DIR is the value 4 that the comparator queries filter on.
  */
 public static final byte TYPE_FULL  = 0;
 public static final byte TYPE_PATCH = 1;
 public static final byte TYPE_REST  = 2;
 public static final byte TYPE_EOF   = 3;
 public static final byte TYPE_DIR   = 4;

 public byte type; // owner must set this
 byte[] nameHash;
 String name;
 private int CRC;
 byte[] hash; // owner must set this
 public long compSize;
 public long uncompSize;
 public long date;
 public long resultSize; /** for patches*/
 public byte[] oldHash; /** for patches*/
 byte[] extra;

 public IndexRowEntry(byte type) { this.type=type; }

 public void setHash(byte[] hash) { this.hash=hash; }
 public byte[] getHash() { return hash; }

 public byte[] getExtra() { return extra; }

 /**
  * Prepends the type byte, so the array is length+1 long; 12 attribute bytes give a 13-byte extra.
  * set must hold at least length bytes.
  */
 public void setExtra(byte type, byte[] set, int length) { extra=new byte[length+1]; extra[0]=type; System.arraycopy(set, 0, extra, 1, length); }

 /**
  * Stores the bytes as given, with the type byte expected first. A length of zero sets extra to
  * null, which every extra reader treats as no extra.
  */
 public void setExtra(byte[] set, int length)
  {
   if(length==0) extra=null;
   else
   {
    extra=new byte[length];
    System.arraycopy(set, 0, extra, 0, length);
   }
  }

 public byte getType() { return type; }

 public void setName(String name) { this.name=name; }
 public String getName() { return name; }

 public byte[] getNameHash() { return nameHash; }

 /**
  * Two hex characters per byte; nameHash must be set first.
  */
 public char[] getHexNameHash()
  {
   char[] hexDeposit=new char[nameHash.length*2];
   HexConvert.BinToHex(nameHash, hexDeposit);
   return hexDeposit;
  }

 public void setNameHash(byte[] set) { nameHash=set; }

 public void setCompressedSize(long set) { compSize=set; }
 public long  getCompressedSize() { return compSize; }

 public void setUncompressedSize(long set) { uncompSize=set; }
 public long getUncompressedSize() { return uncompSize; }

 /**
  * For patch rows the file size is the result size, which the file comparator checks against the
  * current file size.
  */
 public long getFileSize() { if(type==TYPE_PATCH) return resultSize; else return uncompSize; }

 public long getResultSize() { return resultSize; }
 public void setResultSize(long set) { resultSize=set; }

 public void setDate(long set) { date=set; }
 public long  getDate() { return date; }

 public int  getCRC() { return CRC; }
 public void setCRC(int set) { CRC=set; }

 public boolean isBackupApiEntry()
  {
   if(extra != null && extra[0]==IndexRowEntry.EXTRA_TYPE_ATTRIBUTES) return true;
   return false;
  }

 /** Get original file size, stored as a long at offset 5 of the extra data
  * (after the extra type byte and the 4 attribute bytes).
  */

 public long getOriginalFileSize() { ByteBuffer bb=ByteBuffer.wrap(extra); return bb.getLong(5); }

 /**
  * Only attribute extras are checked; bit 0x4000 of the attribute int means encrypted, so 0x4020
  * gives true and 0x0020 gives false.
  */
 public final boolean isEncryptedEntry()
  {
   if(extra==null) return false;
   if(extra[0]==IndexRowEntry.EXTRA_TYPE_ATTRIBUTES)
   {
    ByteBuffer bb=ByteBuffer.wrap(extra);
    int attr=bb.getInt(1);
    if((attr & 0x4000) != 0) return true; // encrypted file attribute
   }
   return false;
  }

 /**
  * Patch rows start from 106 and other rows from 82, then add the name's char count and the extra
  * length. Example: a full row named abc with a 13-byte extra gives 82+3+13=98.
  */
 public int size()
  {
   int size=0;
   if(type == IndexRowEntry.TYPE_PATCH) size=106+name.length();
   else size=82+name.length();
   if(extra != null) size+=extra.length;
   return size;
  }

 /** Compares type, name, date, CRC, uncompSize and compSize; resultSize, hash and extra are ignored.
   */

 public boolean equals(Object entry)
  {
   if(entry == null) return false;
   if(!(entry instanceof IndexRowEntry)) return false;
   IndexRowEntry fromTable=(IndexRowEntry)entry;
   if(type!=fromTable.type) return false;
   if(!name.equals(fromTable.name)) return false;
   if(date!=fromTable.date) return false;
   if(CRC!=fromTable.CRC) return false;
   if(uncompSize!=fromTable.uncompSize) return false;
   if(compSize!=fromTable.compSize) return false;
   return true;
  }

 /**
  * Uses the same fields as equals, so equal entries hash alike; the long sum is cut to int. name
  * must be non-null here and in equals.
  */
 public int hashCode()
  {
   return (int)(name.hashCode() + type + date + CRC + uncompSize + compSize);
  }

 /**
  * Copies the arrays so the clone can change without affecting this entry; hash and nameHash must
  * be non-null, and the name string is shared.
  */
 public Object clone()
  {
   IndexRowEntry copy=new IndexRowEntry(type);
   if(extra != null) copy.extra=extra.clone();
   copy.hash=hash.clone();
   copy.nameHash=nameHash.clone();
   if(oldHash != null) copy.oldHash=oldHash.clone();
   copy.CRC=CRC;
   copy.compSize=compSize;
   copy.date=date;
   copy.resultSize=resultSize;
   copy.uncompSize=uncompSize;
   copy.name=name;
   return copy;
  }

 public String toString()
  {
   // Arrays print as object identities, not as their bytes.
   return new String("name: "+name+"\n"+"type: "+type+"\n"+"compSize:"+compSize+" uncompSize:"+uncompSize+"\n"+"resultSize: "+resultSize+"\n"+"hash: "+hash+"\n"+"Date: "+new Date(date)+"\n"+"nameHash: "+nameHash+"\n"+"oldHash: "+oldHash+"\n"+"CRC: "+CRC);
  }
}

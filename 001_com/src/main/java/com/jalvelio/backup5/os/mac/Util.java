/*
 * Calls static file-metadata and URL methods of com.apple.eio.FileManager through reflection. Each
 * wrapper runs init when its own Method field is still null, and init resolves all four methods at
 * once; lookup failures are only printed. The three metadata wrappers rethrow failures as
 * IOException with the original message.
 */
package com.jalvelio.backup5.os.mac;

import java.io.IOException;
import java.lang.reflect.Method;

public class Util {
  private static Method getFileCreatorMethod;
  private static Method getFileTypeMethod;
  private static Method setFileTypeAndCreatorMethod;
  private static Method openURLMethod;

  private static void init(){
	try{
  	  Class fm = Class.forName("com.apple.eio.FileManager");
  	  getFileCreatorMethod = fm.getMethod("getFileCreator", new Class[]{String.class});
  	  getFileTypeMethod = fm.getMethod("getFileType", new Class[]{String.class});
  	  openURLMethod = fm.getMethod("openURL", new Class[]{String.class});
  	  // All four lookups share one try block, so a failed lookup leaves every later field null.
  	  setFileTypeAndCreatorMethod = fm.getMethod("setFileTypeAndCreator", new Class[]{String.class, Integer.TYPE, Integer.TYPE});

	} catch (Exception e){
	  e.printStackTrace();
	}
  }

  public final static void openURL(String url) throws IOException {
	if(openURLMethod == null) init();
	try {
	  openURLMethod.invoke(null, new Object[]{url});
	}catch (Exception e){
  	  // openURL wraps every failure, an IOException included, in a new IOException.
  	  throw new IOException(e.getMessage());
	}
  }

  public final static int getFileType(String fileName) throws IOException {
	if(getFileTypeMethod == null) init();
	try{
  	  return ((Integer)getFileTypeMethod.invoke(null, new Object[]{fileName})).intValue();
	}catch(Exception e){
	  if(e instanceof IOException) throw (IOException)e;
  	  throw new IOException(e.getMessage());
	}
  }

  public final static int getFileCreator(String fileName) throws IOException{
	if(getFileCreatorMethod == null) init();
	try{
  	  return ((Integer)getFileCreatorMethod.invoke(null, new Object[]{fileName})).intValue();
	}catch(Exception e){
	  if(e instanceof IOException) throw (IOException)e;
  	  throw new IOException(e.getMessage());
	}
  }

  public final static void setFileTypeAndCreator(String fileName, int type, int creator) throws IOException {
	if(setFileTypeAndCreatorMethod == null) init();
	try{
	  setFileTypeAndCreatorMethod.invoke(
		null, new Object[]{fileName, new Integer(type), new Integer(creator)});
	}catch(Exception e){
	  if(e instanceof IOException) throw (IOException)e;
  	  throw new IOException(e.getMessage());
	}
  }

}

/*
 * Keeps one shared, in-memory set of excluded file names and excluded folder names, backed by an
 * XML file of item elements that Files locates. getInstance creates the instance on the first
 * call. On every call it also reloads the lists if the file's modification time is newer than the
 * one last recorded. Lookups use binary search, so both lists are sorted after each load. save
 * writes the current lists back, or deletes the file when both are empty, and fireDataChanged
 * tells listeners through the runtime's notification event.
 */
package com.renterex.shared;

import com.jalvelio.backup5.api.ApplicationEvent;
import com.jalvelio.backup5.api.BackupRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExcludedList
{
	private Logger log=Logger.getRootLogger();
	private static ExcludedList me;
	/**
	 * Both lists hold String names, and isExcludedFile and isExcludedDir rely on them being
	 * sorted, as load leaves them.
	 */
	private final List excludedFiles = Collections.synchronizedList(new ArrayList());
	private final List excludedDirs = Collections.synchronizedList(new ArrayList());
	/**
	 * Modification time of the exclusions file when it was last reloaded or written; load does not
	 * set it, so it stays 0 after construction and the first getInstance reloads an existing file
	 * once more.
	 */
	private long lastModified=0;
	private ExcludedList()
	{
		load();
	}
	public static ExcludedList getInstance()
	{
		if(me==null)me=new ExcludedList();
		me.checkForUpdates();
		return me;
	}
	public void save()
	{
		synchronized (this)
		{
			try 
			{
		        // When both lists are empty the file is deleted instead of writing an empty
		        // exclusions element.
		        if(excludedFiles.size()>0 || excludedDirs.size()>0)
		        {
		        	Document doc =DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		        	Element elem;
		        	Element root = doc.createElement("exclusions");
		        	doc.appendChild(root);
		        	int i,j;
		        	j=excludedDirs.size();
		        	// Folders are written before files, and each item carries its name and a type
		        	// of folder or file, the form load reads back.
		        	for(i=0;i<j;i++)
		        	{
		        		elem = doc.createElement("item");
		        		elem.setAttribute("name",(String)excludedDirs.get(i));
		        		elem.setAttribute("type","folder");
		        		root.appendChild(elem);
		        	}
		        	j=excludedFiles.size();
		        	for(i=0;i<j;i++)
		        	{
		        		elem = doc.createElement("item");
		        		elem.setAttribute("name",(String)excludedFiles.get(i));
		        		elem.setAttribute("type","file");
		        		root.appendChild(elem);
		        	}

		        	Transformer trans =TransformerFactory.newInstance().newTransformer();
		        	Source source = new DOMSource(doc);
		        	File f=Files.getFile(Files.EXCLUSIONS_FILE);
		        	Result result = new StreamResult(f);
		        	trans.transform(source,result);
		        	// Recording the new time stops the next checkForUpdates from reloading the
		        	// file this instance just wrote.
		        	lastModified=f.lastModified();
		        }
		        else Files.getFile(Files.EXCLUSIONS_FILE).delete();
			}
			catch(Exception e){e.printStackTrace();log.error(e);}
		}
	}
	public void fireDataChanged()
	{
		BackupRuntime.getRuntime().fireNotificationEvent(new ApplicationEvent(this,ApplicationEvent.EXCLUDED_LIST_CHANGED));
	}
	public boolean isExcludedFile(String name)
	{
		synchronized (this)
		{
			// binarySearch returns the index when the name is found and a negative insertion point
			// otherwise, so only an exact, case-sensitive match counts.
			if(Collections.binarySearch(excludedFiles, name)>-1) return true;
			return false;
		}
	}
	public boolean isExcludedDir(String name)
	{
		synchronized (this)
		{
			if(Collections.binarySearch(excludedDirs, name)>-1) return true;
			return false;
		}
	}
	private void load()
	{
		synchronized (this)
		{
			int i,j;
			NodeList nodes;
			Element elem;
			File f=Files.getFile(Files.EXCLUSIONS_FILE);
			if(f.exists())
			{
				try
				{
					DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
					// no DOCTYPE, so no external entities are resolved
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
					Document doc =factory.newDocumentBuilder().parse(f);
					Element root = doc.getDocumentElement();
					nodes=root.getChildNodes();
					for(i=0;i<nodes.getLength();i++)
					{
						// Skips whitespace text and other non-element nodes between items.
						if(!(nodes.item(i) instanceof Element))continue;
						elem=(Element)nodes.item(i);
						String name=elem.getAttribute("name");
						// Any item whose type is not exactly file, including one without a type
						// attribute, goes into the folder list.
						if(elem.getAttribute("type").equals("file"))this.excludedFiles.add(name);
						else this.excludedDirs.add(name);
					}
				}
				catch(Exception e){log.error(e);}
			}
			// Sorting after reading makes binary search valid; entries read before a parse error
			// are kept and sorted too.
			if(excludedFiles.size()>0)Collections.sort(excludedFiles);
			if(excludedDirs.size()>0)Collections.sort(excludedDirs);
		}
	}
	private void checkForUpdates()
	{
		File f=Files.getFile(Files.EXCLUSIONS_FILE);
		if(f.exists() && f.lastModified()>lastModified)
		{
			synchronized (this)
			{
				// Clearing first stops load from appending duplicates of entries already held.
				clear();
				load();
				lastModified=f.lastModified();
			}
		}
	}
	public void clear()
	{
		synchronized (this)
		{
			excludedFiles.clear();
			excludedDirs.clear();
		}
	}
	/**
	 * @return Returns the excludedFiles. Use only for listing contents of this list!
	 */
	public List getExcludedFiles()
	{
		synchronized (this)
		{
			// Returns the live list itself, so changes made through it affect lookups, and any
			// addition must keep it sorted.
			return excludedFiles;
		}
	}
	/**
	 * @return Returns the excludedDirs. Use only for listing contents of this list!
	 */
	public List getExcludedDirs()
	{
		synchronized (this)
		{
			return excludedDirs;
		}
	}
}

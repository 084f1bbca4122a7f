package com.jalvelio.sqlite;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class DatabaseViewer
{
	private String filename;
	private Database db;

	public DatabaseViewer(String filename)
	{
		this.filename = filename;
	}
	private void viewDatabase() throws SQLiteException
	{
		// The extension check only warns; the file is still opened.
		if (!filename.endsWith(".db"))
		{
			System.out.println("Warning: Database filename "+filename+" does not have .db extension");
			System.out.println("Are you sure this is a valid SQLite database file?");
		}
		File dbfile = new File(filename);
		// A missing file returns before any Database is constructed, so nothing needs closing.
		if (!dbfile.exists())
		{
			System.out.println("Error: Database file "+dbfile.getAbsolutePath()+" does not exist");
			return;
		}
		db = new Database();
		db.open(filename);
		System.out.println(dbfile.getAbsolutePath()+" opened");
		try {
			db.exec("PRAGMA default_cache_size = 8000");
			db.execRow("PRAGMA default_synchronous = OFF");
			showTable("BACKUPLISTDIRS", "select ROWID, dirname from backuplistdirs");
			showTable("BACKUPLIST", "select ROWID, dir_id, name, type, uncsize, date from backuplist");
			showTable("SELECTEDDIRS", "select ROWID, dirname from selecteddirs");
			showTable("SELECTEDFILES", "select ROWID, dir_id, name, size, lastmod from selectedfiles");
		}
		finally
		{
			db.close();
			System.out.println(dbfile.getAbsolutePath()+" closed");
		}
	}
	private void showTable(String name, String sql)
	{
		// Builds an '=' underline as long as the name, e.g. ten '=' for "BACKUPLIST".
		char[] cs = new char[name.length()];
		Arrays.fill(cs, '=');
		String underline = new String(cs);
		System.out.println(name);
		System.out.println(underline);
		try
		{
			// exec returns the Database's own results list, which the next exec clears, so it is
			// printed before the next table is queried.
			List results = db.exec(sql);
			printResults(results);
		}
		catch(Exception e)
		{
			// A missing table is named as such; any other error is printed as it is.
			if (e.getMessage() != null && e.getMessage().startsWith("no such table"))
				System.out.println("Table does not exist");
			else
				System.out.println("Query failed: "+e);
		}
		System.out.println();
		System.out.println();
	}

	private static void usage() {
		System.out.println("java -cp backup5.jar com.jalvelio.sqlite.DatabaseViewer <database filename>");
		System.out.println("<database filename> = The full path to the SQLite .db file, or relative if executing in same folder.");
	}

	private void printResults(List res)
	{
		for (int j=0; j<res.size(); j++)
		{
			String[] row = (String[])res.get(j);
			for (int k=0; k<row.length; k++)
			{
				// SQL NULL columns arrive as null entries and print as NULL; every column, the
				// last included, is followed by a tab.
				if (row[k] != null)
					System.out.print(row[k]);
				else
					System.out.print("NULL");
				System.out.print('\t');
			}
			System.out.println();
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			usage();
			return;
		}
		System.out.println("Running DatabaseViewer");
		if (!Database.isAvailable())
		{
			System.out.println("Needed library db.dll/db.so is not available");
			return;
		}
		new DatabaseViewer(args[0]).viewDatabase();
	}
}

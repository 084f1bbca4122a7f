/*
 * Walks a tree of selection directory nodes from the selection set's root and records the
 * directories and files to back up in an IndexModel, inside one transaction, while counting files,
 * directories and bytes in a SelectionStats. getFileCollection drives a run: it loads the fixed
 * and user exclusions and the mandatory file list, then recurses through collectFiles.
 * collectFiles decides, per directory, whether to take every file, only filtered or selected
 * files, or nothing, and passes each candidate to addFile for the per-file checks. Profiled
 * selections override user exclusions and the exclusion date. Plugin nodes directly under the top
 * node are handed to the framework context as an event, and addPluginDir and addPluginFile add
 * entries under plugin paths.
 */
package com.renterex.fileutils;

import com.jalvelio.backup5.plugin.ContextEvent;
import com.jalvelio.backup5.plugin.FrameworkContext;
import com.jalvelio.backup5.plugin.Plugin;
import com.jalvelio.backup5.plugin.Plugin2;
import com.jalvelio.backup5.plugin.PluginNode;
import com.jalvelio.backup5.plugin.PluginUtil;
import com.jalvelio.sqlite.SQLiteException;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.fileutils.filters.Passages;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;
import com.renterex.shared.ProfiledSelections;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class for processing selected files to determine what files will
 * be backed up.
 */
public class FileCollector {

	/**
	 * Debug tracing only; the run log shown to the user goes through logger, which can stay null,
	 * so every use of logger is null-checked.
	 */
	private org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(FileCollector.class);

	private FileCollectorCallback callback;
	private UserSettings settings;
	private SelectionFileSet selectionSet;
	private Logger logger;
	private ResourceBundle logmessages = BackupUtils.getLogMessages();
	/**
	 * Both are always put in the excluded dirs; a setBackupDir call takes effect only if made
	 * before getFileCollection, because loadExclusionList reads the field there.
	 */
	private File cacheDir,backupDir;
	/**
	 * Sorted after loading so addFile can binary search it by full path; a file found here is not
	 * added by the walk.
	 */
	private List mfList;
	private IndexModel indexModel;
	/**
	 * Created fresh by each getFileCollection; addFile, addDir and addPluginFile all add to it, so
	 * those need a run in progress.
	 */
	private IndexModel.SelectionStats stats;

	private boolean delayedIO = false;
	/**
	 * Milliseconds slept before each directory in collectFiles; only a positive backup.io.delay
	 * setting turns it on.
	 */
	private int delay;

	/**
	 * This manager handles the filters that define what files are not taken
	 * to a backup. Excluded dirs and files, files that are older than cut date
	 * and current and past inclusions override these excludes.
	 */
	private FilterManagerLocal filterManager;
	/** Source for inclusions of profiled profile locations of selected files */
	private ProfiledSelections profiledSelections;

	/**
	 * Millisecond form of the filter manager's exclusion date, or null for no date cutoff.
	 */
	private Long exclusionTime;
	/**
	 * Absolute paths, sorted in loadExclusionList so Arrays.binarySearch can match a File by its
	 * exact pathname.
	 */
	private File[] excludedDirs;
	private File[] excludedFiles;
	/**
	 * Bare names matched in any directory; they stay null when the exclusions file lists none,
	 * which is why each use checks for null.
	 */
	private String[] relativeExcludedDirs;
	private String[] relativeExcludedFiles;

	private FrameworkContext context;

	/**
	 * One-entry cache for getBackupSize(String), so runs of paths under the same plugin skip the
	 * context lookup.
	 */
	private Plugin2 lastPlugin;
	private String lastPluginId="";

	FileCollector(SelectionFileSet selectionSet) {
		this.cacheDir = Files.getFile(Files.CACHE_DIR).getAbsoluteFile();
		this.backupDir = Files.getFile(Files.BACKUP_DIR).getAbsoluteFile();
		this.selectionSet = selectionSet;
		this.settings = BackupCoreFactory.getUserSettings();
		this.profiledSelections = ProfiledSelections.getInstance(true);
		this.delay = settings.getInt("backup.io.delay",0);
		if(this.delay>0) delayedIO = true;
		context = BackupCoreFactory.getContext();
	}

	public void setBackupDir(File backupDir) {
		this.backupDir = backupDir;
	}

	public void setCallback(FileCollectorCallback callback) {
		this.callback = callback;
	}

	public void setFilterManager(FilterManagerLocal filterManager) {
		this.filterManager = filterManager;
	}

	public FilterManagerLocal getFilterManager() {
		return this.filterManager;
	}

	public SelectionFileSet getSelectionSet() {
		return this.selectionSet;
	}

	public IndexModel.SelectionStats getFileCollection(IndexModel indexModel) throws IndexingException,
			InterruptedException, IOException {

		// Exclusion arrays and the mandatory list must exist before the walk, since addFile and
		// collectFiles binary search them; an unreadable exclusions file ends the run here with an
		// IOException.
		this.loadExclusionList();
		this.loadMandatoryFileList();

		if (this.filterManager.getExclusionDate() == null) {
			this.exclusionTime = null;
		} else {
			this.exclusionTime = new Long(this.filterManager.getExclusionDate().getTime());
		}

		this.indexModel = indexModel;
		this.stats = new IndexModel.SelectionStats();
		// stats shares the same relative exclusion arrays, so whoever reads the stats sees the
		// user exclusions used for this run.
		this.stats.relativeExcludedFiles = this.relativeExcludedFiles;
		this.stats.relativeExcludedDirs = this.relativeExcludedDirs;

		String message;
		if (this.logger != null) {
			message = this.logmessages.getString("F_C_Preparing_selection_database");
			this.logger.logInfo(message);
		}

		// Prepare DB for massive insert operation
		this.indexModel.setState1();
		this.indexModel.beginTransaction();
		// The transaction is ended in finally, so an interrupt or indexing error during the walk
		// still closes it before the exception propagates.
		try {
			this.collectFiles(this.selectionSet.getRoot());
		} finally {
			this.indexModel.endTransaction();
		}

		if (this.logger != null) {
			message = this.logmessages.getString("F_C_Initial_file_set_prepared");
			this.logger.logFine(message);
			this.logger.flush();
		}

		// Reached only when the walk completes; a failed walk leaves the model without these
		// stats.
		this.indexModel.setSelectionStats(this.stats);

		return this.stats;
	}

	private void addFiles(Collection names, int dirId, Set excludedFilenames) throws IndexingException {
		if (names.size() == 0) {
			return;
		}

		String filename;
		File file;
		for (Iterator it = names.iterator(); it.hasNext();) {
			filename = (String) it.next();
			file = new File(filename);
			this.addFile(file, dirId, excludedFilenames);
		}
	}

	private void addFile(File file, int dirId, Set excludedFileset) throws IndexingException {
		String filename = file.getAbsolutePath();
		// A profiled exclusion is checked first and drops the file even if a profiled inclusion
		// also names it.
		if (this.profiledSelections.isExcludedFile(filename)) {
			return;
		}

		boolean included = false;
		if (this.profiledSelections.isIncludedFile(filename)) {
			// profiling selection (incl. any inclusion by filters) can be overriden even by date based exclusion
			included = true;
		}

		// Only profiled inclusion bypasses the denied filter, the name and path exclusions, the
		// node's excluded set and the exclusion date; the mandatory list and profiled date
		// exclusion apply to every file.
		if (!included) {
			// not included by selection
			if (this.filterManager.getDeniedFilter().allowsThrough(filename)) {
				return;
			}
			// Matches the bare name, so an excluded name a.tmp drops a.tmp in every directory.
			if (this.relativeExcludedFiles != null && Arrays.binarySearch(this.relativeExcludedFiles, file.getName()) > -1) {
				return;
			}
			// File.compareTo compares pathnames, so only the exact absolute path of an excluded
			// file matches.
			if (Arrays.binarySearch(this.excludedFiles, file) > -1) {
				return;
			}
			if (excludedFileset != null && excludedFileset.contains(filename)) {
				return;
			}
		}
		if (Collections.binarySearch(this.mfList, filename) > -1) {
			// This file is in mandatory file list
			return;
		}

		Long modified = new Long(file.lastModified());
		// File.lastModified returns 0 for a missing or unreadable file; such a file gets a warning
		// and skips the date checks, so it is still added.
		if (modified.longValue() == 0) {
			String miss = this.logmessages.getString("F_C_File_data_zero_detected_TEMPLATE");
			MessageFormat mf = new MessageFormat(miss);
			String message = mf.format(new Object[]{file.getAbsolutePath()});
			if (this.logger != null) {
				this.logger.prlogWarn(message);
				this.logger.logWarning(message);
			}
		} else {
			// file dates have been reliable. no invalid situation detected
			if (this.profiledSelections.isExcluded(modified.longValue())) {
				return;
			}
			// The comparison is strict: with exclusionTime 1000 a file modified at 999 is skipped
			// and one modified at 1000 is kept.
			if (!included && this.exclusionTime != null && this.exclusionTime > modified.longValue()) {
				return;
			}
		}
		if (this.log.isDebugEnabled()) {
			this.log.debug("Adding file " + file.getAbsolutePath());
		}
		this.indexModel.addFile(file, dirId);
		++this.stats.fileCount;
		// Size is taken at collection time, so later changes to the file are not reflected in
		// backupSize.
		this.stats.backupSize += file.length();
	}

	private int addDir(String dirname) throws IndexingException {
		if (this.log.isDebugEnabled()) {
			this.log.debug("Adding folder " + dirname);
		}
		// Every call counts a directory, so a path must not be added twice in one run or dirCount
		// grows twice.
		int id = this.indexModel.addDir(dirname);
		++this.stats.dirCount;
		return id;
	}

	private void removeFile(File file) throws SQLiteException {
	}

	public void addPluginFile(File file, int dirId) throws IndexingException {
		// Same accounting as addFile but without any exclusion, date or mandatory list check.
		this.indexModel.addFile(file, dirId);
		++this.stats.fileCount;
		this.stats.backupSize += file.length();
	}

	public int addPluginDir(String dirname, Plugin plugin) throws IndexingException {
		// The directory is recorded under a plugin path, which getBackupSize(String) later
		// recognises and splits.
		return this.addDir(PluginUtil.makePluginPath(dirname, plugin));
	}

	private void collectPluginFiles(DirInfoAbs parent) throws IndexingException {
		// The collector is the event source; the cast needs a PluginNode, which both callers check
		// with instanceof.
		ContextEvent ce = new ContextEvent(this, ContextEvent.SELECTION_MODEL_ADD_FILES);
		this.context.firePluginAddFilesEvent(ce, (PluginNode) parent);
	}

	private final void collectFiles(DirInfoLocal parent) throws InterruptedException, IndexingException {
		// Thread.sleep also throws InterruptedException if the thread is interrupted while
		// waiting.
		if (this.delayedIO) {
			Thread.sleep(this.delay);
		}
		String message;
		if (Thread.currentThread().isInterrupted()) {
			message = this.logmessages.getString("F_C_File_selection_interrupted");
			// Thrown out through getFileCollection, whose finally still ends the transaction.
			throw new InterruptedException(message);
		}

		// Returning here skips the whole subtree, not just this directory.
		if (parent.isVirtual()) {
			return;
		}
		String path = parent.getDirAbsolutePath();
		if (!BackupUtils.isDisplayableDrive(path)) {
			return;
		}
		// The profiling flags are stored on the node itself, so later checks in this call and any
		// code reading the node see them.
		parent.setProfilingExcluded(this.profiledSelections.isExcludedDir(path));
		if (parent.isProfilingExcluded()) {
			return;
		}
		parent.setProfilingIncluded(this.profiledSelections.isIncludedDir(path));
		parent.setHasProfilingIncluded(this.profiledSelections.isInIncludedPath(path));

		Filter[] profiledFilters = this.profiledSelections.getFiltersForDir(path);
		// A non-null array marks the node filter-included even when it holds no filters.
		if (profiledFilters != null) {
			for (Filter filter : profiledFilters) {
				parent.addProfilingFilter(filter);
			}
			parent.setProfilingFilterIncluded(true);
		}

		File dir = new File(path);
		// A profiled inclusion or profiled filter makes the node bypass the node's own exclusion
		// flag and the name and path exclusions.
		if (!parent.isProfilingIncluded() && !parent.isProfilingFilterIncluded()) {
			// exclusions apply only when the dir isn't included by profiling
			if (parent.isExcluded()) {
				return;
			}
			if (this.relativeExcludedDirs != null && Arrays.binarySearch(this.relativeExcludedDirs, parent.getName()) > -1) {
				return;
			}
			if (Arrays.binarySearch(this.excludedDirs, dir) > -1) {
				return;
			}
		}

		// Progress is reported before this directory's files are counted, so the count excludes
		// them.
		if (this.callback != null) {
			this.callback.currentDir(dir);
			this.callback.currentFileCount(this.stats.fileCount);
		}
		Set excludedFileset = parent.getExcludedFiles();
		// Saved so the end of the filtered branch can tell whether anything below this directory
		// was added.
		int oldCount = this.stats.total();
		int dirId = -1;
		boolean addDir = true;
		// On a volume-based OS the top node gets no directory record and no file listing; only its
		// children are walked.
		if (BackupUtils.isVolumeBasedOS() && parent.getParent() == null) {
			addDir = false;
		}

		// Every file in a checked or profiled-included directory becomes a candidate and every
		// child is walked, but addFile still filters each file.
		if (parent.isChecked() || parent.isProfilingIncluded()) {
			if (addDir) {
				dirId = this.addDir(dir.getAbsolutePath());
				this.addFiles(parent.getFilenames("*"), dirId, excludedFileset);
			}
			DirInfoAbs[] children = parent.getChildrenAsLocal(true);
			for (int i = 0; i < children.length; ++i) {
				// Plugin nodes are only recognised directly under the top node; every other child
				// is cast to DirInfoLocal.
				if (parent.getParent() == null && children[i] instanceof PluginNode) {
					this.collectPluginFiles(children[i]);
				} else {
					this.collectFiles((DirInfoLocal) children[i]);
				}
			}
		} else {
			// Collect files passing the filters or explicitly selected
			HashSet selfiles = new HashSet();
			if (parent.hasProfilingFilter() && addDir) {
				dirId = this.addDir(dir.getAbsolutePath());
				// With a native implementation files are gathered by name patterns; otherwise the
				// directory is listed and each file name is tested against the passages.
				if (BackupUtils.hasNativeImplementation()) {
					selfiles.addAll(this.nativeInProfilingFilter(parent));
				} else {
					Passages passages = parent.getProfilingPassages();
					File[] files = dir.listFiles();
					// listFiles returns null on an I/O error or when the path is not a directory,
					// and then nothing is collected.
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							// Directories are not collected here
							if (files[i].isDirectory()) {
								continue;
							}
							if (passages.canPass(files[i].getName())) {
								selfiles.add(files[i].getAbsolutePath());
							}
						}
					}
				}
			}
			if (parent.hasFilter() && addDir) {
				// dirId of -1 means no record yet, so when several branches apply the directory is
				// recorded only once.
				if (dirId == -1) {
					dirId = this.addDir(dir.getAbsolutePath());
				}
				if (BackupUtils.hasNativeImplementation()) {
					selfiles.addAll(this.nativeInFilter(parent));
				} else {
					Passages passages = parent.getPassages();
					File[] files = dir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							// Directories are not collected here
							if (files[i].isDirectory()) {
								continue;
							}
							if (passages.canPass(files[i].getName())) {
								selfiles.add(files[i].getAbsolutePath());
							}
						}
					}
				}
			}

			if (parent.hasSelected() && addDir) {
				if (dirId == -1) {
					dirId = this.addDir(dir.getAbsolutePath());
				}
				Set sels = parent.getSelectedFiles();
				String filename;
				boolean present;
				// Missing files are logged and removed from the node's own selected set through
				// the iterator, so the node no longer lists them.
				for (Iterator it = sels.iterator(); it.hasNext();) {
					filename = (String) it.next();
					present = new File(filename).exists();
					if (!present) {
						if (this.logger != null) {
							this.logger.logWarning(this.logmessages.getString("F_C_Missing_file") + " " + filename);
						}
						it.remove();
					}
				}
				// selfiles is a set, so a file that passes a filter and is also selected is added
				// once.
				selfiles.addAll(sels);
			}

			if (selfiles.size() > 0) {
				this.addFiles(selfiles, dirId, excludedFileset);
			}

			// Children are only walked when the node reports something selected below it.
			if (parent.hasSome()) {
				// Go through the whole tree of sub dirs
				DirInfoAbs[] children = parent.getChildrenAsLocal(true);
				for (int i = 0; i < children.length; i++) {
					if (parent.getParent() == null && children[i] instanceof PluginNode) {
						this.collectPluginFiles(children[i]);
					} else {
						this.collectFiles((DirInfoLocal) children[i]);
					}
				}
			}
			// If descendants were added but this directory got no record, one is made so the
			// subtree keeps its parent; with oldCount 10 and 3 files added below, total 13 exceeds
			// 10 and the directory is added.
			if (this.stats.total() > oldCount && dirId == -1 && addDir) {
				this.addDir(dir.getAbsolutePath());
			}
		}
	}

	/**
	 * Collects the names of files in the dir that pass its filters, using the native file listing.
	 */
	private HashSet<String> nativeInFilter(DirInfoLocal parent) {
		Passages passages = parent.getPassages();
		HashSet all = new HashSet();

		// No-pass returns an empty set and all-pass takes every file via *, skipping the pattern
		// building below.
		if (passages.isNoPass()) {
			return all;
		}
		if (passages.isAllPass()) {
			all.addAll(parent.getFilenames("*"));
			return all;
		}

		if (passages.hasExpressionStarDot()) {
			all.addAll(parent.getFilenames("*."));
		}

		// Each snip becomes *snip* and each tail *tail, so snip abc gives *abc* and tail .txt
		// gives *.txt; setLength(1) keeps the leading star between patterns, and the results are
		// unioned.
		String[] result = passages.getPassingSnips();
		StringBuffer sb = new StringBuffer();
		sb.append("*");
		for (int i = 0; i < result.length; i++) {
			sb.setLength(1);
			sb.append(result[i]);
			sb.append("*");
			all.addAll(parent.getFilenames(sb.toString()));
		}

		result = passages.getPassingTails();
		for (int i = 0; i < result.length; i++) {
			sb.setLength(1);
			sb.append(result[i]);
			all.addAll(parent.getFilenames(sb.toString()));
		}

		return all;
	}

	/**
	 * Same pattern building as nativeInFilter, but from the node's profiling passages instead of
	 * its own.
	 */
	private final HashSet nativeInProfilingFilter(DirInfoLocal parent) {
		Passages passages = parent.getProfilingPassages();
		HashSet all = new HashSet();

		if (passages.isNoPass()) {
			return all;
		}
		if (passages.isAllPass()) {
			all.addAll(parent.getFilenames("*"));
			return all;
		}

		if (passages.hasExpressionStarDot()) {
			all.addAll(parent.getFilenames("*."));
		}

		String[] result = passages.getPassingSnips();
		StringBuffer sb = new StringBuffer();
		sb.append("*");
		for (int i = 0; i < result.length; i++) {
			sb.setLength(1);
			sb.append(result[i]);
			sb.append("*");
			all.addAll(parent.getFilenames(sb.toString()));
		}

		result = passages.getPassingTails();
		for (int i = 0; i < result.length; i++) {
			sb.setLength(1);
			sb.append(result[i]);
			all.addAll(parent.getFilenames(sb.toString()));
		}

		return all;
	}

	public int getFileCount(IndexModel indexModel) throws IndexingException {
		// Opens and closes the given model itself, so it does not depend on the state of a
		// collection run.
		indexModel.open();
		try {
			return indexModel.countSelectedFiles();
		} finally {
			indexModel.close();
		}
	}

	/**
	 *
	 * @param names
	 *            Collection of filenames
	 * @return long
	 * @throws com.renterex.fileutils.index.IndexingException 
	 */
	public long getBackupSize(Collection names) throws IndexingException {
		// In SQL mode the names are ignored and the size comes from the model stored by
		// getFileCollection.
		if (RenteRexGlobals.useSQLDB) {
			this.indexModel.open();
			try {
				return this.indexModel.getSelectionSize();
			} finally {
				this.indexModel.close();
			}
		} else {
			long size = 0;
			File file;
			String filename;
			for (Iterator it = names.iterator(); it.hasNext();) {
				// An interrupt stops the loop and returns the partial sum; File.length returns 0
				// for a missing file.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				filename = (String) it.next();
				file = new File(filename);
				size = size + file.length();
			}
			return size;
		}
	}

	public long getBackupSize(String filename) {

		File file;
		// A plugin path splits into a plugin id and an inner path, and the plugin resolves the
		// file from them.
		if (PluginUtil.isPluginPath(filename)) {
			//File is under plugin dir
			String[] pluginData = PluginUtil.splitPluginPath(filename);
			Plugin2 plugin;
			if (pluginData[0].equals(this.lastPluginId)) {
				plugin = this.lastPlugin; //Same as previously used
			} else {
				plugin = (Plugin2) this.context.getPluginById(pluginData[0]);
				this.lastPlugin = plugin;
				this.lastPluginId = pluginData[0];
			}
			file = plugin.getFile(pluginData[1], filename);
		} else {
			file = new File(filename);
		}
		return file.length();
	}

	/**
	 * Load and process list of files and directories to be excluded from backup
	 *
	 * @throws java.io.IOException 
	 */
	private void loadExclusionList() throws IOException {

		// log the profiling data.
		if (this.settings.isProfilingUsed()) {
			if (this.logger != null) {
				String exclusions = this.profiledSelections.getExclusionsString();
				this.logger.logInfo(this.logmessages.getString("F_C_Profiled_exclusions") + " " + (exclusions != null ? exclusions : "n/a"));
				String exdate = this.profiledSelections.getExclusionDateString();
				this.logger.logInfo(this.logmessages.getString("F_C_Profiled_exclusion_date") + " " + (exdate != null ? exdate : "n/a"));
				String inclusions = this.profiledSelections.getInclusionsString();
				this.logger.logInfo(this.logmessages.getString("F_C_Profiled_inclusions") + " " + (inclusions != null ? inclusions : "n/a"));
				String infrs = this.profiledSelections.getFilterInclusionsString();
				this.logger.logInfo(this.logmessages.getString("F_C_Profiled_inclusion_filters") + " " + (infrs != null ? infrs : "n/a"));
			}
		}

		// Build arrays of excluded files and dirs
		if (BackupUtils.win32) {

			this.excludedDirs = new File[]{this.cacheDir, this.backupDir};

			File[] roots = File.listRoots();
			this.excludedFiles = new File[roots.length + 1];

			for (int i = 0; i < roots.length; ++i) {
				this.excludedFiles[i] = new File(roots[i], "pagefile.sys");
			}
			this.excludedFiles[this.excludedFiles.length - 1] = new File("C:\\hiberfil.sys");
		} else {
			this.excludedDirs = new File[]{this.cacheDir, this.backupDir, new File("/dev"), new File("/proc")};
			this.excludedFiles = new File[0];
		}

		// sort files and dirs for binary search
		Arrays.sort(this.excludedDirs);
		Arrays.sort(this.excludedFiles);

		// Read exclusions to be used
		Set dirs = new TreeSet();
		Set files = new TreeSet();
		StringBuffer logdirs = new StringBuffer();
		StringBuffer logfiles = new StringBuffer();

		File userExclFile = Files.getFile(Files.EXCLUSIONS_FILE);

		// With no exclusions file the relative arrays keep their current values, null on a first
		// run.
		if (userExclFile.exists()) {

			try {
				DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
				// external entities are never resolved
				documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentbuilderfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				documentbuilderfactory.setExpandEntityReferences(false);
				DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
				Document doc = documentbuilder.parse(userExclFile);

				Element rootElem = doc.getDocumentElement();
				NodeList exclusions = rootElem.getChildNodes();
				String name, type;
				Element ex;
				for (int i = 0; i < exclusions.getLength(); i++) {
					// Only element children count; type file makes a file exclusion, and any other
					// type, including a missing attribute, makes a directory exclusion.
					if (!(exclusions.item(i) instanceof Element)) {
						continue;
					}
					ex = (Element) exclusions.item(i);
					name = ex.getAttribute("name");
					type = ex.getAttribute("type");
					if (type.equals("file")) {
						files.add(name);
						logfiles.append(name).append(',');
					} else {
						dirs.add(name);
						logdirs.append(name).append(',');
					}
				}
			} catch (Exception e) {
				// Any parse failure is logged and rethrown as IOException, so getFileCollection
				// stops before opening its transaction.
				if (this.logger != null) {
					this.logger.logError("Failed to load exclusion list", e);
				}
				throw new IOException(e.getMessage());
			}
		}

		// convert file and dir lists to arrays for faster use
		if (files.size() > 0) {
			this.relativeExcludedFiles = (String[]) files.toArray(new String[files.size()]);
			Arrays.sort(this.relativeExcludedFiles);

			if (this.logger != null) {
				// files is not empty here, so logfiles ends with a comma that can be cut.
				logfiles.setLength(logfiles.length() - 1); // remove last comma
				this.logger.logInfo(this.logmessages.getString("F_C_User_excluded_files") + " " + logfiles.toString());
				this.logger.logInfo("Excluded files: " + logfiles.toString());
			}
		}
		if (dirs.size() > 0) {
			this.relativeExcludedDirs = (String[]) dirs.toArray(new String[dirs.size()]);
			Arrays.sort(this.relativeExcludedDirs);

			if (this.logger != null) {
				logdirs.setLength(logdirs.length() - 1); // remove last comma
				this.logger.logInfo(this.logmessages.getString("F_C_User_excluded_folders") + " " + logdirs.toString());
			}
		}
	}

	/**
	 * Load the mandatory file list from the current user settings.
	 */
	public void loadMandatoryFileList() {
		this.loadMandatoryFileList(BackupCoreFactory.getUserSettings());
	}

	/**
	 * Load the mandatory file list from the given user settings.
	 *
	 * @param settings
	 *            UserSettings
	 */
	public void loadMandatoryFileList(UserSettings settings) {
		// The list is cleared in place, so a reference from getMandatoryFileList sees the reloaded
		// contents.
		if (this.mfList != null) {
			this.mfList.clear();
		} else {
			this.mfList = new ArrayList();
		}

		int i = -1;
		String filename = null;
		while (true) {
			// Keys run mandatory.file.1, mandatory.file.2 and so on (i starts at -1, so the first
			// key uses 1); the first missing or blank value ends the list, so entries after a gap
			// are ignored.
			filename = settings.getString("mandatory.file." + (++i + 1));
			if (filename == null || filename.trim().equals("")) {
				break;
			}

			this.mfList.add(filename);
		}
		// Sorted for the binary search in addFile.
		Collections.sort(this.mfList);
	}

	public long getMandatoryFileListSize() {
		// Loads lazily from the current settings on first use.
		if (this.mfList == null) {
			this.loadMandatoryFileList();
		}

		long size = 0;
		String filename;
		File file;
		for (Iterator it = this.mfList.iterator(); it.hasNext();) {
			// An interrupt returns the partial sum, and files that no longer exist add nothing.
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			filename = (String) it.next();
			file = new File(filename);
			if (file.exists()) {
				size += file.length();
			}
		}
		return size;
	}

	public List getMandatoryFileList() {
		// Returns the live list, which is null until a load has run.
		return this.mfList;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}

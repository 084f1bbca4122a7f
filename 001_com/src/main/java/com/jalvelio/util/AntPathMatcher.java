package com.jalvelio.util;

import com.renterex.shared.BackupUtils;
import com.renterex.shared.StringUtils;

/**
 * PathMatcher implementation for Ant-style path patterns.
 * Supports '*', '?' and '**'.
 */
public class AntPathMatcher implements PathMatcher
{
	public static final String DEFAULT_PATH_SEPARATOR = "/";

	private String pathSeparator = DEFAULT_PATH_SEPARATOR;

	/**
	 * When BackupUtils.win32 is true, matchStrings lowercases both sides, so matching ignores
	 * case.
	 */
	private boolean caseSensitive = !BackupUtils.win32;

	public void setPathSeparator(String pathSeparator)
	{
		this.pathSeparator = (pathSeparator != null ? pathSeparator : DEFAULT_PATH_SEPARATOR);
	}
	/**
	 * Test if the given path represents a pattern.
	 * @param path the path to check
	 * @return true if the path is a pattern
	 */
	public boolean isPattern(String path)
	{
		// '**' also counts, since it contains '*'.
		return (path.indexOf('*') != -1 || path.indexOf('?') != -1);
	}
	/**
	 * Match the given path to the given pattern.
	 * @param pattern the pattern to match against
	 * @param path the path to test
	 * @return true if the path matches the pattern
	 */
	public boolean match(String pattern, String path)
	{
		// An absolute path never matches a relative pattern, and a relative path never matches an
		// absolute pattern.
		if (path.startsWith(this.pathSeparator) != pattern.startsWith(this.pathSeparator))
		{
			return false;
		}
		String[] pattDirs = StringUtils.tokenizeToStringArray(pattern, this.pathSeparator);
		return match(pattDirs, path);
	}

	/**
	 * Match the given path to a pre-compiled pattern.
	 * @param precompPattDirs pre-compiled string[] of pattern parts to match against
	 * @param path the path to test
	 * @return true if the path matches the pattern
	 */
	public boolean match(String[] precompPattDirs, String path)
	{
		String[] pathDirs = StringUtils.tokenizeToStringArray(path, this.pathSeparator);
		return match(precompPattDirs, pathDirs, path);
	}

	public boolean match(String[] pattDirs, String[] pathDirs, String pathstr)
	{
		int pattStartDirIdx = 0;
		int pattEndDirIdx = pattDirs.length-1;
		int pathStartDirIdx = 0;
		int pathEndDirIdx = pathDirs.length-1;
		String pattDir;

		// Match start of pattern and path until we hit a pattern with '**'.
		// We exit the loop only at the start of the loop, or with pattDir = "**".
		while (pattStartDirIdx <= pattEndDirIdx && pathStartDirIdx <= pathEndDirIdx)
		{
			pattDir = pattDirs[pattStartDirIdx];
			if (pattDir.equals("**"))
			{
				// match all the rest of the pathstring since any name is allowed
				break;
			}
	    if (!matchStrings(pattDir, pathDirs[pathStartDirIdx]))
	    	return false;  // break free now, this path no match!
			pattStartDirIdx++;
			pathStartDirIdx++;
		}
    if (pathStartDirIdx > pathEndDirIdx)
    {
      // myabe path is "foo/bar" and pattern is "foo/bar/bar/**" which is false, but
      // if pattern "foo/bar/**" then we would just be at "**" and no "bars" to match and still true
      if (pattStartDirIdx == pattEndDirIdx && pattDirs[pattStartDirIdx].equals("*") && pathstr.endsWith(this.pathSeparator))
        return true;  // a single trailing '*' matches a path ending in the separator
      // Path is exhausted, only match if rest of pattern is '**'.
      for (int i = pattStartDirIdx; i <= pattEndDirIdx; i++)
      {
        if (!pattDirs[i].equals("**"))
          return false;
      }
      return true;
    }
    else if (pattStartDirIdx > pattEndDirIdx)
    {
      // String not exhausted, but pattern is. Failure.
      return false;
    }

		// up to last '**' - at the end
		while (pattStartDirIdx <= pattEndDirIdx && pathStartDirIdx <= pathEndDirIdx)
		{
			pattDir = pattDirs[pattEndDirIdx];
			if (pattDir.equals("**"))
			{
				// match all the rest of the pathstring backwards since any name is allowed
				break;
			}
			if (!matchStrings(pattDir, pathDirs[pathEndDirIdx]))
				return false;  // break free now, this path no match!
			pattEndDirIdx--;
			pathEndDirIdx--;
		}

		if (pathStartDirIdx > pathEndDirIdx)
		{
			// String is exhausted - make sure that we only have '**'
			// patterns left in the pattern there is no 'real' path to compare.
			for (int i=pattStartDirIdx; i <= pattEndDirIdx; i++)
			{
				if (!pattDirs[i].equals("**"))
					return false;  // left over real text to match so we failed
			}
			return true;  // rest of the patterns are '**' so we match stars
		}

		// match the pattern parts between '**' entries in the middle
		while (pattStartDirIdx != pattEndDirIdx && pathStartDirIdx <= pathEndDirIdx)
		{
			// Search forwards until there is another '**'
			int patIdxTmp = -1;
			for (int i=pattStartDirIdx + 1; i <= pattEndDirIdx; i++)
			{
				if (pattDirs[i].equals("**"))
				{
					patIdxTmp = i;
					break;
				}
			}
			if (patIdxTmp == pattStartDirIdx + 1)
			{
				// '**/**' situation, so skip one
				pattStartDirIdx++;
				continue;
			}
			// find the pattern between pattStartDirIdx and patIdxTmp in str between pathStartDirIdx and pathEndDirIdx
			int patLength = (patIdxTmp - pattStartDirIdx - 1);
			int strLength = (pathEndDirIdx - pathStartDirIdx + 1);
			int foundIdx = -1;

			// Takes the leftmost offset where the whole group fits. Example: a 1-part group in 3
			// remaining path parts tries offsets 0 to 2.
			strLoop:
			for (int i=0; i <= strLength - patLength; i++)
			{
				for (int j=0; j < patLength; j++)
				{
					String pmTmp = pattDirs[pattStartDirIdx + j + 1];
					String pathTmp = pathDirs[pathStartDirIdx + i + j];
					if (!matchStrings(pmTmp, pathTmp))
					{
						continue strLoop;
					}
				}
				foundIdx = pathStartDirIdx + i;
				break;
			}

			if (foundIdx == -1)
			{
				return false;
			}
			pattStartDirIdx = patIdxTmp;
			// The next search starts after the matched group, so groups must appear in pattern
			// order.
			pathStartDirIdx = foundIdx + patLength;
		}

		// Anything left in the pattern must be '**', which can match zero parts.
		for (int i=pattStartDirIdx; i <= pattEndDirIdx; i++)
		{
			if (!pattDirs[i].equals("**"))
				return false;
		}
		return true;
	}


	/**
	 * Tests whether or not a string matches against a pattern.
	 * The pattern may contain two special characters:<br>
	 * '*' means zero or more characters<br>
	 * '?' means one and only one character
	 * @param pattern pattern to match against. Must not be <code>null</code>.
	 * @param str string which must be matched against the pattern. Must not be <code>null</code>.
	 * @return <code>true</code> if the string matches against the pattern, or <code>false</code> otherwise.
	 */
	private boolean matchStrings(String pattern, String str)
	{
		if (!this.caseSensitive)
		{
			pattern = pattern.toLowerCase();
			str = str.toLowerCase();
		}
		char[] patArr = pattern.toCharArray();
		char[] strArr = str.toCharArray();
		int patIdxStart = 0;
		int patIdxEnd = patArr.length-1;
		int strIdxStart = 0;
		int strIdxEnd = strArr.length-1;
		char ch;

		boolean containsStar = false;
		for (int i = 0; i < patArr.length; i++) {
			if (patArr[i] == '*') {
				containsStar = true;
				break;
			}
		}

		// Without '*', lengths must be equal, and each character must be equal or '?'. Example:
		// "a?c" matches "abc" but not "abcd".
		if (!containsStar)
		{
			// No '*'s, so we make a shortcut
			if (patIdxEnd != strIdxEnd)
			{
				return false;  // Pattern and string do not have the same size
			}
			for (int i = 0; i <= patIdxEnd; i++)
			{
				ch = patArr[i];
				if (ch != '?')
				{
					if (ch != strArr[i])
					{
						return false;  // Character mismatch
					}
				}
			}
			return true;  // String matches against pattern
		}

		// A one-character pattern with a star is "*", which matches any string, including an empty
		// one.
		if (patIdxEnd == 0)
		{
			return true;  // Pattern contains only '*', which matches anything
		}

		// Process characters before first star
		while ((ch = patArr[patIdxStart]) != '*' && strIdxStart <= strIdxEnd)
		{
			if (ch != '?')
			{
				if (ch != strArr[strIdxStart])
				{
					return false;  // Character mismatch
				}
			}
			patIdxStart++;
			strIdxStart++;
		}
		if (strIdxStart > strIdxEnd) {
			// All characters in the string are used. Check if only '*'s are left in the pattern.
			for (int i = patIdxStart; i <= patIdxEnd; i++) {
				if (patArr[i] != '*') {
					return false;
				}
			}
			return true;
		}

		// Process characters after last star
		while ((ch = patArr[patIdxEnd]) != '*' && strIdxStart <= strIdxEnd)
		{
			if (ch != '?')
			{
				if (ch != strArr[strIdxEnd])
				{
					return false;  // Character mismatch
				}
			}
			patIdxEnd--;
			strIdxEnd--;
		}
		if (strIdxStart > strIdxEnd)
		{
			// All characters in the string are used. Check if only '*'s are left in the pattern.
			for (int i = patIdxStart; i <= patIdxEnd; i++)
			{
				if (patArr[i] != '*') {
					return false;
				}
			}
			return true;
		}

		// process pattern between stars. padIdxStart and patIdxEnd point always to a '*'.
		while (patIdxStart != patIdxEnd && strIdxStart <= strIdxEnd)
		{
			int patIdxTmp = -1;
			for (int i = patIdxStart + 1; i <= patIdxEnd; i++)
			{
				if (patArr[i] == '*')
				{
					patIdxTmp = i;
					break;
				}
			}
			if (patIdxTmp == patIdxStart + 1)
			{
				// Two stars next to each other, skip the first one
				patIdxStart++;
				continue;
			}
			// Find the pattern between padIdxStart and patIdxTmp in str between strIdxStart and strIdxEnd
			int patLength = (patIdxTmp - patIdxStart - 1);
			int strLength = (strIdxEnd - strIdxStart + 1);
			int foundIdx = -1;
			strLoop:
			for (int i = 0; i <= strLength - patLength; i++)
			{
				for (int j = 0; j < patLength; j++)
				{
					ch = patArr[patIdxStart + j + 1];
					if (ch != '?')
					{
						if (ch != strArr[strIdxStart + i + j])
						{
							continue strLoop;
						}
					}
				}
				foundIdx = strIdxStart + i;
				break;
			}

			if (foundIdx == -1)
			{
				return false;
			}
			patIdxStart = patIdxTmp;
			strIdxStart = foundIdx + patLength;
		}

		// All characters in the string are used. Check if only '*'s are
		// left in the pattern. If so, we succeeded. Otherwise failure.
		for (int i = patIdxStart; i <= patIdxEnd; i++)
		{
			if (patArr[i] != '*') {
				return false;
			}
		}
		return true;
	}
  /**
   * Match the given path to the given pattern.
   * This only tests the startsWith(String) case.
   * @param pattDirs precompiled pattern directories
   * @param pathDirs precompiled path directories
   * @param pathstr The non naive full path
   * @return true if the path matches the start of the pattern
   */
  public boolean submatch(String[] pattDirs, String[] pathDirs, String pathstr)
  {
    int pattStartDirIdx = 0;
    int pattEndDirIdx = pattDirs.length-1;
    int pathStartDirIdx = 0;
    int pathEndDirIdx = pathDirs.length-1;
    String pattDir;

    // Match start of pattern and path until we hit a pattern with '**'.
    // A '**' ends the match with true; otherwise we exit the loop only at its start.
    while (pattStartDirIdx <= pattEndDirIdx && pathStartDirIdx <= pathEndDirIdx)
    {
      pattDir = pattDirs[pattStartDirIdx];
      if (pattDir.equals("**"))
      {
        // '**' can take all the rest of the path and any deeper folders, so the path is a start
        return true;
      }
      if (!matchStrings(pattDir, pathDirs[pathStartDirIdx]))
        return false;  // break free now, this path no match!
      pattStartDirIdx++;
      pathStartDirIdx++;
    }
    if (pathStartDirIdx > pathEndDirIdx)
    {
      // String exhausted, true since this is a startsWith() condition
      return true;
    }
    // String not exhausted, but pattern is. Failure.
    return false;
  }

  /**
   * Given a pattern and a full path, collect the path parts at the pattern's
   * wildcard positions followed by any path parts beyond the pattern's length.
   * @param pattern the pattern to match against
   * @param path the path to match
   * @return the collected path parts joined by the separator, or "" (empty string).
   */
	public String extractPathWithinPattern(String pattern, String path)
	{
		String[] patArray = StringUtils.tokenizeToStringArray(pattern, this.pathSeparator);
		String[] pathArray = StringUtils.tokenizeToStringArray(path, this.pathSeparator);
		StringBuffer buffer = new StringBuffer();
		int patternPartsHandled = 0;
		// Copy corresponding parts
		for (int i = 0; i < patArray.length; i++)
		{
			String patDir = patArray[i];
			if (patDir.indexOf('*') > -1 || patDir.indexOf('?') > -1)
			{
				if (pathArray.length >= i+1)
				{
					if (patternPartsHandled > 0 || (i == 0 && !pattern.startsWith(this.pathSeparator)))
					{
						buffer.append(this.pathSeparator);
					}
					buffer.append(pathArray[i]);
					patternPartsHandled++;
				}
			}
		}
		// Append rest of path
		for (int i = patArray.length; i < pathArray.length; i++)
		{
			if (patternPartsHandled > 0 || i > 0)
			{
				buffer.append(this.pathSeparator);
			}
			buffer.append(pathArray[i]);
		}
		return buffer.toString();
	}

  /**
   * Pre-compile the given path into its parts
   * @param path the path to pre compile
   * @return pre-cached strings that break up the path
   */
  public String[] extractPartsForPath(String path)
  {
    return StringUtils.tokenizeToStringArray(path, this.pathSeparator);
  }
}

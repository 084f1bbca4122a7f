package com.jalvelio.util;

public interface PathMatcher {

	/**
	 * Does the given path represent a pattern?
	 * @param path the path String to check
	 * @return true if the given path represents a pattern
	 */
	boolean isPattern(String path);

	/**
	 * Match the given path against the given pattern,
	 * according to the Ppath matching strategy of the implementation.
	 * @param pattern the pattern to match against
	 * @param path the path String to test
	 * @return true if the path matches the pattern
	 */
	boolean match(String pattern, String path);

	/**
	 * Extract the part of the given path that matches
	 * the pattern, according to the matching strategy
	 * of the implementation.
	 * @param pattern the pattern to match against
	 * @param path the path String to extract from
	 * @return the part of the given path that matches the pattern
	 */
	String extractPathWithinPattern(String pattern, String path);

}

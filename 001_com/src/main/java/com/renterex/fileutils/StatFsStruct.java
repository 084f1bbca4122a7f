/*
 * Holds one filesystem's statistics as public long fields set once by the package-private
 * constructor. The three space getters each multiply fundamentalBlockSize by a block count;
 * blockSize is stored but used by none of them. For example, a fundamentalBlockSize of 4096 with
 * 1000 available blocks gives 4,096,000 bytes from getFreeDiskSpaceAvailable. The product is a
 * plain long multiply, so it is not checked for overflow.
 */
package com.renterex.fileutils;

public class StatFsStruct
{
	public long blockSize;
	public long fundamentalBlockSize;
	public long totalNoOfBlocks;
	public long totalNoOfFreeBlocks;
	public long totalNoOfBlocksAvailable;
	public long totalFiles;
	public long freeFiles;
	public long availFiles;
	
	/**
	 * Contains the max filename length allowed
	 */
	public long maxFilenameLength;
	
	StatFsStruct(
	 		long blockSize,
	 		long fundamentalBlockSize,
	 		long totalNoOfBlocks,
	 		long totalNoOfFreeBlocks,
	 		long totalNoOfBlocksAvailable,
	 		long totalFiles,
	 		long freeFiles,
	 		long availFiles,
	 		long maxFilenameLength
	 		
	 		)
	{
		this.blockSize=blockSize;
		this.fundamentalBlockSize=fundamentalBlockSize;
		this.totalNoOfBlocks=totalNoOfBlocks;
		this.totalNoOfFreeBlocks=totalNoOfFreeBlocks;
		this.totalNoOfBlocksAvailable=totalNoOfBlocksAvailable;
		this.totalFiles=totalFiles;
		this.freeFiles=freeFiles;
		this.availFiles=availFiles;	
	this.maxFilenameLength=maxFilenameLength;
	}
	
	public long getTotalDiskSpace()
	{
		return fundamentalBlockSize*totalNoOfBlocks;
	}
	public long getFreeDiskSpaceAvailable()
	{
		return fundamentalBlockSize*totalNoOfBlocksAvailable;
	}
	public long getTotalFreeDiskSpace()
	{
		return fundamentalBlockSize*totalNoOfFreeBlocks;
	}
}

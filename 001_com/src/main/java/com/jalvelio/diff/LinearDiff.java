/*
 * Writes a patch that copies the longest run of whole blocks that the old and new files share from
 * their start. Both files are memory mapped and compared one block at a time from offset zero. The
 * first block is screened by the rolling hash and then checked byte for byte. One copy command is
 * written when at least one block matched.
 */
package com.jalvelio.diff;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class LinearDiff extends CacheAlgorithm {

	public LinearDiff() {
		// 0xFFF is 4095 bytes per block, which is also the size of both compare buffers and half
		// of the patch buffer.
		blockLen = 0xFFF;
	}


	public void diff(File oldFile, File newFile, File patchFile)
			throws IOException {

		try (FileInputStream oldIn = new FileInputStream(oldFile);
				FileInputStream newIn = new FileInputStream(newFile);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(patchFile))) {
			diff(oldIn, newIn, out);
		}
	}

	public void diff(FileInputStream oldStream, FileInputStream newStream, OutputStream outstream) throws IOException {
		
		int copyStart = 0;
		int copyLen = 0;
		long hold1, hold2;

		byte []a = new byte[blockLen];
		byte []b = new byte[blockLen];

		DataOutputStream patch = new DataOutputStream(outstream);
		FileChannel oldFC = oldStream.getChannel();
		FileChannel newFC = newStream.getChannel();
		MappedByteBuffer amem = oldFC.map(FileChannel.MapMode.READ_ONLY, 0,
				oldFC.size());
		MappedByteBuffer bmem = newFC.map(FileChannel.MapMode.READ_ONLY, 0,
				newFC.size());

		ByteBuffer patchbuf = ByteBuffer.allocate(blockLen * 2);

		// Both files are read from their start in block steps; a file shorter than one block has
		// no whole block to copy.
		if (amem.remaining() < blockLen || bmem.remaining() < blockLen) return;
		amem.get(a, 0, blockLen);
		bmem.get(b, 0, blockLen);

		hold1 = hash.compute(a, 0, blockLen);
		hold2 = hash.compute(b, 0, blockLen);

		// The hash screens only the first block; Arrays.equals then settles equality, and later
		// blocks are compared by their bytes alone.
		if ((hold2 == hold1)) {
			boolean eq = Arrays.equals(a, b);

			while (eq) {
				// copyLen counts bytes, not blocks. With two equal leading 4095-byte blocks and a
				// differing third, it ends at 8190, and one copy from offset 0 is emitted.
				copyLen += blockLen;
				if (amem.remaining() < blockLen || bmem.remaining() < blockLen) break;

				amem.get(a, 0, blockLen);
				bmem.get(b, 0, blockLen);
				eq = Arrays.equals(a, b);
			}
			
			if (copyLen > 0) {
				PatchOutput.emitCopy(copyStart,copyLen,patchbuf);				
				patch.write(patchbuf.array(), 0, patchbuf.position());
				patch.flush();
			}


		}
	}

	public void patch(File base, File newfile, File patch) throws IOException {

	}

}

/*
 * Rebuilds an IndexRowEntry from one backup-list row of strings, turning hex columns into byte
 * arrays through a reused buffer.
 */
package com.renterex.fileutils.index;

import com.jalvelio.util.HexConvert;
import com.jalvelio.util.PathUtils;

public class DatabaseConverter {
    private byte[] rowBytes = new byte[1024];
    private char[] rowChars = new char[1024];

    /**
     * Column 5 holds seconds, so 1234 becomes 1234000 ms. Hash, name hash and old hash fill
     * 16-byte arrays. Extra gets half its hex length, so 8 hex characters give 4 bytes. Columns 8
     * and 10 may be null.
     */
    public final IndexRowEntry fromRow(String[] row) {
        byte[] oldhash = new byte[16];
        byte[] nameHash = new byte[16];
        byte[] hash = new byte[16];
        IndexRowEntry ie = new IndexRowEntry(Byte.parseByte(row[1]));
        ie.setName(PathUtils.decodeString(row[0]));
        ie.setUncompressedSize(Long.parseLong(row[2]));
        ie.setCompressedSize(Long.parseLong(row[3]));
        ie.resultSize = Long.parseLong(row[4]);
        ie.setDate(Long.parseLong(row[5]) * 1000);

        this.toBytes(row[6]);
        HexConvert.HexToBin(rowBytes, row[6].length(), hash);
        ie.setHash(hash);
        ie.setCRC(Integer.parseInt(row[7]));

        if (row[8] != null) {
            this.toBytes(row[8]);
            byte[] extra = new byte[row[8].length()/2];
            HexConvert.HexToBin(rowBytes, row[8].length(), extra);
            ie.extra = extra;
        }

        this.toBytes(row[9]);
        HexConvert.HexToBin(rowBytes, row[9].length(), nameHash);
        ie.setNameHash(nameHash);

        if (row[10] != null) {
            this.toBytes(row[10]);
            HexConvert.HexToBin(rowBytes, row[10].length(), oldhash);
            ie.oldHash = oldhash;
        }

        return ie;
    }

    /**
     * Copies the low byte of each char, growing both buffers to twice the string length when
     * short: 1500 chars against 1024 gives 3000.
     */
    private final void toBytes(String s) {
        int length = s.length();
        if (rowChars.length < length) {
            rowChars = new char[length << 1];
            rowBytes = new byte[length << 1];
        }
        s.getChars(0, length, rowChars, 0);
        int n = 0;
        while(n < length) {
            rowBytes[n] = (byte) rowChars[n++];
        }
    }


}

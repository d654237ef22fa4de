/*
 * Builds small zip, 7z and RAR test archives from an ordered map of entry names to text, where a
 * null text marks a folder. zip first lays the entries out in a temporary folder and adds its
 * top-level items with zip4j, encrypting them when a password is given. sevenZ streams each entry
 * through Commons Compress. rar writes the bytes itself, and block puts two CRC bytes in front of
 * every block.
 */
package com.soldeTec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/** Writes the archives the tests open: each holds the given entries, a name ending in "/" a folder. */
public final class Archives {

    private Archives() {
    }

    /** The entries of the tests: a folder with two files, and a file at the top. */
    public static Map<String, String> sample(String topFile) {
        // LinkedHashMap keeps insertion order, so the folder comes before its files in every
        // archive built from the map.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("docs/", null);
        entries.put("docs/a.txt", "alpha");
        entries.put("docs/b.txt", "bravo");
        entries.put(topFile, "top level");
        return entries;
    }

    public static File zip(File file, Map<String, String> entries, String password) throws Exception {
        File source = Files.createTempDirectory("zip").toFile();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            File item = new File(source, entry.getKey());
            // Creates parent folders for nested names such as docs/a.txt, so the map order need
            // not put the folder first.
            item.getParentFile().mkdirs();
            if (entry.getValue() == null) item.mkdirs();
            else Files.write(item.toPath(), entry.getValue().getBytes(StandardCharsets.UTF_8));
        }
        ZipParameters parameters = new ZipParameters();
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword(password);
        }
        ZipFile zip = new ZipFile(file);
        // Only top-level items are added, in the order listFiles gives; addFolder brings each
        // folder's contents with it, so docs/a.txt is not added twice.
        for (File item : source.listFiles()) {
            if (item.isDirectory()) zip.addFolder(item, parameters);
            else zip.addFile(item, parameters);
        }
        return file;
    }

    public static File sevenZ(File file, Map<String, String> entries) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                SevenZArchiveEntry item = new SevenZArchiveEntry();
                // 7z names carry no trailing slash; the directory flag marks folders instead.
                item.setName(entry.getKey().replaceAll("/$", ""));
                item.setDirectory(entry.getValue() == null);
                item.setLastModifiedDate(new Date());
                out.putArchiveEntry(item);
                if (entry.getValue() != null) out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    /** A RAR 4 archive with stored (uncompressed) entries and Unicode names. */
    public static File rar(File file, Map<String, String> entries) throws IOException {
        return rar(file, entries, true);
    }

    /** The same, with plain names when unicode is false. */
    public static File rar(File file, Map<String, String> entries, boolean unicode) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        // The buffer holds 11 bytes but only 5 are set, so 6 zero bytes follow; the 13 written is
        // 11 plus the two CRC bytes that block adds.
        block(out, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x73).putShort((short) 0).putShort((short) 13));
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            boolean dir = entry.getValue() == null;
            String name = entry.getKey().replaceAll("/$", "").replace('/', '\\');
            byte[] data = dir ? new byte[0] : entry.getValue().getBytes(StandardCharsets.UTF_8);
            // When unicode is false the name is encoded as US-ASCII, and the encoder replaces any
            // character outside it.
            byte[] nameBytes = unicode ? unicodeName(name) : name.getBytes(StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(data);
            // The fixed fields take 30 bytes (1+2+2+4+4+1+4+4+1+1+2+4), so the buffer fits the
            // name exactly, and the 32 plus name length written equals the block's size once block
            // adds its two CRC bytes. The data length is written twice because entries are stored
            // uncompressed, and the flag bits change with unicode and dir.
            ByteBuffer header = ByteBuffer.allocate(30 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0x74).putShort((short) (0x8000 | (unicode ? 0x200 : 0) | (dir ? 0xE0 : 0)))
                    .putShort((short) (32 + nameBytes.length)).putInt(data.length).putInt(data.length)
                    .put((byte) 2).putInt((int) crc.getValue()).putInt(0x5A6E0000).put((byte) 20).put((byte) 0x30)
                    .putShort((short) nameBytes.length).putInt(dir ? 0x10 : 0x20).put(nameBytes);
            block(out, header);
            out.write(data);
        }
        // A closing block of 5 bytes, where 7 is again the buffer size plus two.
        block(out, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x7B).putShort((short) 0x4000).putShort((short) 7));
        try (FileOutputStream file_out = new FileOutputStream(file)) {
            // The whole archive is built in memory first and then written to the file in one step.
            out.writeTo(file_out);
        }
        return file;
    }

    /** The plain name, a zero byte, then the name in RAR's Unicode encoding (each char's low byte). */
    private static byte[] unicodeName(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
        out.write(0);
        out.write(0);
        for (int i = 0; i < name.length(); i++) {
            // A zero goes before every fourth char, starting with the first; for the 10-char
            // docs\a.txt that gives 10 plain bytes, 2 zeros, 3 extra zeros and 10 low bytes, 25
            // bytes in all.
            if (i % 4 == 0) out.write(0);
            // write(int) keeps only the low 8 bits of each char.
            out.write(name.charAt(i));
        }
        return out.toByteArray();
    }

    private static void block(ByteArrayOutputStream out, ByteBuffer body) {
        CRC32 crc = new CRC32();
        // array() returns the whole backing array, so unset trailing bytes are included in both
        // the CRC and the output.
        crc.update(body.array());
        // Only the low 16 bits of the CRC are written, low byte first.
        out.write((int) crc.getValue() & 0xFF);
        out.write((int) (crc.getValue() >> 8) & 0xFF);
        out.writeBytes(body.array());
    }
}

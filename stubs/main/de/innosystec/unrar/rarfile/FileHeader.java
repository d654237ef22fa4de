// Stand-in for the old de.innosystec unrar library: a header read by junrar.
package de.innosystec.unrar.rarfile;

import java.util.Date;

/**
 * Unlike the de.innosystec class, each getter here just forwards to the wrapped junrar header.
 */
public class FileHeader {
    public final com.github.junrar.rarfile.FileHeader header;

    public FileHeader(com.github.junrar.rarfile.FileHeader header) {
        this.header = header;
    }

    public boolean isUnicode() {
        return header.isUnicode();
    }

    public String getFileNameW() {
        return header.getFileNameW();
    }

    public String getFileNameString() {
        return header.getFileNameString();
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }

    public Date getMTime() {
        return header.getMTime();
    }

    public long getUnpSize() {
        return header.getUnpSize();
    }

    public boolean hasSalt() {
        return header.hasSalt();
    }
}

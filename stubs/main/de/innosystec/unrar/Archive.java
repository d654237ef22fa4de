// Stand-in for the old de.innosystec unrar library, which no registry serves under that name: a
// thin layer that hands the work on to com.github.junrar.
package de.innosystec.unrar;

import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Archive implements Closeable {
    private final com.github.junrar.Archive archive;
    private final List<FileHeader> fileHeaders = new ArrayList<>();

    /** The old library's third argument (whether to unpack volumes in memory) has no use here. */
    public Archive(File file, String password, boolean unused) throws RarException, IOException {
        try {
            archive = new com.github.junrar.Archive(file, password);
        } catch (com.github.junrar.exception.RarException e) {
            throw new RarException(e);
        }
        for (com.github.junrar.rarfile.FileHeader header : archive.getFileHeaders()) {
            fileHeaders.add(new FileHeader(header));
        }
    }

    public List<FileHeader> getFileHeaders() {
        return fileHeaders;
    }

    public void extractFile(FileHeader header, OutputStream os) throws RarException {
        try {
            archive.extractFile(header.header, os);
        } catch (com.github.junrar.exception.RarException e) {
            throw new RarException(e);
        }
    }

    public void close() throws IOException {
        archive.close();
    }
}

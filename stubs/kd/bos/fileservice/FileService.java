// Stand-in for the host platform's file service: gives its extension.
package kd.bos.fileservice;

import kd.bos.fileservice.extension.FileServiceExt;

public class FileService {
    private final FileServiceExt ext = new FileServiceExt();

    public FileServiceExt getFileServiceExt() {
        return ext;
    }
}

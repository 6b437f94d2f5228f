// Stand-in for the host platform's file service extension: files are kept under the path they are named by.
package kd.bos.fileservice.extension;

public class FileServiceExt {
    /** There is no separate storage location here: the real path is the path given. */
    public String getRealPath(String path) {
        return path;
    }
}

// Stand-in for the platform's kd.bos.fileservice.manage.FileMsgInfo: a file or directory of a disk (filePath relative to the disk, starting with "/").
package kd.bos.fileservice.manage;

public class FileMsgInfo {

    private String sourceDiskUrl;
    private String filePath;
    private String fileName;
    private boolean directory;
    private long size;
    private String lastModified;

    public String getSourceDiskUrl() {
        return sourceDiskUrl;
    }

    public void setSourceDiskUrl(String sourceDiskUrl) {
        this.sourceDiskUrl = sourceDiskUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}

// Stand-in for the platform's kd.bos.fileservice.manage.FileServerMsgInfo: health of the attachment file server.
package kd.bos.fileservice.manage;

public class FileServerMsgInfo {

    private final boolean available;
    private final String availableMsg;
    private final String fileServiceVersion;
    private final int maxDirectoryScanDepth;

    public FileServerMsgInfo(boolean available, String availableMsg, String fileServiceVersion, int maxDirectoryScanDepth) {
        this.available = available;
        this.availableMsg = availableMsg;
        this.fileServiceVersion = fileServiceVersion;
        this.maxDirectoryScanDepth = maxDirectoryScanDepth;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getAvailableMsg() {
        return availableMsg;
    }

    public String getFileServiceVersion() {
        return fileServiceVersion;
    }

    public int getMaxDirectoryScanDepth() {
        return maxDirectoryScanDepth;
    }
}

// Stand-in for the platform's kd.bos.fileservice.manage.DiskUrlInfo: one storage disk of the file server, its status ("OK"/"Error") and space (bytes).
package kd.bos.fileservice.manage;

public class DiskUrlInfo {

    private String diskUrl;
    private String status;
    private String msg;
    private Long totalSpace;
    private Long usableSpace;

    public String getDiskUrl() {
        return diskUrl;
    }

    public void setDiskUrl(String diskUrl) {
        this.diskUrl = diskUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(Long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public Long getUsableSpace() {
        return usableSpace;
    }

    public void setUsableSpace(Long usableSpace) {
        this.usableSpace = usableSpace;
    }
}

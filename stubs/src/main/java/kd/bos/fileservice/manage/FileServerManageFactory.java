// Stand-in for the platform's kd.bos.fileservice.manage.FileServerManageFactory: the manager of the attachment file server (local folders).
package kd.bos.fileservice.manage;

public class FileServerManageFactory {

    private static final FileServerManage ATTACHMENT = new FileServerManage();

    public static FileServerManage getAttachmentFileServerManage() {
        return ATTACHMENT;
    }
}

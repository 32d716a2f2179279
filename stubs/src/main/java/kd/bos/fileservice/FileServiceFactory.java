// Stand-in for the platform's kd.bos.fileservice.FileServiceFactory: the attachment file service (local folders).
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}

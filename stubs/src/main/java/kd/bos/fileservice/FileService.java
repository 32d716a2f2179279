// Stand-in for the platform's kd.bos.fileservice.FileService: the attachment file service on local folders; a batch download zips the
// requested /tempfile/<name> files (see FileServerManage) into the stream.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.fileservice.manage.FileServerManage;

public class FileService {

    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (BatchDownloadRequest.File file : request.getFiles()) {
                Path path = FileServerManage.resolveTempFile(file.getUrl());
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(path, zip);
                zip.closeEntry();
            }
        }
    }
}

// Stand-in for the platform's kd.bos.fileservice.BatchDownloadRequest: the files (name in the zip, file-service url) of one zip download.
package kd.bos.fileservice;

public class BatchDownloadRequest {

    private File[] files;

    public BatchDownloadRequest(String zipName) {
    }

    public File[] getFiles() {
        return files;
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    public static class File {

        private final String name;
        private final String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}

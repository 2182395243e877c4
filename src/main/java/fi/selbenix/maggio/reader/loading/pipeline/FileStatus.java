package fi.selbenix.maggio.reader.loading.pipeline;

/**
 * Base class to pass some information between PipeTasks and download system.
 */
public class FileStatus {

    public long totalFileSize = -1;

    public FileStatus() {
    }

    @Override public String toString() {
        return "FileStatus{" +
                "totalFileSize=" + totalFileSize +
                '}';
    }
}

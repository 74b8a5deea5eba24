// Stand-in of the host platform: the attachment file service, over the folder "attachment.dir" or a temp folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileServiceFactory {
    private static final Map<Path, FileService> services = new ConcurrentHashMap<>();
    private static Path tempRoot;

    public static FileService getAttachmentFileService() {
        String dir = System.getProperty("attachment.dir");
        Path root = dir == null || dir.trim().isEmpty() ? tempRoot() : Paths.get(dir).toAbsolutePath().normalize();
        return services.computeIfAbsent(root, FileService::new);
    }

    private static synchronized Path tempRoot() {
        if (tempRoot == null) {
            try {
                tempRoot = Files.createTempDirectory("attachments").toAbsolutePath().normalize();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return tempRoot;
    }
}

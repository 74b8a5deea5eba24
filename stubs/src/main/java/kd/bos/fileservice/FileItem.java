// Stand-in of the host platform: a file to store (name, path under the service's folder, content).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String name;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream in) {
        this.name = name;
        this.path = path;
        this.inputStream = in;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}

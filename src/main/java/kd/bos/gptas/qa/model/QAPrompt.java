/*
 * Loads a class path resource as a UTF-8 string, copying it in 4096-byte chunks. A missing
 * resource gives an empty string, and a read failure is rethrown as an unchecked exception.
 */
package kd.bos.gptas.qa.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 提示词文件
 */
public class QAPrompt {

    /**
     * 读取类路径下的提示词文件，不存在时返回空串
     */
    public static String getPromptContentFromFile(String path) {
        try (InputStream in = QAPrompt.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }
            // Decoding only after all bytes are gathered keeps intact a multi-byte UTF-8 character
            // that spans two chunks.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

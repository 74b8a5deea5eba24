// Stand-in of the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void error(String msg);

    void error(String msg, Throwable e);
}

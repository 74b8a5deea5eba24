// Stand-in of the host platform: a consumer of values.
package kd.bos.dataentity;

public interface Consumer<T> {
    void accept(T t);
}

// Stand-in of the host platform: a query result read once, row by row.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();
}

// Stand-in for the platform's DataSet, written from its callers.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    DataSet copy();

    int count(String field, boolean distinct);

    DataSet distinct();

    /** One row per distinct value of the group fields, holding those fields and the aggregates. */
    GroupbyDataSet groupBy(String[] groupFields);

    @Override
    void close();
}

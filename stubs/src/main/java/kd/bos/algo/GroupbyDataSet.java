// Stand-in for the platform's GroupbyDataSet, written from its callers.
package kd.bos.algo;

/** A DataSet being grouped: the aggregates to compute, then finish() for the grouped rows. */
public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}

// Stand-in for the platform's Input, written from its callers.
package kd.bos.algo;

/** A source of rows for {@link Algo#createDataSet(Input[])}. */
public interface Input {
    DataSet read();
}

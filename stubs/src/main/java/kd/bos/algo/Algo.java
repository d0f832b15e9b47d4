// Stand-in for the platform's Algo, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.standin.ListDataSet;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** The rows of all inputs, one after another. */
    public DataSet createDataSet(Input[] inputs) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Input in : inputs) {
            rows.addAll(((ListDataSet) in.read()).rows());
        }
        return new ListDataSet(rows);
    }
}

/*
 * Two overloads split a list or a map into chunks of at most a given size, keeping the source
 * order.
 */
package kd.scmc.pm.vmi.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * VMI 通用工具类
 */
public class CommonUtil {

    /**
     * Splits a list into consecutive chunks of at most size elements: 250 elements with size 100
     * give 100, 100 and 50. Each chunk is a new list. A null or empty list gives no chunk.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> partitions = new ArrayList<>(10);
        if (list == null || list.isEmpty()) {
            return partitions;
        }
        // A size below 1 puts everything in one chunk, so five elements with size 0 give one chunk
        // of five.
        int step = size < 1 ? list.size() : size;
        for (int i = 0; i < list.size(); i += step) {
            // The subList view is copied, so a chunk stays valid if the source list changes later.
            partitions.add(new ArrayList<>(list.subList(i, Math.min(i + step, list.size()))));
        }
        return partitions;
    }

    /**
     * Splits a map, in its iteration order, into chunks of at most size entries. Each chunk is a new
     * map, so callers may remove from a chunk without touching the original.
     */
    public static <K, V> List<Map<K, V>> partition(Map<K, V> map, int size) {
        List<Map<K, V>> partitions = new ArrayList<>(10);
        if (map == null || map.isEmpty()) {
            return partitions;
        }
        int step = size < 1 ? map.size() : size;
        Map<K, V> chunk = new LinkedHashMap<>(step);
        for (Map.Entry<K, V> entry : map.entrySet()) {
            chunk.put(entry.getKey(), entry.getValue());
            // A chunk is closed as soon as it holds step entries and a new one is started. The
            // leftover, such as 1 of 5 entries at size 2, is added after the loop.
            if (chunk.size() == step) {
                partitions.add(chunk);
                chunk = new LinkedHashMap<>(step);
            }
        }
        if (!chunk.isEmpty()) {
            partitions.add(chunk);
        }
        return partitions;
    }
}

// Stand-in platform: boots the in-memory platform and loads a data file into it.
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;

public final class StandIn {
    private static final List<Runnable> RESET_HOOKS = new java.util.ArrayList<>();

    private StandIn() {
    }

    /** Empties the store and every part of the stand-in that keeps state. */
    public static void reset() {
        DataStore.clear();
        RequestContext.set(0L, 0L);
        RESET_HOOKS.forEach(Runnable::run);
    }

    /** A part of the stand-in that keeps state registers how to empty it. */
    public static void onReset(Runnable hook) {
        RESET_HOOKS.add(hook);
    }

    /**
     * Loads a data file (a path, else a classpath resource): {@code {"entity": [rows], ...}} and an
     * optional {@code "context": {"userId": .., "orgId": ..}}. Rows are stored in the file's order.
     */
    @SuppressWarnings("unchecked")
    public static void loadData(String path) {
        Map<String, Object> data;
        try (InputStream in = open(path)) {
            data = new ObjectMapper().readValue(in, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if ("context".equals(e.getKey())) {
                Map<String, Object> ctx = (Map<String, Object>) e.getValue();
                RequestContext.set(((Number) ctx.get("userId")).longValue(), ((Number) ctx.get("orgId")).longValue());
                continue;
            }
            for (Object row : (List<Object>) e.getValue()) {
                DataStore.save(DataStore.fromMap(Metadata.get(e.getKey()), (Map<String, Object>) row));
            }
        }
    }

    /** A new instance of a class the metadata names (a plug-in, consumer or service); what says which. */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className, String what) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + what + " " + className, e);
        }
    }

    private static InputStream open(String path) throws IOException {
        File file = new File(path);
        if (file.isFile()) {
            return Files.newInputStream(file.toPath());
        }
        InputStream in = StandIn.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no such data file: " + path);
        }
        return in;
    }
}

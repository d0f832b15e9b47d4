// Stand-in for the platform's AbstractValidator, written from its callers.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/**
 * A validator of an operation: the runner sets the bills in {@link #dataEntities}, calls
 * {@link #validate()} and reads back the messages added with {@link #addErrorMessage}.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    /** The fields the validator reads; the base set is empty and mutable. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        // ExtendedDataEntity keeps Object identity, so each bill of the batch has its own entry.
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    /** Stand-in: the bills to validate. */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities == null ? new ExtendedDataEntity[0] : dataEntities;
        this.errors.clear();
    }

    /** Stand-in: the messages added per bill, in the order the bills were first flagged. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return Collections.unmodifiableMap(errors);
    }
}

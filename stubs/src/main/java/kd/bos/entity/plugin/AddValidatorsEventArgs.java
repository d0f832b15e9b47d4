// Stand-in for the platform's AddValidatorsEventArgs, written from its callers.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    /** The live list: plug-ins add their validators to it. */
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}

// Stand-in for the platform's IRefrencedataProvider, written from its callers.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Fills the reference fields of converted bills; callers pass {@code BusinessDataServiceHelper::loadRefence}. */
@FunctionalInterface
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}

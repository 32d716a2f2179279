/*
 * Gives each concrete config service its own listener registry, a DynamicEyeConfigChanger created
 * per instance.
 */
package kd.bos.eye.config.service;

public abstract class AbstractEyeConfigService implements EyeConfigService {

    protected final EyeConfigChanger eyeConfigChanger = new DynamicEyeConfigChanger();

    @Override
    public EyeConfigChanger getEyeConfigChanger() {
        return eyeConfigChanger;
    }
}

package kd.bos.eye.config.service;

/**
 * Has a single method, so a lambda can implement it.
 */
public interface EyeConfigConverter<S, T> {

    /**
     * 将 source 转换为 T 类型的对象。
     *
     * @param source the source object to convert
     * @return the converted object
     */
    T convert(S source);
}

// Stand-in for the platform's kd.bos.armor.transport.datasource.Converter: turns the text a rule data source reads into rules.
package kd.bos.armor.transport.datasource;

public interface Converter<S, T> {

    T convert(S source);
}

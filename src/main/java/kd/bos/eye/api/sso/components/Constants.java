/*
 * Defines one shared string constant whose value is "componentChecker".
 */
package kd.bos.eye.api.sso.components;

public class Constants {
    public static final String COMPONENT_CHECKER_SPI_KEY="componentChecker";
}

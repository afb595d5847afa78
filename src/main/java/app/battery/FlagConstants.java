/*
 * Boxed Boolean constants; DEFAULT_VALUE refers to the same object as TRUE_VALUE.
 */
package app.battery;

/**
 * 布尔标志常量
 */
public final class FlagConstants {

    public static final Boolean TRUE_VALUE = true;
    public static final Boolean DEFAULT_VALUE = TRUE_VALUE;
}

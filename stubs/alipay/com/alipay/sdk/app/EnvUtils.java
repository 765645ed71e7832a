/*
 * Stand-in for the Alipay SDK's EnvUtils (com.alipay.sdk.app), which no registry here serves.
 * It only records which environment the app chose; nothing is paid through it.
 */
package com.alipay.sdk.app;

public final class EnvUtils {
    public enum EnvEnum { SANDBOX, ONLINE }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    private EnvUtils() { }

    public static void setEnv(EnvEnum value) { env = value; }

}

/*
 * Stand-in for ShareSDK's framework (cn.sharesdk.framework), which no registry serves: the base of
 * platforms an app adds itself.
 */
package cn.sharesdk.framework;

public abstract class CustomPlatform extends Platform {
}

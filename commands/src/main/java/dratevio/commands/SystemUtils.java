/*
 * Reports whether the os.name system property names a Windows system.
 */
package dratevio.commands;

public class SystemUtils {
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}

/*
 * Thrown by CppLauncher.launch with a template when the target folder isn't empty.
 */
package dratevio.exceptions;

public class RootFileNotEmptyException extends Exception {
}

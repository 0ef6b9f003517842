/*
 * Thrown by PythonLauncher.launch when the given root path is not a directory.
 */
package dratevio.exceptions;

public class RootDirectoryMissingException extends Exception {
}

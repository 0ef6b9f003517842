/*
 * Thrown by PythonLauncher.launch when the project has no test folder.
 */
package dratevio.exceptions;

public class TestDirectoryMissingException extends Exception {
}

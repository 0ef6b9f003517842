/*
 * Thrown by PythonLauncher.launch when no test-folder file name starts with "test".
 */
package dratevio.exceptions;

public class UnitTestsFileMissingException extends Exception {
}

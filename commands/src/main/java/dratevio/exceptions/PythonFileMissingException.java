/*
 * Thrown by PythonLauncher.launch when the root folder holds no .py file.
 */
package dratevio.exceptions;

public class PythonFileMissingException extends Exception {
}

/*
 * Thrown by PythonLauncher when a #grade value is not a plain decimal number.
 */
package dratevio.exceptions;

public class WrongGradeException extends Exception {
}

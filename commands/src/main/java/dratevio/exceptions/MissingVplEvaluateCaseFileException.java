/*
 * Thrown by CppLauncher.launch when the project has no vpl_evaluate.cases file.
 */
package dratevio.exceptions;

public class MissingVplEvaluateCaseFileException extends Exception {
}

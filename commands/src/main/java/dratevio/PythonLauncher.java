/*
 * Prepares the VPL upload of a Python project. launch checks, in order, the root folder, at least
 * one .py file in it, a test folder, and a test file whose name starts with "test"; it throws a
 * distinct exception for the first check that fails and only then writes anything. Each top-level
 * module goes to rf with its corrected parts removed, and every .py file of test goes to ef. The
 * test files also feed addRuns, which appends one run line per test method to the script built
 * between EVALUATE_HEAD and EVALUATE_TAIL.
 */
package dratevio;

import dratevio.exceptions.PythonFileMissingException;
import dratevio.exceptions.RootDirectoryMissingException;
import dratevio.exceptions.TestDirectoryMissingException;
import dratevio.exceptions.UnitTestsFileMissingException;
import dratevio.exceptions.WrongGradeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the VPL files of a Python project: the student versions of its modules in rf/, the files
 * of its test/ folder and a vpl_evaluate.sh that grades each test method alone in ef/.
 */
public class PythonLauncher {
    /**
     * matches() anchors each pattern to the whole line, so only unindented class lines count,
     * while METHOD needs leading whitespace and so only indented test methods count.
     */
    private static final Pattern CLASS = Pattern.compile("class\\s+(\\w+).*");
    private static final Pattern METHOD = Pattern.compile("\\s+def\\s+(test\\w*)\\s*\\(.*");
    private static final Pattern GRADE = Pattern.compile("\\s*#grade\\((.*)\\)\\s*");

    /**
     * The script VPL runs writes vpl_execution; run executes one test and, on success, adds its
     * grade with awk because bash arithmetic handles integers only.
     */
    private static final String EVALUATE_HEAD = """
            #!/bin/bash
            cat > vpl_execution <<'EOF'
            #!/bin/bash
            total=0
            run() {
                if python3 -m unittest "$1" > /dev/null 2>&1; then
                    echo "Comment :=>> $1: OK"
                    total=$(awk "BEGIN { print $total + $2 }")
                else
                    echo "Comment :=>> $1: failed"
                fi
            }
            """;
    private static final String EVALUATE_TAIL = """
            echo "Grade :=>> $total"
            EOF
            chmod +x vpl_execution
            """;

    public static void launch(String path) throws IOException, RootDirectoryMissingException, PythonFileMissingException,
            TestDirectoryMissingException, UnitTestsFileMissingException, WrongGradeException {
        Path root = Paths.get(path), test = root.resolve("test");
        if (!Files.isDirectory(root))
            throw new RootDirectoryMissingException();
        List<Path> sources = Push.files(root, 1, ".py");
        if (sources.isEmpty())
            throw new PythonFileMissingException();
        if (!Files.isDirectory(test))
            throw new TestDirectoryMissingException();
        List<Path> tests = Push.files(test, 1, ".py");
        if (tests.stream().noneMatch(PythonLauncher::isUnitTests))
            throw new UnitTestsFileMissingException();

        Path rf = Push.output(root, "rf"), ef = Push.output(root, "ef");
        for (Path source : sources)
            Push.writeStudentVersion(source, rf.resolve(source.getFileName()), "#");
        StringBuilder evaluate = new StringBuilder(EVALUATE_HEAD);
        // Helper files in test are copied too, but only files named test* produce run lines.
        for (Path file : tests) {
            Push.copy(file, ef.resolve(file.getFileName()));
            if (isUnitTests(file))
                addRuns(file, evaluate);
        }
        Files.writeString(ef.resolve("vpl_evaluate.sh"), evaluate.append(EVALUATE_TAIL));
    }

    private static boolean isUnitTests(Path file) {
        return file.getFileName().toString().startsWith("test");
    }

    /**
     * One line "run module.Class.method grade" for each test method of the file; a line
     * #grade(2.5) gives its grade to the next method, the others have 1.
     */
    private static void addRuns(Path file, StringBuilder evaluate) throws IOException, WrongGradeException {
        String module = file.getFileName().toString().replaceFirst("\\.py$", "");
        // grade returns to "1" after each method, so a #grade line applies only to the method
        // right below it; for example #grade(2.5), #grade(1.5), then an unmarked method give 2.5,
        // 1.5 and 1.
        String testClass = null, grade = "1";
        for (String line : Files.readAllLines(file)) {
            Matcher m;
            if ((m = CLASS.matcher(line)).matches()) {
                testClass = m.group(1);
            } else if ((m = GRADE.matcher(line)).matches()) {
                grade = m.group(1).trim();
                // Accepts forms like "2", "2.5" or ".5"; "2,5" or "2." throw WrongGradeException.
                if (!grade.matches("\\d*\\.?\\d+"))
                    throw new WrongGradeException();
            } else if ((m = METHOD.matcher(line)).matches()) {
                evaluate.append("run ").append(module).append('.').append(testClass).append('.')
                        .append(m.group(1)).append(' ').append(grade).append('\n');
                grade = "1";
            }
        }
    }
}

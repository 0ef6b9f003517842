package dratevio;

import dratevio.exceptions.MissingVplEvaluateCaseFileException;
import dratevio.exceptions.RootFileNotEmptyException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes the VPL files of a C++ project: the student versions of its sources in rf/, TestMain.cpp
 * and the cases for VPL's own evaluator in ef/. Each case runs TestMain with the case name as
 * input and expects OK.
 */
public class CppLauncher {
    private static final String TEST_MAIN = "TestMain.cpp";
    private static final String CASES = "vpl_evaluate.cases";
    /**
     * matches() needs the whole line. The lazy group followed by \s* leaves out trailing blanks,
     * so "  case =  sum  " captures "sum".
     */
    private static final Pattern CASE = Pattern.compile("\\s*case\\s*=\\s*(.*?)\\s*");

    /**
     * The resources of each template, under /cpp-templates; 1 to 3 share TestMain.cpp and the
     * cases.
     */
    private static final String[][] TEMPLATES = {
            {"0/square.cpp", "0/" + TEST_MAIN, "0/" + CASES},
            {"1/functions.cpp", TEST_MAIN, CASES},
            {"2/functions.h", "2/arithmetic.cpp", "2/numbers.cpp", TEST_MAIN, CASES},
            {"3/functions.cpp", TEST_MAIN, CASES}};

    public static void launch(String path) throws IOException, MissingVplEvaluateCaseFileException, RootFileNotEmptyException {
        Path root = Paths.get(path);
        if (!Files.isDirectory(root))
            throw new IllegalArgumentException(path);
        Path cases = root.resolve(CASES);
        if (!Files.exists(cases))
            throw new MissingVplEvaluateCaseFileException();
        Path rf = Push.output(root, "rf"), ef = Push.output(root, "ef");
        // Depth 1 keeps to the files directly in root, with no subfolders.
        for (Path source : Push.files(root, 1, ".cpp", ".h")) {
            String name = source.getFileName().toString();
            // TestMain.cpp goes to ef/ unchanged, and every other source passes through the
            // student filter into rf/.
            if (name.equals(TEST_MAIN))
                Push.copy(source, ef.resolve(name));
            else
                Push.writeStudentVersion(source, rf.resolve(name), "//");
        }
        StringBuilder evaluateCases = new StringBuilder();
        for (String line : Files.readAllLines(cases)) {
            // Each original line is kept. A matching case line is followed by its generated input
            // and output lines.
            evaluateCases.append(line).append('\n');
            Matcher m = CASE.matcher(line);
            if (m.matches())
                evaluateCases.append("input = ").append(m.group(1)).append("\noutput = OK\n");
        }
        Files.writeString(ef.resolve(CASES), evaluateCases);
    }

    /**
     * Writes template n into the folder at path, which must be empty, then its VPL files.
     */
    public static void launch(String path, int n) throws IOException, RootFileNotEmptyException, MissingVplEvaluateCaseFileException {
        Path root = Files.createDirectories(Paths.get(path));
        try (Stream<Path> files = Files.list(root)) {
            if (files.findAny().isPresent())
                throw new RootFileNotEmptyException();
        }
        // An n outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        for (String resource : TEMPLATES[n]) {
            try (InputStream in = CppLauncher.class.getResourceAsStream("/cpp-templates/" + resource)) {
                // Only the file name is kept, so "2/functions.h" lands as root/functions.h. The
                // copy does not replace, and the emptiness check above rules out any clash.
                Files.copy(in, root.resolve(Paths.get(resource).getFileName()));
            }
        }
        launch(path);
    }
}

/*
 * Tests the push command end to end through picocli. Each test builds a Java, C++ or Python
 * project in a temporary folder, runs the command, and checks both the files under
 * target/dratevio-output and the text written to stderr. The generated scripts are really run with
 * bash, so the tests need bash, javac, java, g++ and python3 on the machine. Results come back
 * through run's exit code and the captured stderr in err, which each call to run replaces. The
 * push test starts a local HTTP server that records decoded request bodies and answers with a
 * settable body.
 */
package dratevio.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import picocli.CommandLine;

public class PushMoodleCommandTest {
    /**
     * %s takes the method body: a block gives the project source, and PRICE_STUDENT alone gives
     * the expected rf file.
     */
    private static final String PRICE = "package shop;\n\npublic class Price {\n    public static int withTax(int cents) {\n%s    }\n}\n";
    /**
     * With 100 cents the corrected body gives 100 + 100 / 5 = 120 and the student body gives 100,
     * the values the failure message quotes.
     */
    private static final String PRICE_CORRECTED = "        return cents + cents / 5;\n";
    private static final String PRICE_STUDENT = "        return cents;\n";
    private static final String CALC = "def add(a, b):\n%s\n\ndef double(a):\n%s";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String err;

    /**
     * The old System.err is restored in finally even if execute throws; the return value is
     * picocli's exit code.
     */
    private int run(String... args) {
        PrintStream stderr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            return new CommandLine(new PushMoodleCommand()).execute(args);
        } finally {
            System.setErr(stderr);
            err = captured.toString();
        }
    }

    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private static String bash(Path dir, String command) throws Exception {
        // Merging stderr into stdout and reading all of it before waitFor keeps the child from
        // blocking on a full pipe; the exit status is not checked.
        Process process = new ProcessBuilder("bash", "-c", command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    /**
     * Runs ef's vpl_evaluate.sh and vpl_execution as VPL does, in a folder with the files of ef
     * and of sources.
     */
    private String evaluate(Path project, Path sources) throws Exception {
        // ef is copied first and the sources second, so a source file replaces a same-named file
        // from ef.
        return bash(tmp.newFolder().toPath(), "cp -r " + project.resolve("target/dratevio-output/ef") + "/. " + sources
                + "/. . && bash vpl_evaluate.sh && ./vpl_execution");
    }

    private static String block(String mark, String corrected, String student) {
        // For example block("#", "x\n", "y\n") gives "#-#\nx\n#=#\ny\n#-#\n".
        return mark + "-" + mark + "\n" + corrected + mark + "=" + mark + "\n" + student + mark + "-" + mark + "\n";
    }

    private Path javaProject() throws IOException {
        Path project = tmp.newFolder("java").toPath();
        write(project.resolve("src/main/java/shop/Price.java"), String.format(PRICE, block("//", PRICE_CORRECTED, PRICE_STUDENT)));
        write(project.resolve("src/test/java/shop/PriceTest.java"), "package shop;\n\nimport org.junit.jupiter.api.Assertions;\n"
                + "import org.junit.jupiter.api.Test;\n\nclass PriceTest {\n    @Test\n    void addsTax() {\n"
                + "        Assertions.assertEquals(120, Price.withTax(100));\n    }\n}\n");
        return project;
    }

    @Test
    public void javaOutputGivesFullMarksToTheCorrectedVersionOnly() throws Exception {
        Path project = javaProject();
        assertEquals(0, run("-java", "-p", project.toString()));
        Path rf = project.resolve("target/dratevio-output/rf");
        assertEquals(String.format(PRICE, PRICE_STUDENT), Files.readString(rf.resolve("shop/Price.java")));

        Path corrected = tmp.newFolder("corrected").toPath();
        write(corrected.resolve("shop/Price.java"), String.format(PRICE, PRICE_CORRECTED));
        String full = evaluate(project, corrected);
        // The corrected source passes the test, and the expected 10 is the script's default when
        // VPL_GRADEMAX is unset.
        assertTrue(full, full.endsWith("JUnit5 tests OK\nGrade :=>> 10\n"));
        String none = evaluate(project, rf);
        // The student source returns 100, so the runner's failure text and a grade of 0 are
        // expected.
        assertTrue(none, none.contains("expected: <120> but was: <100>") && none.endsWith("Grade :=>> 0\n"));

        // src has no src/main/java below it, so the command reports it and exits with -1.
        assertEquals(-1, run("-java", "-p", project.resolve("src").toString()));
        assertTrue(err, err.contains("does not seem to contain a dratevio project"));
    }

    @Test
    public void cppTemplatesPassTheirCasesAndNeedAnEmptyFolder() throws Exception {
        String[] flags = {"-cpp-template", "-cpp-template-1", "-cpp-template-2", "-cpp-template-3"};
        for (String flag : flags) {
            // The folder is named after the flag and not created here; launch with a template
            // creates it.
            Path project = tmp.getRoot().toPath().resolve(flag);
            assertEquals(0, run(flag, "-p", project.toString()));
            Path ef = project.resolve("target/dratevio-output/ef");
            assertTrue(Files.exists(ef.resolve("TestMain.cpp")));
            String cases = Files.readString(ef.resolve("vpl_evaluate.cases"));
            // The first line reads "case = X", and X is taken as the first case name.
            String firstCase = cases.split("\n")[0].substring("case = ".length());
            // The launcher must keep each case line and add its input and output lines right after
            // it.
            assertTrue(cases, cases.startsWith("case = " + firstCase + "\ninput = " + firstCase + "\noutput = OK\n"));
            // each case of the corrected version passes, the student version fails or does not link
            String script = "g++ -o corrected *.cpp && for c in $(sed -n 's/^case = //p' vpl_evaluate.cases); do echo $c | ./corrected; done;"
                    + " cd target/dratevio-output && g++ -o student rf/*.cpp ef/TestMain.cpp && echo " + firstCase + " | ./student";
            String out = bash(project, script);
            // Each case adds exactly one "input = ", so count is the number of cases.
            int count = cases.split("input = ").length - 1;
            // Each corrected run must print OK; the student build either prints KO for the first
            // case or fails to link.
            assertTrue(out, out.startsWith("OK\n".repeat(count)) && (out.endsWith("KO\n") || out.contains("undefined reference")));
        }
        // The folder already holds the first template, so the error is only printed and the exit
        // code stays 0.
        assertEquals(0, run("-cpp-template-1", "-p", tmp.getRoot().toPath().resolve(flags[0]).toString()));
        assertTrue(err, err.contains("should be empty"));

        // A new empty folder lacks vpl_evaluate.cases.
        assertEquals(0, run("-cpp", "-p", tmp.newFolder("no-cases").toString()));
        assertTrue(err, err.startsWith("The vpl_evaluate.cases file is missing."));
    }

    @Test
    public void pythonOutputGradesEachTestMethod() throws Exception {
        Path project = tmp.newFolder("python").toPath();
        write(project.resolve("calc.py"), String.format(CALC, block("#", "    return a + b\n", "    return 0\n"),
                block("#", "    return 2 * a\n", "    return a\n")));
        write(project.resolve("test/test_calc.py"), "import unittest\n\nimport calc\n\n\nclass TestCalc(unittest.TestCase):\n"
                + "    #grade(2.5)\n    def test_add(self):\n        self.assertEqual(calc.add(2, 3), 5)\n\n"
                + "    #grade(1.5)\n    def test_double(self):\n        self.assertEqual(calc.double(4), 8)\n\n"
                + "    def test_zero(self):\n        self.assertEqual(calc.add(0, 0), 0)\n");
        assertEquals(0, run("-python", "-p", project.toString()));
        Path output = project.resolve("target/dratevio-output");
        assertEquals(String.format(CALC, "    return 0\n", "    return a\n"), Files.readString(output.resolve("rf/calc.py")));
        assertTrue(Files.exists(output.resolve("ef/test_calc.py")));

        Path corrected = write(tmp.newFolder("corrected").toPath().resolve("calc.py"), String.format(CALC, "    return a + b\n", "    return 2 * a\n"));
        // The corrected module passes all three tests: 2.5 + 1.5 + 1 = 5.
        assertTrue(evaluate(project, corrected.getParent()).endsWith("Grade :=>> 5\n"));
        // The student add returns 0 and double returns a, so test_add and test_double fail and
        // only test_zero's grade of 1 is earned.
        assertTrue(evaluate(project, output.resolve("rf")).endsWith("Grade :=>> 1\n"));
    }

    @Test
    public void pythonMissingPiecesAndBadGradesHaveTheirMessages() throws Exception {
        // The folder does not exist yet; each later step adds the piece the previous message asked
        // for.
        Path project = tmp.getRoot().toPath().resolve("python");
        assertEquals(0, run("-python", "-p", project.toString()));
        assertTrue(err, err.startsWith("The root directory of your project does not exist."));
        Files.createDirectories(project);
        run("-python", "-p", project.toString());
        assertTrue(err, err.startsWith("At least one python file is needed."));
        write(project.resolve("calc.py"), "x = 1\n");
        run("-python", "-p", project.toString());
        assertTrue(err, err.startsWith("A Directory test is needed."));
        // helper.py does not start with "test", so the project still counts as having no unit test
        // file.
        write(project.resolve("test/helper.py"), "x = 1\n");
        run("-python", "-p", project.toString());
        assertTrue(err, err.startsWith("A Directory test is needed."));
        // "2,5" fails the grade pattern, which wants a dot.
        write(project.resolve("test/test_calc.py"), "class TestCalc:\n    #grade(2,5)\n    def test_x(self):\n        pass\n");
        run("-python", "-p", project.toString());
        assertTrue(err, err.startsWith("The value inside a grade must be an number with a dot"));
    }

    @Test
    public void pushSendsBothFoldersToTheServer() throws Exception {
        Path project = javaProject();
        List<String> requests = new ArrayList<>();
        // An array lets the handler read an answer the test changes later; "null" is taken as
        // success.
        String[] answer = {"null"};
        // Port 0 lets the system pick a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The whole body is URL-decoded at once so the assertions can match plain text such as
            // files[0][name].
            requests.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, answer[0].length());
            exchange.getResponseBody().write(answer[0].getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/webservice/rest/server.php";
            // Given a token, a VPL id and a URL, the command must send two requests, the required
            // files first and the execution files second.
            assertEquals(0, run("-p", project.toString(), "-v", "42", "-t", "secret", "-u", url));
            assertEquals(2, requests.size());
            // Expected Base64 data of the student version of Price.java.
            String student = Base64.getEncoder().encodeToString(String.format(PRICE, PRICE_STUDENT).getBytes());
            assertTrue(requests.get(0).startsWith("wstoken=secret&wsfunction=mod_vpl_save_required_files&moodlewsrestformat=json&id=42&")
                    && requests.get(0).contains("files[0][name]=shop/Price.java&files[0][data]=" + student));
            assertTrue(requests.get(1).contains("wsfunction=mod_vpl_save_execution_files")
                    && requests.get(1).contains("][name]=shop/PriceTest.java&") && requests.get(1).contains("][name]=vpl_evaluate.sh&"));

            // An answer with an exception field makes the command print a Vpl exception message
            // while still exiting with 0.
            answer[0] = "{\"exception\":\"moodle_exception\",\"errorcode\":\"invalidtoken\"}";
            assertEquals(0, run("-p", project.toString(), "-v", "42", "-t", "wrong", "-u", url));
            assertTrue(err, err.startsWith("Vpl exception"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void commandChecksItsOptions() {
        // Two language flags together are rejected with exit code 0 and a message.
        assertEquals(0, run("-java", "-cpp"));
        assertTrue(err, err.startsWith("Options -l -java -python -cpp should not be set together"));
        // Pushing needs a token and a VPL id; each missing one gives -1 and its own message.
        assertEquals(-1, run("-p", tmp.getRoot().toString()));
        assertTrue(err, err.startsWith("Token must be set!"));
        assertEquals(-1, run("-p", tmp.getRoot().toString(), "-t", "secret"));
        assertTrue(err, err.startsWith("VplId must be set!"));
    }
}

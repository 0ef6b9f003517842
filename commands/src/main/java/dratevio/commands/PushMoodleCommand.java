/*
 * Command-line entry point that picks one action from its flags and runs it on a project
 * directory. call first resolves the project path, rejects some flag combinations, then dispatches
 * in a fixed order: C++ templates 0 to 3, local Java generation, C++ generation, Python
 * generation, and otherwise publication to a Moodle VPL server. Each push method turns the known
 * exceptions of its launcher into console messages; a missing project or missing or invalid
 * credentials gives -1, other handled outcomes give 0, and picocli's execute hands that value back
 * as the process exit code.
 */
package dratevio.commands;

import dratevio.CppLauncher;
import dratevio.Push;
import dratevio.PythonLauncher;
import dratevio.exceptions.MissingVplEvaluateCaseFileException;
import dratevio.exceptions.PythonFileMissingException;
import dratevio.exceptions.RootDirectoryMissingException;
import dratevio.exceptions.RootFileNotEmptyException;
import dratevio.exceptions.TestDirectoryMissingException;
import dratevio.exceptions.UnitTestsFileMissingException;
import dratevio.exceptions.WrongGradeException;
import dratevio.tools.vplwsclient.exception.VplException;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.jansi.graalvm.AnsiConsole;

@Command(name = "push-moodle", mixinStandardHelpOptions = true, version = "push 1.0", description = "Generates dratevio-output files to the server")
public class PushMoodleCommand implements Callable<Integer> {
    /**
     * Names of the environment variables read when --vplId or --token is not given.
     */
    private static final String DRATEVIO_VPLID = "DRATEVIO_VPLID";
    private static final String DRATEVIO_TOKEN = "DRATEVIO_TOKEN";

    /**
     * Built once when the class loads, around a fresh instance whose option fields picocli fills
     * on execute.
     */
    private static CommandLine commandLine = new CommandLine(new PushMoodleCommand());

    /**
     * Empty means not given; call then tries the _PWD and PWD environment variables, and a path
     * still empty resolves to the current working directory through
     * Paths.get("").toAbsolutePath().
     */
    @Option(names = {"-p", "--path"}, description = "The project path.", defaultValue = "")
    private String projectPath;

    /**
     * "0" marks the id as not given, and pushDratevio then reads DRATEVIO_VPLID.
     */
    @Option(names = {"-v", "--vplId"}, description = "The Virtual Lab Identifier.", defaultValue = "0")
    private String vplId;

    /**
     * Passed unchanged to Push.publishMoodle; only the default action uses it.
     */
    @Option(names = {"-u", "--url"}, description = "The dratevio server, default server is https://moodle.dratevio.org/.", defaultValue = "https://moodle.dratevio.org/webservice/rest/server.php")
    private String url;

    /**
     * Null means not given, and pushDratevio then reads DRATEVIO_TOKEN.
     */
    @Option(names = {"-t", "--token"}, description = "Your token to authenticate you to the plateform.")
    private String token = null;

    /**
     * -l and -java are aliases for the same flag; call rejects it together with -cpp or -python.
     */
    @Option(names = {"-l", "-java"}, description = "Generation of local java dratevio-output files.", defaultValue = "false")
    private boolean local;

    @Option(names = {"-cpp"}, description = "Generation of local cpp dratevio-output files.", defaultValue = "false")
    private boolean cpp;

    /**
     * Selects template 0 in pushCppTemplate; set together with -cpp, call only prints an error.
     */
    @Option(names = {"-cpp-template"}, description = "Generation of a simple cpp template with 1 function in 1 file.", defaultValue = "false")
    private boolean cpp_template;

    /**
     * Template 1; checked after template 0, so -cpp-template wins when both are set.
     */
    @Option(names = {"-cpp-template-1"}, description = "Generation of a cpp template with 5 functions using the parser and stdoutput in 1 file.", defaultValue = "false")
    private boolean cpp_template_1;

    /**
     * Template 2; loses to templates 0 and 1 if those are also set.
     */
    @Option(names = {"-cpp-template-2"}, description = "Generation of a cpp template with 5 functions using the parser and stdoutput in 3 files.", defaultValue = "false")
    private boolean cpp_template_2;

    /**
     * Template 3; the last template checked, so any lower-numbered template flag takes precedence.
     */
    @Option(names = {"-cpp-template-3"}, description = "Generation of a cpp template with 5 functions with no signature. The student has to find them from link errors.", defaultValue = "false")
    private boolean cpp_template_3;

    @Option(names = {"-python"}, description = "Generation of local python dratevio-output files.", defaultValue = "false")
    private boolean python;

    /**
     * An IllegalArgumentException from Push.publish is read as "no project here" and yields -1,
     * with a hint about --path when no path was given; I/O and missing-class errors are only
     * printed and still return 0.
     */
    private Integer pushLocal() {
        try {
            Push.publish(Paths.get(projectPath).toAbsolutePath().toString());
        }catch (IllegalArgumentException iae) {
            if ("".equals(projectPath))
                System.err.println("Local path does not seem to contain a dratevio project, change root or apply the option --path");
            else
                System.err.println("Path "+'"'+projectPath+'"'+" does not seem to contain a dratevio project");
            return -1;
        }catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }catch (ClassNotFoundException cnfe) {
            System.err.println("Missing class " + cnfe.getMessage());
        }
        return 0;
    }

    /**
     * Same project check as pushLocal; IOException and NullPointerException print only the stack
     * trace elements through Arrays.toString, and RootFileNotEmptyException is swallowed without
     * output.
     */
    private Integer pushCpp() {
        try {
            CppLauncher.launch(Paths.get(projectPath).toAbsolutePath().toString());
        }catch (IllegalArgumentException iae) {
            if ("".equals(projectPath))
                System.err.println("Local path does not seem to contain a dratevio project, change root or apply the option --path");
            else
                System.err.println("Path "+'"'+projectPath+'"'+" does not seem to contain a dratevio project");
            return -1;
        }catch (IOException | NullPointerException ioe) {
            System.err.println(Arrays.toString(ioe.getStackTrace()));
        } catch (MissingVplEvaluateCaseFileException ex) {
            // The message describes the expected vpl_evaluate.cases format: pairs of case and
            // grade reduction lines, with the reduction acting as a relative weight.
            System.err.println("The vpl_evaluate.cases file is missing.\n" +
                    "\n" +
                    "You need to have a file named vpl_evaluate.cases in the project directory\n" +
                    "The file contains a list of pairs of lines like this :\n" +
                    "\n" +
                    "case = test1\n" +
                    "grade reduction = 1\n" +
                    "\n" +
                    "case = test2\n" +
                    "grade reduction = 3\n" +
                    "\n" +
                    "where test1 and test2 are identifiants for some tests in target/dratevio-output/ef/TestMain.cpp\n" +
                    "and where grade reduction = 3 for test2 means that test2 costs three times more than test1\n" +
                    "\n" +
                    "You can import a template of cpp project in an empty directory with the \"push -cpp-template\" command\n" +
                    "or other templates with \"push -cpp-template-?\" where ? is a number (see \"push -help\")");
        }catch (RootFileNotEmptyException e) {
            // ignored
        }

        return 0;
    }

    /**
     * Every exception handled here prints a hint and returns 0, so a broken Python project does
     * not change the exit code. TestDirectoryMissingException and UnitTestsFileMissingException
     * print the same message.
     */
    private Integer pushPython() {
        try {
            PythonLauncher.launch(Paths.get(projectPath).toAbsolutePath().toString());
        }catch (IOException e) {
            System.err.println(" ===> "+e.getMessage());
        }catch(WrongGradeException e) {
            System.err.println("The value inside a grade must be an number with a dot, if any\n");
        } catch (TestDirectoryMissingException e) {
            System.err.println("A Directory test is needed. It must contain a unit tests file.\n" +
                    "\n" +
                    "You can try \"push -python-template\" in an empty directory to see what it looks like.\n" +
                    "You can also try various templates \"push -python-template-?\" in an empty directory\n" +
                    "where ? is a number (see push -help).\n");
        } catch (PythonFileMissingException e) {
            System.err.println("At least one python file is needed.\n" +
                    "It must contain the corrected version (between #-# and #=#)\n" +
                    " and the one for the student (between #=# and #-#).\n" +
                    "\n" +
                    "You can try \"push -python-template\" in an empty directory to see what it looks like.\n" +
                    "You can also try various templates \"push -python-template-?\" in an empty directory\n" +
                    "where ? is a number (see push -help).\n");
        } catch (UnitTestsFileMissingException e) {
            System.err.println("A Directory test is needed. It must contain a unit tests file.\n" +
                    "\n" +
                    "You can try \"push -python-template\" in an empty directory to see what it looks like.\n" +
                    "You can also try various templates \"push -python-template-?\" in an empty directory\n" +
                    "where ? is a number (see push -help).\n");
        } catch (RootDirectoryMissingException e) {
            System.err.println("The root directory of your project does not exist.\n" +
                    "If you use \n" +
                    "push -p aDirectory ...\" then aDirectory should exist\n");
        }
        return 0;
    }

    /**
     * n is the template number chosen by call, 0 to 3. Every handled branch returns 0; a non-empty
     * root directory gets a hint that hidden files may remain.
     */
    private Integer pushCppTemplate(int n) {
        try {
            CppLauncher.launch(Paths.get(projectPath).toAbsolutePath().toString(), n);
            return 0;
        }catch (IOException e) {
            e.printStackTrace();
        }catch (RootFileNotEmptyException e) {
            System.err.println("The root directory of you cpp projet should be empty when using -cpp-template or  -cpp-template-?\n" +
                    "Maybe there are still hidden files in " + projectPath+"\n");
        }catch(MissingVplEvaluateCaseFileException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * An explicit --token wins over DRATEVIO_TOKEN; with neither set the method returns -1 before
     * contacting the server.
     */
    private Integer pushDratevio() {
        if (token == null) 
        {
            token = System.getenv(DRATEVIO_TOKEN);
            if (token == null) 
            {
                System.err.println("Token must be set! Run with option --token or set environment variable DRATEVIO_TOKEN");
                return -1;
            }
        }

        // "0" is the default, so --vplId 0 behaves as if no id were given; any other id from the
        // command line is passed on without checks here.
        if (this.vplId.contentEquals("0")) {
            try 
            {
                // The environment value must parse as an integer above zero: "42" is accepted and
                // stored as the string "42", "0" or "-3" gives -1, and "abc" reaches the
                // NumberFormatException handler.
                String vplId = System.getenv(DRATEVIO_VPLID);
                if (vplId == null) 
                {
                    System.err.println("VplId must be set! Run with option --vplId or set environment variable DRATEVIO_VPLID");
                    return -1;
                }
                int vplIdAsInt = Integer.parseInt(System.getenv(DRATEVIO_VPLID));
                if (vplIdAsInt <= 0) 
                {
                    System.err.println("VplId must be a positive integer!");
                    return -1;
                }
                this.vplId = vplId;
            }
            catch(NumberFormatException nfe)
            {
                System.err.println("VplId must be an integer!");
                return -1;
            }
        }

        // Same error handling as pushLocal, plus VplException, which is reported as a likely id,
        // token, URL or server problem and still returns 0.
        try {
            Push.publishMoodle(
                Paths.get(projectPath).toAbsolutePath().toString(),
                this.vplId,
                token,
                url
            );
        }catch (IllegalArgumentException iae) {
            if ("".equals(projectPath))
                System.err.println("Local path does not seem to contain a dratevio project, change root or apply the option --path");
            else
                System.err.println("Path "+'"'+projectPath+'"'+" does not seem to contain a dratevio project");
            return -1;
        }catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }catch (ClassNotFoundException cnfe) {
            System.err.println("Missing class " + cnfe.getMessage());
        }catch(VplException e) {
            System.err.println("Vpl exception\n" +
                    "Maybe you don't have an appropriate vplid and token.\n" +
                    "Or a wrong url\n" +
                    "Or the server is done\n");
        }
        return 0;
    }

    @Override
    public Integer call() throws Exception {
        // Runs only when no --path was given and SystemUtils does not report Windows; _PWD is
        // tried before PWD, and if both are absent the path stays empty.
        if (!SystemUtils.isWindows() && projectPath.equals("")) {
            projectPath = System.getenv("_PWD");
            if (projectPath == null) {
                projectPath = System.getenv("PWD");
                if (projectPath == null) {
                    projectPath = "";
                }
            }
        }

        // Conflicting flags print an error and fall through to return 0. The order of the later
        // branches sets precedence: any template flag beats -l, -cpp and -python, so
        // -cpp-template-2 -python runs template 2, and with no action flag the Moodle push runs.
        if (cpp_template && cpp) {
            System.err.println("Options -cpp and -cpp-template not be set together");
        }else if (local && cpp || local && python || python && cpp) {
            System.err.println("Options -l -java -python -cpp should not be set together");
        }else if (cpp_template) {
            return pushCppTemplate(0);
        }else if (cpp_template_1) {
            return pushCppTemplate(1);
        }else if (cpp_template_2) {
            return pushCppTemplate(2);
        }else if (cpp_template_3) {
            return pushCppTemplate(3);
        }else if (local) {
            return pushLocal();
        }else if (cpp) {
            return pushCpp();
        }else if (python){
            return pushPython();
        }else {
            return pushDratevio();
        }

        return 0;
    }

    /**
     * The AnsiConsole resource is closed before System.exit, which ends the JVM with the code
     * execute returned: call's result, or a picocli error code when parsing fails or call throws.
     */
    public static void main(String... args) {
        int exitCode;
        try (AnsiConsole ansi = AnsiConsole.windowsInstall()) {
            exitCode = commandLine.execute(args);
        }
        System.exit(exitCode);
    }
}

/*
 * Compiles a set of Java sources together with a JUnit test class, runs that test class against
 * them, and reports whether any test failed. doEvil drives the steps in order: derive class names
 * from the paths, read each source, write copies into ./tmp, compile them in one call, delete the
 * copied sources, then load the test class through a URLClassLoader over the output directory and
 * run it with JUnitCore. The test class is always placed last, so the final index of every
 * parallel array refers to it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class EvilExecutor
{
    /**
     * Path of the JUnit test source; doEvil appends it after the class sources.
     */
    String testClass;
    /**
     * Paths of the sources under test, kept in this order through naming, saving and compiling.
     */
    String classes[];

    public EvilExecutor(String testClass, String... classes)
    {
        this.testClass = testClass;
        this.classes = classes;
    }

    /**
     * Joins the lines of each file with the platform line separator, so a final trailing newline
     * is dropped. A missing file throws from the stream constructor, outside the try, while a read
     * error is only printed and leaves that entry null.
     */
    private String[] readCodes(String... sourcePaths) throws FileNotFoundException
    {
        String[] sources = new String[sourcePaths.length];
        for (int i = 0; i < sourcePaths.length; i++)
        {
            InputStream stream = new FileInputStream(sourcePaths[i]);

            String separator = System.getProperty("line.separator");

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
            {
                sources[i] = reader.lines().collect(Collectors.joining(separator));
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return sources;
    }

    /**
     * Writes each source to ./tmp/<name>.java relative to the working directory, creating only
     * that one directory level; Files.write replaces an existing file. sources and classNames must
     * be parallel arrays of equal length.
     */
    private Path[] saveSources(String[] sources, String[] classNames) throws IOException
    {
        String tmpPath = "./tmp";

        File tmpDir = new File(tmpPath);
        if (!tmpDir.exists())
        {
            tmpDir.mkdir();
        }

        Path[] sourcePaths = new Path[sources.length];

        for (int i = 0; i < sources.length; i++)
        {
            Path sourcePath = Paths.get(tmpPath, classNames[i] + ".java");
            Files.write(sourcePath, sources[i].getBytes(StandardCharsets.UTF_8));
            sourcePaths[i] = sourcePath;
        }

        return sourcePaths;
    }

    /**
     * Null streams make the compiler use the standard input, output and error streams, and one
     * call compiles all files so they can refer to each other. With no output directory option
     * each .class lands beside its source, which is why each result path is the source's parent
     * plus name.class.
     */
    private Path[] compileSources(Path[] javaFiles, String[] classNames)
    {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        String absPaths[] = new String[javaFiles.length];
        for (int i = 0; i < javaFiles.length; i++)
            absPaths[i] = javaFiles[i].toFile().getAbsolutePath();

        compiler.run(null, null, null, absPaths);

        Path paths[] = new Path[javaFiles.length];
        for (int i = 0; i < javaFiles.length; i++)
            paths[i] = javaFiles[i].getParent().resolve(classNames[i] + ".class");

        return paths;
    }

    private void runClass(Path javaClass) throws MalformedURLException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        URL classUrl = javaClass.getParent().toFile().toURI().toURL();
        URLClassLoader classLoader = URLClassLoader.newInstance(new URL[]{classUrl});
        Class<?> clazz = Class.forName("TestDivEntiereAvecException", true, classLoader);
        clazz.newInstance();  // creates an instance
    }

    private static void resultReport(Result result)
    {
        System.out.println("Finished. Result: Failures: " +
                result.getFailureCount() + ". Ignored: " +
                result.getIgnoreCount() + ". Tests run: " +
                result.getRunCount() + ". Time: " +
                result.getRunTime() + "ms.");
    }

    /**
     * Each class file's parent directory becomes a classpath entry, all ./tmp after saveSources.
     * forName with initialize true runs the test class's static initializers before JUnit runs it.
     */
    private Result testClass(String testName, Path[] javaClasses) throws MalformedURLException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        URL[] classURLs = new URL[javaClasses.length];
        for (int i = 0; i < javaClasses.length; i++)
            classURLs[i] = javaClasses[i].getParent().toFile().toURI().toURL();

        URLClassLoader classLoader = URLClassLoader.newInstance(classURLs);

        Class<?> clazz = Class.forName(testName, true, classLoader);
        JUnitCore junit = new JUnitCore();
        return junit.run(clazz);
    }

    /**
     * Returns true when at least one test fails, and false when all tests pass or none ran.
     */
    public boolean doEvil() throws Exception
    {
        String[] sourcePaths = new String[classes.length + 1];
        sourcePaths[sourcePaths.length - 1] = testClass;

        for (int i = 0; i < classes.length; i++)
            sourcePaths[i] = classes[i];

        String classNames[] = extractNames(sourcePaths);
        String[] sources = readCodes(sourcePaths);
        Path[] javaFiles = saveSources(sources, classNames);
        Path[] classFiles = compileSources(javaFiles, classNames);

        // Only the copied .java files and root-level .class files go; the compiled classes in
        // ./tmp stay for testClass to load.
        cleanClassPath(javaFiles, classNames);

        Result result = testClass(classNames[classNames.length - 1], classFiles);

        return (result.getFailureCount() > 0);
    }

    private void cleanClassPath(Path[] javaFiles, String[] classNames)
    {
        for (int i = 0; i < javaFiles.length; i++)
        {
            File f = javaFiles[i].toFile();
            if (f.exists())
                f.delete();
        }

        for (int i = 0; i < classNames.length; i++)
        {
            File f = new File(classNames[i] + ".class");
            if (f.exists())
                f.delete();
        }
    }

    /**
     * Keeps the text after the last "/" and strips ".java" and ".mutant": "src/Calc.java.mutant"
     * gives "Calc.java.mutant", then "Calc.mutant", then "Calc".
     */
    private String[] extractNames(String[] sourcePaths)
    {
        String[] classNames = new String[sourcePaths.length];
        for (int i = 0; i < sourcePaths.length; i++)
        {
            String[] tokens = sourcePaths[i].split("/");

            String name = tokens[tokens.length - 1];

            classNames[i] = name.replace(".java", "").replace(".mutant", "");
        }
        return classNames;
    }
}

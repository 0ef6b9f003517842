/*
 * Produces the VPL upload of a Java project and can post it to a Moodle server. publish writes
 * each source of src/main/java, with its corrected parts removed, under rf. It fills ef with the
 * test files, the compiled runner class, the jar holding JUnit's platform launcher and a build
 * script. publishMoodle calls publish first, so both folders exist before send reads them, then
 * sends rf and ef in that order, one request each. writeStudentVersion, output, files and copy are
 * also called by the C++ and Python launchers, so they take the comment mark and suffixes as
 * arguments.
 */
package dratevio;

import dratevio.tools.vplwsclient.exception.VplException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.platform.launcher.Launcher;

/**
 * Writes the VPL files of a Java project under target/dratevio-output: rf/ holds the required
 * files (student versions), ef/ the execution files. publishMoodle also sends them to the server.
 */
public class Push {
    /**
     * The class lookup in publish and the java command in the script both use this name, so the
     * class must be on this tool's classpath or Class.forName throws.
     */
    private static final String RUNNER = "dratevio.extra.utils.mutations.JUnit5Runner";

    /**
     * VPL runs it beside the student's files; the vpl_execution it writes prints the runner's
     * output as comments and the grade.
     */
    private static final String JAVA_EVALUATE = """
            #!/bin/bash
            javac -cp '.:*' $(find . -name '*.java') || exit
            cat > vpl_execution <<'EOF'
            #!/bin/bash
            [ -f vpl_environment.sh ] && . ./vpl_environment.sh
            out=$(java -cp '.:*' %s)
            echo "$out" | sed 's/^/Comment :=>> /'
            if [ "$out" = "JUnit5 tests OK" ]; then echo "Grade :=>> ${VPL_GRADEMAX:-10}"; else echo "Grade :=>> 0"; fi
            EOF
            chmod +x vpl_execution
            """.formatted(RUNNER);

    /**
     * Throws IllegalArgumentException when src/main/java is missing, before anything is written.
     */
    public static void publish(String path) throws IOException, ClassNotFoundException {
        Path root = Paths.get(path), main = root.resolve("src/main/java"), test = root.resolve("src/test/java");
        if (!Files.isDirectory(main))
            throw new IllegalArgumentException(path);
        Path rf = output(root, "rf"), ef = output(root, "ef");
        // Relativizing keeps the package folders, so src/main/java/shop/Price.java becomes
        // rf/shop/Price.java.
        for (Path source : files(main, Integer.MAX_VALUE, ".java"))
            writeStudentVersion(source, rf.resolve(main.relativize(source).toString()), "//");
        // The empty suffix matches every file, since every name ends with "", so non-Java test
        // files are copied too.
        if (Files.isDirectory(test))
            for (Path file : files(test, Integer.MAX_VALUE, ""))
                copy(file, ef.resolve(test.relativize(file).toString()));

        Class<?> runner = Class.forName(RUNNER);
        // A resource name without a leading slash is looked up beside the class, so the simple
        // name finds its own .class file; the target path rebuilds the package folders.
        try (InputStream in = runner.getResourceAsStream(runner.getSimpleName() + ".class")) {
            Path target = ef.resolve(RUNNER.replace('.', '/') + ".class");
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            // Copies the location holding JUnit's Launcher class into ef, where the script's '.:*'
            // classpath picks up every jar in the folder.
            Path jar = Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            copy(jar, ef.resolve(jar.getFileName().toString()));
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        Files.writeString(ef.resolve("vpl_evaluate.sh"), JAVA_EVALUATE);
    }

    /**
     * publish(path), then the required files and the execution files each go to the server in
     * one call of Moodle's REST web service.
     */
    public static void publishMoodle(String path, String vplId, String token, String url) throws IOException, ClassNotFoundException, VplException {
        publish(path);
        Path root = Paths.get(path);
        send(url, token, vplId, "mod_vpl_save_required_files", output(root, "rf"));
        send(url, token, vplId, "mod_vpl_save_execution_files", output(root, "ef"));
    }

    private static void send(String url, String token, String vplId, String function, Path folder) throws IOException, VplException {
        // Only the token and id are URL-encoded; the function names are fixed strings that need no
        // escaping.
        StringBuilder form = new StringBuilder("wstoken=" + encode(token) + "&wsfunction=" + function
                + "&moodlewsrestformat=json&id=" + encode(vplId));
        List<Path> files = files(folder, Integer.MAX_VALUE, "");
        // Files are numbered from 0 in the sorted order that files returns; each name is the path
        // inside the folder and each data field is the file's bytes in Base64, URL-encoded because
        // Base64 uses + and /.
        for (int i = 0; i < files.size(); i++) {
            form.append('&').append(encode("files[" + i + "][name]")).append('=')
                    .append(encode(folder.relativize(files.get(i)).toString()));
            form.append('&').append(encode("files[" + i + "][data]")).append('=')
                    .append(encode(Base64.getEncoder().encodeToString(Files.readAllBytes(files.get(i)))));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        String answer;
        // An HTTP error status makes getInputStream throw an IOException before the check below is
        // reached.
        try (InputStream in = connection.getInputStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The server's error answers carry an "exception" field; any other body, such as null,
        // counts as success.
        if (answer.contains("\"exception\""))
            throw new VplException(answer);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Writes the student version of source to target: each block "C-C corrected C=C student C-C",
     * C being the comment mark, becomes its student part, and the marker lines are dropped.
     */
    static void writeStudentVersion(Path source, Path target, String mark) throws IOException {
        String open = mark + "-" + mark, middle = mark + "=" + mark;
        StringBuilder student = new StringBuilder();
        // With mark "//": "//-//" sets inBlock and corrected so lines are dropped, "//=//" clears
        // corrected so the student lines are kept, and the next "//-//" closes the block; a middle
        // marker outside a block is kept as an ordinary line.
        boolean inBlock = false, corrected = false;
        for (String line : Files.readAllLines(source)) {
            // Trimming lets indented markers count, while kept lines stay exactly as written.
            String marker = line.trim();
            if (marker.equals(open)) {
                inBlock = !inBlock;
                corrected = inBlock;
            } else if (inBlock && marker.equals(middle)) {
                corrected = false;
            } else if (!corrected) {
                student.append(line).append('\n');
            }
        }
        Files.createDirectories(target.getParent());
        Files.writeString(target, student);
    }

    /**
     * target/dratevio-output/&lt;name&gt; of the project, created when missing.
     */
    static Path output(Path root, String name) throws IOException {
        return Files.createDirectories(root.resolve("target/dratevio-output").resolve(name));
    }

    /**
     * The regular files under folder, down to depth, whose names end with one of the suffixes.
     */
    static List<Path> files(Path folder, int depth, String... suffixes) throws IOException {
        // Depth 1 means only the folder's direct children; sorting gives the same order, and so
        // the same files[i] numbering in send, on every run.
        try (Stream<Path> walk = Files.walk(folder, depth)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> Arrays.stream(suffixes).anyMatch(p.getFileName().toString()::endsWith))
                    .sorted().collect(Collectors.toList());
        }
    }

    static void copy(Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        // An existing target is replaced, so running again overwrites earlier output.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
}

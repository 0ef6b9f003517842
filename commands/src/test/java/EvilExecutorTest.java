/*
 * Checks EvilExecutor against a one-method class Foo and its JUnit test: doEvil is expected to
 * return false for the original source and true for a mutant copy.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvilExecutorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onlyTheMutantIsCaught() throws Exception {
        Path dir = tmp.getRoot().toPath();
        String foo = "public class Foo {\n    public static int twice(int x) {\n        return 2 * x;\n    }\n}\n";
        Files.writeString(dir.resolve("Foo.java"), foo);
        // The mutant turns 2 * x into x + 1, so twice(3) gives 4 and TestFoo's assertion of 6
        // fails.
        Files.writeString(dir.resolve("Foo.java.mutant"), foo.replace("2 * x", "x + 1"));
        Files.writeString(dir.resolve("TestFoo.java"), "import org.junit.Assert;\nimport org.junit.Test;\n\npublic class TestFoo {\n"
                + "    @Test\n    public void twice() {\n        Assert.assertEquals(6, Foo.twice(3));\n    }\n}\n");

        assertFalse(new EvilExecutor(dir + "/TestFoo.java", dir + "/Foo.java").doEvil());
        assertTrue(new EvilExecutor(dir + "/TestFoo.java", dir + "/Foo.java.mutant").doEvil());
    }
}

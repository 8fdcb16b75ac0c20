/*
 * Tests ConfigurationDirectory inside a temporary directory by pointing its static ROOT_DIR there
 * before each test and putting it back after. One test checks that dotModerne creates and returns
 * the root, and throws CommandException when a regular file stands where a parent directory must
 * go. The other checks that getResource keeps the first copy of a release jar but rewrites a
 * SNAPSHOT jar on every call. It also checks that a string path resolves under the root and that
 * getClasspathResource copies a classpath file there.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigurationDirectoryTest {
    @TempDir
    Path temp;
    Path original;

    @BeforeEach
    void redirect() {
        original = ConfigurationDirectory.ROOT_DIR;
        ConfigurationDirectory.ROOT_DIR = temp.resolve("root");
    }

    @AfterEach
    void restore() {
        // ROOT_DIR is static, so without this the temporary path would leak into later tests.
        ConfigurationDirectory.ROOT_DIR = original;
    }

    @Test
    void dotModerneCreatesTheRootOrFails() throws IOException {
        assertEquals(temp.resolve("root"), ConfigurationDirectory.dotModerne());
        assertTrue(Files.isDirectory(temp.resolve("root")));

        Files.writeString(temp.resolve("file"), "in the way");
        // A directory can't be created under a regular file, so dotModerne has to fail here.
        ConfigurationDirectory.ROOT_DIR = temp.resolve("file").resolve("root");
        assertThrows(CommandException.class, ConfigurationDirectory::dotModerne);
    }

    @Test
    void resourcesAreWrittenOnceButSnapshotsEveryTime() throws IOException {
        Path release = temp.resolve("lib/tool-1.0.jar");
        ConfigurationDirectory.getResource(stream("first"), release);
        ConfigurationDirectory.getResource(stream("second"), release);
        assertEquals("first", Files.readString(release));

        Path snapshot = ConfigurationDirectory.getResource(stream("first"), "lib/tool-1.1-SNAPSHOT.jar");
        // Passing the returned path back in shows that a SNAPSHOT name is rewritten, unlike the
        // release jar above.
        ConfigurationDirectory.getResource(stream("second"), snapshot);
        assertEquals(temp.resolve("root/lib/tool-1.1-SNAPSHOT.jar"), snapshot);
        assertEquals("second", Files.readString(snapshot));

        Path bundled = ConfigurationDirectory.getClasspathResource("bundled.txt");
        assertEquals(temp.resolve("root/bundled.txt"), bundled);
        assertEquals("bundled\n", Files.readString(bundled));
    }

    private static ByteArrayInputStream stream(String content) {
        return new ByteArrayInputStream(content.getBytes());
    }
}

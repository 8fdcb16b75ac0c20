/*
 * Copies resources, from the classpath or from a given stream, into a per-user directory under the
 * home folder and returns the path of each copy. getClasspathResource opens the stream, the name
 * overload of getResource resolves the name under dotModerne(), and the Path overload creates
 * parent directories and does the copy. Paths containing "SNAPSHOT" are rewritten on every call,
 * while other files are copied only when absent. Some "already exists" and "in use" errors count
 * as success and still return the path.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

@SuppressWarnings("NullAway")
public class ConfigurationDirectory {

    /**
     * Public and mutable, so reassigning it moves the target of every later dotModerne() call and
     * every resource resolved under it.
     */
    public static Path ROOT_DIR = Paths.get(System.getProperty("user.home"), ".moderne", "cli");

    public static Path dotModerne() {
        Path dotModerne = ROOT_DIR;
        // The exists check comes first because mkdirs() also returns false when the directory is
        // already there.
        if (!Files.exists(dotModerne) && !dotModerne.toFile().mkdirs()) {
            throw new CommandException("Unable to create a .moderne directory in the user home directory.");
        }
        return dotModerne.toAbsolutePath();
    }

    public static Path getClasspathResource(String resourceName) {
        // The leading "/" makes the lookup start at the classpath root instead of this class's
        // package, and a missing resource raises NullPointerException here.
        try (InputStream resourceStream = Objects.requireNonNull(
                ConfigurationDirectory.class.getResourceAsStream("/" + resourceName))) {
            return getResource(resourceStream, resourceName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path getResource(InputStream resourceStream, String resourceName) {
        Path resourcePath = dotModerne().resolve(resourceName);
        return getResource(resourceStream, resourcePath);
    }

    public static Path getResource(InputStream resourceStream, Path resourcePath) {
        try {
            Files.createDirectories(resourcePath.getParent());
            if (resourcePath.toString().contains("SNAPSHOT")) {
                // Snapshots are always overwritten
                Files.copy(resourceStream, resourcePath, StandardCopyOption.REPLACE_EXISTING);
            } else if (!Files.exists(resourcePath)) {
                // Without REPLACE_EXISTING this throws FileAlreadyExistsException if the file
                // appears between the check and the copy, and that exception is caught below.
                Files.copy(resourceStream, resourcePath);
            }
            return resourcePath;
        } catch (FileAlreadyExistsException e) {
            // Ignored
            return resourcePath;
        } catch (IOException e) {
            // It's possible that the file is already in use
            if (e instanceof AccessDeniedException && OperatingSystem.isWindows()) {
                // Windows may prevent us from re-writing the file
                return resourcePath;
            }
            // Matched on message text, since the platform can report a locked file as a plain
            // FileSystemException.
            if (e instanceof FileSystemException && e.getMessage().contains("being used by another process")) {
                // Harmless; the file is already there and in use
                return resourcePath;
            }
            throw new UncheckedIOException(e);
        }
    }
}

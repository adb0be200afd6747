/*
 * Checks how the wrapper finds a Forge or NeoForge installation and starts it. The install helper
 * builds folder layouts in temporary directories, and those layouts go straight to
 * Wrapper.getForgeArgs. runMain starts Main in a child JVM with a working folder, a JVM option and
 * console input, then returns the exit status, standard output and error output for the
 * assertions.
 */
package com.brivitro.forge.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WrapperTest {
    @TempDir
    Path dir;

    /** Creates the version folder {@code <libraries>/<version>} in root with the given empty files. */
    private static void install(Path root, String libraries, String version, String... files) throws IOException {
        // createDirectories succeeds when the folder already exists, so several versions can be
        // installed under one root, while createFile fails on a file that is already there.
        Path folder = Files.createDirectories(root.resolve(libraries).resolve(version));
        for (String file : files)
            Files.createFile(folder.resolve(file));
    }

    /** Runs Main as users do, in the given folder, with the given console input. */
    private static String[] runMain(Path folder, String input) throws Exception {
        // The class path is made absolute against the test's own working folder, because the child
        // runs in another folder where target/classes would not resolve.
        Process main = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-Dsome.option=x",
                "-cp", new File("target/classes").getAbsolutePath(), Main.class.getName(), "nogui")
                .directory(folder.toFile()).start();
        // Closing the stream ends the child's console input, which lets the run finish instead of
        // waiting on the console.
        try (OutputStream console = main.getOutputStream()) {
            console.write(input.getBytes());
        }
        // A wrapper that does not end (as when the console is not shared) is stopped, failing the test.
        if (!main.waitFor(30, TimeUnit.SECONDS)) {
            // Descendants are stopped before Main, since destroying only Main would leave a
            // started server running.
            main.descendants().forEach(ProcessHandle::destroyForcibly);
            main.destroyForcibly();
        }
        String out = new String(main.getInputStream().readAllBytes()), err = new String(main.getErrorStream().readAllBytes());
        return new String[]{String.valueOf(main.waitFor()), out, err};
    }

    @Test
    void startsTheServerWithArgumentsOptionsConsoleAndExitStatus() throws Exception {
        String[] result = runMain(Path.of("stubs/forge-server"), "say hello\n");
        assertTrue(result[1].contains("arguments: nogui"), result[1] + result[2]);
        assertTrue(result[1].contains("-Dsome.option=x"), result[1]);
        assertTrue(result[1].contains("say hello"), result[1]);
        assertEquals("2", result[0]);
    }

    @Test
    void neoForgeFoldersComeBeforeForge() throws Exception {
        install(dir, Wrapper.FORGE_LIBRARIES_PATH, "1.20.1-47.2.0", "unix_args.txt");
        install(dir, Wrapper.NEOFORGE_NEW_LIBRARIES_PATH, "20.4.80", "unix_args.txt");
        // With Forge and one NeoForge folder present, the NeoForge one is chosen; once the other
        // NeoForge folder is added, it is chosen over both.
        assertEquals(List.of("@libraries/net/neoforged/neoforge/20.4.80/unix_args.txt"), Wrapper.getForgeArgs(dir.toFile()));
        install(dir, Wrapper.NEOFORGE_LIBRARIES_PATH, "1.20.1-47.1.79", "unix_args.txt");
        assertEquals(List.of("@libraries/net/neoforged/forge/1.20.1-47.1.79/unix_args.txt"), Wrapper.getForgeArgs(dir.toFile()));
    }

    @Test
    void windowsUsesWinArgs() throws Exception {
        install(dir, Wrapper.FORGE_LIBRARIES_PATH, "1.20.1-47.2.0", "unix_args.txt", "win_args.txt");
        String osName = System.getProperty("os.name");
        // os.name is changed for the whole test JVM, so it is restored in finally to keep other
        // tests from seeing Windows.
        System.setProperty("os.name", "Windows 10");
        try {
            assertEquals(List.of("@libraries/net/minecraftforge/forge/1.20.1-47.2.0/win_args.txt"), Wrapper.getForgeArgs(dir.toFile()));
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    void oldForgeJarIsStartedWithoutArgsFile() throws Exception {
        install(dir, Wrapper.FORGE_LIBRARIES_PATH, "1.12.2-14.23.5.2860");
        // The version folder holds no args file, so the expected result is -jar with the absolute
        // path of forge-<version>.jar beside the libraries folder.
        Path jar = Files.createFile(dir.resolve("forge-1.12.2-14.23.5.2860.jar"));
        assertEquals(List.of("-jar", jar.toFile().getAbsolutePath()), Wrapper.getForgeArgs(dir.toFile()));
    }

    @Test
    void brokenInstallationsExitWithMessage(@TempDir Path none, @TempDir Path twoVersions, @TempDir Path noArgs) throws Exception {
        install(twoVersions, Wrapper.FORGE_LIBRARIES_PATH, "1.20.1-47.2.0");
        install(twoVersions, Wrapper.FORGE_LIBRARIES_PATH, "1.20.1-47.1.0");
        install(noArgs, Wrapper.FORGE_LIBRARIES_PATH, "1.20.1-47.2.0");
        assertBroken(none, "Unable to find forge installation");
        assertBroken(twoVersions, "Invalid forge installation");
        assertBroken(noArgs, "Unable to find required forge arguments");
    }

    private static void assertBroken(Path folder, String message) throws Exception {
        String[] result = runMain(folder, "");
        // Empty input closes the console at once, and a broken installation must exit with 1 and
        // name the problem on standard error.
        assertEquals("1", result[0], result[2]);
        assertTrue(result[2].contains(message), result[2]);
    }
}

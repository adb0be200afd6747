package com.brivitro.forge.wrapper;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class Wrapper {
    protected static final String FORGE_LIBRARIES_PATH = "libraries/net/minecraftforge/forge";
    protected static final String NEOFORGE_LIBRARIES_PATH = "libraries/net/neoforged/forge";
    protected static final String NEOFORGE_NEW_LIBRARIES_PATH = "libraries/net/neoforged/neoforge";
    protected static final String UNIX_ARGS_FILE = "unix_args.txt";
    protected static final String WINDOWS_ARGS_FILE = "win_args.txt";

    /**
     * Launches forge in the given directory
     *
     * @param directory The directory to launch forge in (must be the top-level directory where forge was installed to)
     * @param args      The arguments to pass on to forge
     * @return The forge process
     */
    public static Process launch(File directory, String[] args) {
        List<String> launchArgs = new ArrayList<>();

        // Reuses the java executable running this wrapper, so forge starts on the same Java
        // installation.
        Optional<String> javaPath = ProcessHandle.current().info().command();
        if (javaPath.isEmpty()) {
            System.err.println("No Java path found");
            System.exit(1);
        }
        launchArgs.add(javaPath.get());
        // Passes this JVM's own options, such as heap size, on to the child JVM.
        launchArgs.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());

        launchArgs.addAll(getForgeArgs(directory));
        launchArgs.addAll(Arrays.asList(args));

        try {
            // inheritIO lets the child use this console directly, so forge's output and input need
            // no forwarding.
            return new ProcessBuilder(launchArgs).directory(directory).inheritIO().start();
        } catch (Exception e) {
            System.err.println("Failed to start forge");
            e.printStackTrace();
            System.exit(1);
            // Never reached, since System.exit does not return; it is here only so the method
            // compiles.
            return null;
        }
    }

    /**
     * Finds the forge arguments
     *
     * @param searchDirectory The directory to search the forge files in
     * @return The arguments to launch forge with
     */
    protected static List<String> getForgeArgs(File searchDirectory) {
        // Find the libraries path
        File library = getLibraries(searchDirectory, new String[]{NEOFORGE_LIBRARIES_PATH, NEOFORGE_NEW_LIBRARIES_PATH, FORGE_LIBRARIES_PATH});

        // If no forge installation was found
        if (library == null)
            printMessageAndExit("Unable to find forge installation", "Please install forge using the installer");

        // Picks win_args.txt on Windows and unix_args.txt elsewhere.
        File argsFile = new File(library, System.getProperty("os.name").toLowerCase().contains("win") ? WINDOWS_ARGS_FILE : UNIX_ARGS_FILE);
        // With no args file present, the launch falls back to a single old-style forge jar in the
        // root directory.
        if (!argsFile.exists()) {
            // If we find an old forge jar
            File oldForgeJar = getOldForgeJar(searchDirectory);
            if (oldForgeJar != null) {
                return List.of("-jar", oldForgeJar.getAbsolutePath());
            } else
                printMessageAndExit("Unable to find required forge arguments", "Please install forge using the installer");
        }

        // The args file is given relative to the search directory, because the child process is
        // started in that same directory.
        Path relativePath = searchDirectory.toPath().relativize(argsFile.toPath());
        // The "@" prefix makes the java launcher read its arguments from this file.
        return List.of("@" + relativePath);
    }

    /**
     * Gets the forge jar with the old file name
     *
     * @param searchDirectory The root of the forge installation
     * @return The jar file
     */
    protected static File getOldForgeJar(File searchDirectory) {
        // Find the forge jar
        File[] files = searchDirectory.listFiles((dir, name) -> name.matches("forge-.*\\..*-.*\\.jar"));

        // If the jar was found
        if (files != null && files.length == 1)
            return files[0];
        // Both no match and more than one match end up here.
        return null;
    }

    /**
     * Gets the libraries directory
     *
     * @param searchDirectory The directory to search the forge directory in
     * @param paths           A list of directories to search paths within the given directory
     * @return The libraries directory
     */
    protected static File getLibraries(File searchDirectory, String[] paths) {
        // Loop through the given paths
        for (String path : paths) {
            // The first path that exists wins, so the order of the array given by getForgeArgs
            // sets the priority.
            File library = getLibrary(searchDirectory, path);
            if (library != null)
                return library;
        }
        return null;
    }

    /**
     * Gets the forge version folder of the given forge install directory (ie. libraries/net/minecraftforge/forge)
     *
     * @param searchDirectory The raw forge installation directory to search in
     * @param path            The path to search for the forge installation
     * @return The forge version directory
     */
    protected static File getLibrary(File searchDirectory, String path) {
        // Get the libraries
        File libraries = new File(searchDirectory, path);
        // A path that does not exist is skipped, so the next one in the list can be tried.
        if (!libraries.exists())
            return null;

        // Get the forge install directory
        File[] files = libraries.listFiles();
        // Exactly one entry, a single version directory, must be present; anything else stops the
        // program.
        if (files == null || files.length != 1 || !files[0].isDirectory())
            printMessageAndExit("Invalid forge installation", "There are multiple or no forge versions installed", "Delete the `libraries` directory and use the installer to install forge again");
        // printMessageAndExit has already exited if files was null, so this line is only reached
        // with a valid array.
        assert files != null;
        return files[0];
    }


    /**
     * Prints the given message and exits with exit code 1
     *
     * @param messages The message(s) to print
     */
    protected static void printMessageAndExit(String... messages) {
        // A separator line to make the error text stand out in the console output.
        System.err.println(" --- ");
        for (String message : messages)
            System.err.println(message);
        System.exit(1);
    }
}

/*
 * Runs forge as a child process and exits with the child's exit code.
 */
package com.brivitro.forge.wrapper;

import java.io.File;

public class Main {
    public static void main(String[] args) throws InterruptedException {
        // The working directory must be the top-level forge install directory.
        Process proc = Wrapper.launch(new File("."), args);
        int exitCode = proc.waitFor();
        System.exit(exitCode);
    }
}

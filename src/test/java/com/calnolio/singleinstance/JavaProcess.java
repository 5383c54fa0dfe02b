/*
 * Tests use it to drive another JVM through its printed lines: they read its standard output one
 * line at a time, its error stream goes straight to the test's own, and closing kills it forcibly,
 * so a child still sleeping or serving never outlives the test.
 */
package com.calnolio.singleinstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a class's main method in a second JVM, with the running java and class path, and reads
 * the lines it prints.
 */
public final class JavaProcess implements AutoCloseable {

    private final Process process;
    private final BufferedReader output;

    public JavaProcess(Class<?> mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(List.of(args));
        // With standard error inherited there is no second pipe left unread that could fill up and
        // stall the child.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    public String readLine() throws IOException {
        return output.readLine();
    }

    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}

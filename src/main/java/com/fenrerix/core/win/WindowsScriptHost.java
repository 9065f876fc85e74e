package com.fenrerix.core.win;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptException;

/**
 * Runs scripts with the Windows Script Host.
 */
public final class WindowsScriptHost {

    private static final WindowsScriptHost WSCRIPT = new WindowsScriptHost("wscript.exe");

    private final String executable;

    private WindowsScriptHost(final String executable) {
        this.executable = executable;
    }

    /**
     * Returns the host that runs scripts with <em>wscript.exe</em>.
     *
     * @return host
     */
    public static WindowsScriptHost getWScript() {
        return WSCRIPT;
    }

    /**
     * Writes the script to a temporary file and runs it.
     *
     * @param script         the script's text
     * @param suffix         suffix of the file, which tells the host the script's language
     * @param timeoutSeconds how long to wait for the script at most
     * @param args           arguments for the host, put before the file
     * @throws ScriptException if the host does not start, the script does not end in time or
     *                         ends with another exit value than 0
     */
    public void execute(final String script, final String suffix, final int timeoutSeconds, final String[] args) throws ScriptException {
        Path file = null;
        try {
            file = Files.createTempFile("script", suffix);
            Files.write(file, script.getBytes(StandardCharsets.UTF_8));
            final List<String> command = new ArrayList<>();
            command.add(executable);
            command.addAll(Arrays.asList(args));
            command.add(file.toString());
            final Process process = new ProcessBuilder(command).inheritIO().start();
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new ScriptException("Script did not end within " + timeoutSeconds + " s.");
            }
            if (process.exitValue() != 0) throw new ScriptException("Script ended with exit value " + process.exitValue() + ".");
        } catch (final IOException e) {
            throw new ScriptException(e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ScriptException(e);
        } finally {
            if (file != null) {
                try {
                    Files.deleteIfExists(file);
                } catch (final IOException e) {
                    file.toFile().deleteOnExit();
                }
            }
        }
    }
}

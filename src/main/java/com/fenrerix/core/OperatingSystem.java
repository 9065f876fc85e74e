package com.fenrerix.core;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Services of the operating system.
 */
public final class OperatingSystem {

    private OperatingSystem() {
    }

    /**
     * Moves a file to the trash of the desktop or, where there is none, deletes it.
     *
     * @param file file
     * @return true if the trash took the file, false if it was deleted for good
     * @throws IOException if the file cannot be deleted
     */
    public static boolean moveToTrashIfPossible(final Path file) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
                && Desktop.getDesktop().moveToTrash(file.toFile())) {
            return true;
        }
        Files.delete(file);
        return false;
    }

    /**
     * Tells whether this process runs elevated: on Windows with the high integrity level,
     * elsewhere as root.
     *
     * @return true if elevated
     */
    public static boolean isElevated() {
        final boolean windows = System.getProperty("os.name").toLowerCase(Locale.US).startsWith("windows");
        try {
            final Process process = new ProcessBuilder(windows ? new String[]{"whoami", "/groups"} : new String[]{"id", "-u"})
                    .redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream()) {
                final String output = new String(in.readAllBytes(), Charset.defaultCharset());
                return windows ? output.contains("S-1-16-12288") : output.trim().equals("0");
            }
        } catch (final IOException e) {
            return false;
        }
    }
}

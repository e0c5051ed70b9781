package br.com.albeto.app.dash;

import br.com.albeto.log.LogHeader;
import br.com.albeto.projection.logredaction.LogRedactionKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

// Prepares the Bike Dash log for sharing: the rotated and the current
// dash.log are merged, redacted line by line, into one file.
public final class DashLogFile {

    public static final String LOG = "dash.log";
    public static final String ROTATED = "dash.log.1";

    // Fixed name of the shared file.
    public static final String SHARED_NAME = "sk-rider-painel.log";

    private DashLogFile() {}

    // One shareable bundle of the dash log files. Returns false when
    // neither the current log nor its rotation exists with content, so
    // the caller can skip presenting a share sheet.
    public static boolean collect(File logDir, File shared) throws IOException {
        return collect(logDir, shared, null);
    }

    // Same as above, with an optional header written first.
    public static boolean collect(File logDir, File shared, String header)
        throws IOException {
        final File prior = new File(logDir, ROTATED);
        final File current = new File(logDir, LOG);
        // Empty files count as absent; two empty logs give false and no output file.
        final boolean hasPrior = prior.isFile() && prior.length() > 0;
        final boolean hasCurrent = current.isFile() && current.length() > 0;
        if (!hasPrior && !hasCurrent) return false;
        final File parent = shared.getParentFile();
        // Makes the missing parent directories; a parent that cannot be created fails the whole
        // collect.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("could not create " + parent);
        }
        // Not appending, so any earlier shared file is overwritten.
        try (OutputStream out = new FileOutputStream(shared, /*append*/ false)) {
            // The header is written as given, unredacted and with no separator added; it should
            // end with its own newline.
            if (header != null && !header.isEmpty()) {
                out.write(header.getBytes(StandardCharsets.UTF_8));
            }
            // The rotated file is written first, then the current one, so the output reads in
            // rotation order.
            copy(prior, out);
            copy(current, out);
        }
        return true;
    }

    // Builds the log header text from the given fields.
    public static String header(Map<String, String> fields) {
        final LogHeader header = new LogHeader();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            header.add(field.getKey(), field.getValue());
        }
        return header.text();
    }

    // Deletes every file in the directory and returns how many were
    // deleted. Per-file failures are ignored.
    public static int deleteOld(File logDir) {
        // A null directory or a listing that fails gives 0.
        final File[] files = logDir == null ? null : logDir.listFiles();
        if (files == null) return 0;
        int deleted = 0;
        // Subdirectories are skipped; files that fail to delete are not counted.
        for (File file : files) if (file.isFile() && file.delete()) deleted++;
        return deleted;
    }

    private static void copy(File source, OutputStream out) throws IOException {
        if (!source.isFile()) return;
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8))) {
            String line;
            // readLine drops the line terminator, so every line, the last included, is rewritten
            // with a plain '\n'.
            while ((line = reader.readLine()) != null) {
                out.write(LogRedactionKt.redactLogLine(line).getBytes(StandardCharsets.UTF_8));
                out.write('\n');
            }
        }
    }
}

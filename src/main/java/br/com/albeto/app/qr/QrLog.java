package br.com.albeto.app.qr;

import android.content.Context;

import br.com.albeto.projection.DashLogWriter;

/**
 * Small facade over [DashLogWriter] for the scanner layer: initializes the
 * writer before each line and swallows any failure.
 */
final class QrLog {
    private QrLog() {
    }

    static void i(Context context, String message) {
        // A null message is dropped before the writer is touched.
        if (message == null) return;
        try {
            // Init runs before every line, so a line can be written even when nothing else set the
            // writer up first.
            DashLogWriter.init(context.getApplicationContext());
            DashLogWriter.log(message);
        } catch (Exception ignored) {
            // Logging failures are ignored.
        }
    }
}

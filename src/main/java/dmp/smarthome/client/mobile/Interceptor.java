package dmp.smarthome.client.mobile;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes everything through to the original stream and sends each printed line to the Android
 * log too.
 */
public class Interceptor extends PrintStream {

    public Interceptor(final PrintStream original) {
        super(new OutputStream() {

            final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                original.write(b);
                if (b == '\n') {
                    Log.i("System.out", line.toString());
                    line.reset();
                } else {
                    line.write(b);
                }
            }

            @Override
            public void flush() {
                original.flush();
            }
        }, true);
    }
}

/*
 * A thread that reads the socket line by line until end of stream or a read error. Each line is
 * passed to processLine, and per-line failures are reported without ending the loop. Once the loop
 * ends, the streams are closed and afterEnd runs. Subclasses write replies through printWriter,
 * which flushes on every println.
 */
package dmp.smarthome.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public abstract class SocketProcessor extends Thread {

  protected final Socket socket;
  protected InputStream inputStream;
  protected BufferedReader bufferedReader;
  protected PrintWriter printWriter;
  protected boolean keepRunning = true;

  public SocketProcessor(Socket socket) throws IOException {

    // The thread name includes the remote port, which helps identify connections in logs and
    // thread dumps.
    setName(this.getClass().getSimpleName() + " client " + socket.getPort());

    this.socket = socket;
    inputStream = socket.getInputStream();
    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    printWriter = new PrintWriter(socket.getOutputStream(), true);


  }

  @Override
  public void run() {

    try {

      while (true) {

        String line = bufferedReader.readLine();
        if (line == null) {
          break;
        }

        // Any exception from one line is caught here, so a malformed line does not stop the
        // reader.
        try {
          processLine(line);
        } catch (Exception ex) {
          processingException(ex);
        }

      }

    } catch (IOException ex) {
      readingException(ex);
    }

    // Closing the reader also closes the underlying socket stream, and the exception from that
    // close is ignored.
    try {
      bufferedReader.close();
    } catch (IOException ex) {
    }
    printWriter.close();
    afterEnd();

  }

  protected void afterEnd() {

  }

  /**
   * The read loop does not check this flag. Only readingException uses it, to keep the read error
   * silent once a stop has been requested.
   */
  public synchronized void stopRunning() {
    keepRunning = false;
  }

  protected synchronized boolean isKeepRunning() {
    return keepRunning;
  }

  protected void processingException(Exception ex) {
    ex.printStackTrace();
  }

  protected void readingException(Exception ex) {
    if (isKeepRunning()) {
      ex.printStackTrace();
    }
  }

  public abstract void processLine(String line) throws IOException;
}

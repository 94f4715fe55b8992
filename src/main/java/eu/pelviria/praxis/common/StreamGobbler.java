package eu.pelviria.praxis.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

/**
 * A thread that copies a stream into a writer, up to a limit, and drains the rest so that the
 * process writing the stream never blocks.
 */
public class StreamGobbler extends Thread {
	protected final InputStream in;
	protected final Writer out;
	/**
	 * Negative means no limit.
	 */
	protected long limit = -1;

	/** @param out receives the characters; null discards them */
	public StreamGobbler(InputStream in, Writer out) {
		this.in = in;
		this.out = out;
	}

	/** @param limit the most characters written, negative for no limit */
	public void setLimit(long limit) {
		this.limit = limit;
	}

	@Override
	public void run() {
		char[] buffer = new char[1024];
		long written = 0;
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			int n;
			while ((n = reader.read(buffer)) >= 0) {
				// With no writer, the stream is still read to its end so the writing process never
				// blocks.
				if (out == null)
					continue;
				// For example, with a limit of 1500, the first 1024-char read is kept whole and
				// the second keeps 476. Later reads are drained and dropped.
				int kept = limit < 0 ? n : (int) Math.min(n, limit - written);
				if (kept > 0) {
					out.write(buffer, 0, kept);
					written += kept;
				}
			}
			if (out != null)
				out.flush();
		} catch (IOException e) {
			Log.log.log(Level.FINE, "Stream closed", e);
		}
	}
}

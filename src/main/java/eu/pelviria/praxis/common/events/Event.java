package eu.pelviria.praxis.common.events;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.EventListener;

/**
 * A message between a client, a server and a platform. A file may travel with it.
 */
public abstract class Event implements Serializable {
	private static final long serialVersionUID = 1L;

	public Object data;
	/** The file that travels with the event, written after it by writeTo */
	public transient File file_conveyor;

	/** Hands the event to the listener when it listens to events of this kind */
	public abstract void dispatch(EventListener listener);

	public void writeTo(OutputStream out) throws IOException {
		// Each event writes its own stream header, so readFrom makes a new ObjectInputStream per
		// event.
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(this);
		if (file_conveyor == null) {
			// -1 means no file; 0 means an empty file.
			oos.writeLong(-1);
		} else {
			oos.writeLong(file_conveyor.length());
			try (InputStream in = new FileInputStream(file_conveyor)) {
				// The file's bytes follow the object in the same stream, where readFrom reads them
				// back.
				in.transferTo(oos);
			}
		}
		// Flushed, not closed, so the underlying stream stays open for the next event.
		oos.flush();
	}

	/** The classes an event may hold: the project's, java.lang's and java.util's */
	private static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter("eu.pelviria.praxis.**;java.lang.*;java.util.*;!*");

	/** Reads an event, and its file into a new temporary file. Any other class is refused. */
	public static Event readFrom(InputStream in) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(in);
		// Set before readObject. A class outside the filter makes readObject throw
		// InvalidClassException.
		ois.setObjectInputFilter(CLASSES);
		// Any other accepted object fails this cast with ClassCastException.
		Event event = (Event) ois.readObject();
		long length = ois.readLong();
		if (length >= 0) {
			// Not deleted here; whoever gets the event owns the temporary file.
			event.file_conveyor = File.createTempFile("praxis", ".zip");
			try (OutputStream out = new FileOutputStream(event.file_conveyor)) {
				byte[] buffer = new byte[8192];
				while (length > 0) {
					// Reads at most what remains, e.g. 20000 bytes arrive as 8192, 8192 and 3616.
					int n = ois.read(buffer, 0, (int) Math.min(buffer.length, length));
					if (n < 0)
						throw new IOException("Truncated file in event");
					out.write(buffer, 0, n);
					length -= n;
				}
			}
		}
		return event;
	}
}

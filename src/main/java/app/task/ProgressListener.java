package app.task;

/**
 * Told how far a long operation has come, e.g. the bytes of an upload sent so far.
 */
public interface ProgressListener {
	void progress(long done, long total);
}

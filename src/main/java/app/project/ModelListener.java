package app.project;

/**
 * Listener notified around model updates.
 */
public interface ModelListener {

	/**
	 * Called before an update.
	 */
	public void beginUpdate();

	/**
	 * Called after an update.
	 */
	public void endUpdate();

}

/*
 * Callbacks reporting each file's start with its index, download progress, and completion.
 */
package fr.calvirel.happli_day;

public interface ServierUpdaterListener {
	public void onAllFileUpdateFinish();
	public void onNewFileUpdateFinish(int index, int sizeFiles);
	public void onNewFileUpdateProgress(Integer progress);
}

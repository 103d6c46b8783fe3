/*
 * Callbacks through which ServierFileToUpdate reports a finished download, an error and percent
 * progress.
 */
package fr.calvirel.happli_day;

public interface ServierFileToUpdateListener {
	
	
	public void onFileToUpdateFinish();
	
	public void onFileToUpdateError();
	
	public void onFileToUpdateProgress(Integer progress);

}

package fr.calvirel.happli_day;

public interface ServierUpdaterListener {
	public void onAllFileUpdateFinish();
	public void onNewFileUpdateFinish(int i, int max);
	public void onNewFileUpdateProgress(Integer integer);
}

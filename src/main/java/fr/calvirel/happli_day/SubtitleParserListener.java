/*
 * Callback fired once a subtitle file is parsed or fails to load.
 */
package fr.calvirel.happli_day;

public interface SubtitleParserListener {
	public void subtitleParserFinish();
}

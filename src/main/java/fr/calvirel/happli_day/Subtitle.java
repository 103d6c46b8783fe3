/*
 * Immutable subtitle cue holding its number, its start and end times in seconds as SubtitleParser
 * computes them, and its text.
 */
package fr.calvirel.happli_day;

public class Subtitle {
	private int index;
	private float begin, end;
	private String text;
	
	public Subtitle(int _index, float _begin, float _end, String _text){
		index = _index;
		begin = _begin;
		end = _end;
		text = _text;
	}
	
	public int getIndex(){
		return index;
	}
	public float getBegin(){
		return begin;
	}
	public float getEnd(){
		return end;
	}
	public String getText(){
		return text;
	}
}

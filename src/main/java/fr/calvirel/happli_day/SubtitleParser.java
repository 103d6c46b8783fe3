/*
 * Loads a subtitle file laid out in blocks of number, time range and text, and turns it into
 * Subtitle objects. parseFile reads the file on the calling thread, then hands the text to an
 * AsyncTask that splits it into cues on a worker thread and fills items. The listener fires on the
 * main thread when this is done, or directly from parseFile if the file cannot be read. items is
 * replaced at each parseFile call, so the getters should wait for the callback.
 */
package fr.calvirel.happli_day;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SubtitleParser {
	private ArrayList<Subtitle> items;
	private SubtitleParserListener listener;
	
	public SubtitleParser(){}
	public void setSubtitleParserListener(SubtitleParserListener _listener){
		listener = _listener;
	}
	
	public void parseFile(String fileName){
		// A new list is made on each call; a read failure leaves it empty when the listener fires.
		items = new ArrayList<Subtitle>();
		try {
			FileInputStream stream = new FileInputStream(fileName);
			// No charset is given, so the platform default decodes the file.
			InputStreamReader reader = new InputStreamReader(stream);
			BufferedReader buff = new BufferedReader(reader);

			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = buff.readLine()) != null) {
				// Every line ends in two newlines, so the lines of a cue are separated by \n\n.
				// The blank line after a cue adds two more, which gives the \n\n\n\n that the task
				// splits on.
				sb.append(line).append("\n\n");
			}

			buff.close();
			reader.close();
			stream.close();
			
			// the listener is called once parsing ends
			(new SubtitleParserParseTask()).execute(sb.toString());
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only on a read failure, and called directly on the caller's thread, so the
		// listener must be set before parseFile.
		listener.subtitleParserFinish();
	}
	
	public Subtitle getSubtitleAt(int index){
		// Throws IndexOutOfBoundsException for an index outside the parsed list.
		return items.get(index);
	}
	
	public ArrayList<Subtitle> getItems(){
		return items;
	}
	
	
	private class SubtitleParserParseTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// a byte-order mark and extra blank lines are passed over, a malformed cue is skipped
			String[] subs = params[0].replace("\uFEFF", "").split("\n\n\n\n");
			for(String sub : subs){
				// trim removes the \n\n pairs left by extra blank lines; the pieces are then the
				// number, the time line, and the text lines.
				String[] subObjects = sub.trim().split("\n\n");
				try {
					int index = Integer.parseInt(subObjects[0]);
				
					String[] timers = subObjects[1].split("-->");
				
					String[] beginArray = timers[0].split(":");
					// Each time splits into hours, minutes and seconds weighted 3600, 60 and 1,
					// with the decimal comma turned into a dot: 01:02:03,500 gives 3600 + 120 +
					// 3.5 = 3723.5 seconds.
					float begin = 
									(float)(Float.parseFloat(beginArray[0].replace(",", ".").trim()) * Math.pow(60, 2))
									+ (float)(Float.parseFloat(beginArray[1].replace(",", ".").trim()) * Math.pow(60, 1))
									+ (float)(Float.parseFloat(beginArray[2].replace(",", ".").trim()) * Math.pow(60, 0))
					;
				
					String[] endArray = timers[1].split(":");
					float end = 
									(float)(Float.parseFloat(endArray[0].replace(",", ".").trim()) * Math.pow(60, 2))
									+ (float)(Float.parseFloat(endArray[1].replace(",", ".").trim()) * Math.pow(60, 1))
									+ (float)(Float.parseFloat(endArray[2].replace(",", ".").trim()) * Math.pow(60, 0))
					;
				
					StringBuilder text = new StringBuilder();
					// Text lines from index 2 on are rejoined with single newlines; a cue with no
					// text line gets an empty string.
					for(int i = 2; i < subObjects.length ; i++){
						text.append((i > 2 ? "\n" : ""));
						text.append(subObjects[i]);
					}
				
					items.add(new Subtitle(index, begin, end, text.toString()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Called on the main thread once every parsed cue has been added to items.
			listener.subtitleParserFinish();
		}
	}
}

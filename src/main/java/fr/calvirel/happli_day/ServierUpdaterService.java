/*
 * Runs the same update as ServierUpdater inside an Android Service, whose binder lets clients
 * attach a listener at any time. onStartCommand stores the intent extras and starts the search;
 * the XML is fetched, parsed and filtered on a worker thread. Downloads then run one after another
 * through one shared ServierFileToUpdateListener. State lives in fields: isStarted blocks a second
 * search, finishedUpdate records the end, and listener may be null, so each call to it is checked.
 * sendMessage reports progress to a Messenger passed in the extras.
 */
package fr.calvirel.happli_day;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServierUpdaterService extends Service {
	
	/**
	 * Extras key under which a client passes the Messenger that sendMessage replies to.
	 */
	public static final String MESSENGER = "fr.calvirel.snc_servier.servierupdaterservice.MESSENGER";
	
	public static final int NOTIFICATION = R.string.updater_service_started;
	private Bundle extras;
	
	private final String UPDATEURL = System.getProperty("happli_day.updateurl", "http://203.0.113.10/app/synchro.xml") + "?rand=" + (new Date()).getTime();
	private int currentIndex;
	/**
	 * isStarted is set once and never cleared, so one service instance runs at most one search.
	 * finishedUpdate turns true when the run ends, whether or not files were moved.
	 */
	private boolean canUpdate, isStarted, finishedUpdate;
	private ServierUpdaterListener listener;
	/**
	 * Null until the first task starts; it is filled on the worker thread, then used on the main
	 * thread.
	 */
	private ArrayList<ServierFileToUpdate> files;
	
	@Override
    public void onCreate() {
  		super.onCreate();
  		isStarted = false;
  		finishedUpdate = false;
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, R.string.updater_service_stopped, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Every client gets the same binder, whose getService returns this instance so the client
    	// can call setOnUpdaterListener.
    	return mBinder;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A sticky restart can deliver a null intent; the catch then keeps the previous extras,
    	// and the search still runs.
    	try{
    		this.extras = intent.getExtras();
    	} catch(Exception e){}
    	
    	searchForUpdate();
    	// START_STICKY asks the system to recreate the service if it is killed; onCreate then
    	// resets isStarted, so the new instance searches again.
    	return START_STICKY;
    }
    
    private final IBinder mBinder = new UpdaterBinder();
    
    public class UpdaterBinder extends Binder {
        ServierUpdaterService getService() {
            return ServierUpdaterService.this;
        }
    }
	
	public void setOnUpdaterListener(ServierUpdaterListener _listener){
		listener = _listener;
		// a client that binds after the update ended is told so at once
		if(finishedUpdate)
			listener.onAllFileUpdateFinish();
	}
	
	/**
	 * Repeated start commands also land here; only the first one launches a task.
	 */
	public void searchForUpdate(){
		if(!isStarted){
			isStarted = true;
	        new ServierUpdaterTask().execute();
		}
	}
	
	public boolean hasFinishedUpdate(){
		return finishedUpdate;
	}
	
	/**
	 * Same containment test as in ServierUpdater: the resolved path must sit strictly below base,
	 * and any I/O error means outside.
	 */
	private static boolean isInsideDir(File base, String child){
		try {
			String basePath = base.getCanonicalPath();
			String path = new File(base, child).getCanonicalPath();
			return path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	/**
	 * Shared by all queued files. Since the next download starts only from onFileToUpdateFinish,
	 * the callbacks come from the file at currentIndex.
	 */
	private ServierFileToUpdateListener fileToUpdateListener = 
		new ServierFileToUpdateListener() {
			
			@Override
			public void onFileToUpdateProgress(Integer progress) {
				if(listener != null)
					listener.onNewFileUpdateProgress(progress);
			}
			
			@Override
			public void onFileToUpdateFinish() {
				startDownloadNextEntry();
			}
			
			@Override
			public void onFileToUpdateError() {
				// This only records the failure; moving on to the next file still waits for
				// onFileToUpdateFinish.
				canUpdate = false;
			}
		};
	
	/*
	 * Une fois l'xml chargé, cette fonction analyse les résultats
	 * et lance proprement les itérations de téléchargement des fichiers (ServierFileToUpdate)
	 */
	private void onFinishLoadXML(){		
		// With nothing to fetch, including after a failed fetch or parse, the run is marked
		// finished right away, so listeners attached later are told at once.
		if(files.size() > 0){
			canUpdate = true;
			// Starting at -1 makes the first increment in startDownloadNextEntry give index 0.
			currentIndex = -1;
			startDownloadNextEntry();
		} else {
			finishedUpdate = true;
			if(listener != null)
				listener.onAllFileUpdateFinish();
		}
	}
	
	/*
	 * Permet de lancer de façon séquentielle les téléchargements
	 */
	private void startDownloadNextEntry(){
		currentIndex++;
		if(currentIndex < files.size()){
			// Told before each download begins: for two files, (0,2) then (1,2); the third call,
			// at index 2, finalizes.
			if(listener != null)
				listener.onNewFileUpdateFinish(currentIndex, files.size());
			files.get(currentIndex).startDownload();
		} else {
			// If any file reported an error, nothing is moved and the previous copies stay in
			// SNC-servier.
			if(canUpdate){
				//Tous se passe bien !
				for(ServierFileToUpdate fileToUpdate : files){
					(new File(
						getDir("SNC-servier", Context.MODE_PRIVATE), 
							//enleve le path du tmp + la base de local + le nom du dernier fichier 
						fileToUpdate.getLocal().substring(fileToUpdate.getLocal().indexOf(getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath()) + getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath().length(),fileToUpdate.getLocal().lastIndexOf("/"))
					)).mkdirs();
					//ajoute le file creer au path de snc-servier
					File file = new File(fileToUpdate.getLocal());
					// Cuts the tmp directory prefix off the absolute local path to rebuild the
					// relative one. For <tmp>/docs/b.pdf this gives /docs for the parent
					// directories made just before, and SNC-servier/docs/b.pdf as the rename
					// target. That target's modification time is then set to the remote date so
					// the next search treats it as current.
					file.renameTo(
							new File(
								getDir("SNC-servier", Context.MODE_PRIVATE), 
								//enleve le path du tmp
								fileToUpdate.getLocal().substring(fileToUpdate.getLocal().indexOf(getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath()) + getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath().length())
							)
					);
					
					(new File(
							getDir("SNC-servier", Context.MODE_PRIVATE), 
							//enleve le path du tmp
							fileToUpdate.getLocal().substring(fileToUpdate.getLocal().indexOf(getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath()) + getDir("tmp", Context.MODE_PRIVATE).getAbsolutePath().length())
						)).setLastModified(fileToUpdate.getDate().getTime());
				}
			}
			// Set before the callback, so a listener that reads hasFinishedUpdate from it sees
			// true, and one attached later is notified by setOnUpdaterListener.
			finishedUpdate = true;
			if(listener != null)
				listener.onAllFileUpdateFinish();
		}
	}
	
	
	/**
	 * Replies only when the start intent carried extras; files must already exist, because its
	 * size is read. The Messenger stored under MESSENGER receives the finish flag, a 1-based file
	 * position, the total and the progress. For example, with currentIndex 0 of 3 files, it sends
	 * currentIndex 1 and files 3.
	 */
	public void sendMessage(Integer progress){
		if(extras != null){
	    	Messenger messenger = (Messenger) extras.get(MESSENGER);
	    	Message msg = Message.obtain();
	    	Bundle returnedData = new Bundle();
	    	returnedData.putBoolean("updateFinished", hasFinishedUpdate());
	    	returnedData.putInt("currentIndex", currentIndex + 1);
	    	returnedData.putInt("files", files.size());
	    	returnedData.putInt("progress", progress);
	    	msg.setData(returnedData);
	    	try {
	    	    // If the receiving side no longer exists, send throws RemoteException, which is
	    	    // ignored here.
	    	    messenger.send(msg);
	    	} catch (RemoteException e1) {
	    	}
		}
	}
	
	/*
	 * Parse l'xml de mise à jour et créé un ServierFileToUpdate
	 * si le fichier en local est plus vieux que le distant
	 */
	private class ServierUpdaterTask extends AsyncTask<Void, Void, Void> {
	    /**
	     * Worker-thread part: it fetches and parses the list, then keeps only the stale entries
	     * whose path stays inside both private directories.
	     */
	    @Override
	    protected Void doInBackground(Void... params) {
			files = new ArrayList<ServierFileToUpdate>();
	    
			SAXParserFactory spf;
			SAXParser sp;
			
			try {
				URL url = new URL(UPDATEURL); 
				spf = SAXParserFactory.newInstance();
				// localName, which XMLHandler compares against, is filled only by a
				// namespace-aware parser.
				spf.setNamespaceAware(true);
				//désactive les entités externes si le parseur le permet
				try {
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}
				sp = spf.newSAXParser();
				XMLHandler handler = new XMLHandler();
				InputStream input = url.openStream();
				
				if(input != null){
			   		sp.parse(input, handler);
			   		input.close();
					ArrayList<ServierFileToUpdate> synchros = handler.getData();
					for(ServierFileToUpdate file : synchros){
						if(!isInsideDir(getDir("SNC-servier", Context.MODE_PRIVATE), file.getLocal())
								|| !isInsideDir(getDir("tmp", Context.MODE_PRIVATE), file.getLocal())){
							continue;
						}
						// A missing local file has lastModified 0, so it is older than any
						// positive remote date and gets queued.
						Date fileDate = (new Date((new File(getDir("SNC-servier", Context.MODE_PRIVATE), file.getLocal())).lastModified()));

						// The comparison is strict: a file stamped with exactly the remote date
						// after an earlier move is left alone.
						if(fileDate.before(file.getDate())){
							//File not up to date						
							file.setLocal((new File(getDir("tmp", Context.MODE_PRIVATE), file.getLocal())).getAbsolutePath());
							
							files.add(file);
							// Every entry gets the same service-level listener rather than one
							// each.
							file.setOnFileToUpdateListener(fileToUpdateListener);
						}
					}
				}
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			} catch (IOException e) {
			}
			return null;
	    }
	
		@Override
		protected void onPostExecute(Void result) {
			// Called on the main thread even after a swallowed exception, so a failed fetch ends
			// as an update with no files.
			onFinishLoadXML();
		}
	}
	
	/**
	 * Parses the list the same way as ServierUpdater's handler: one entry per modificationdate
	 * element, with fields taken from its local, distant, date and size children.
	 */
	private class XMLHandler extends DefaultHandler {
		private ArrayList<ServierFileToUpdate> entries;
		private final String ITEM = "modificationdate";
		private final String LOCAL = "local";
		private final String DISTANT = "distant";
		private final String DATE = "date";
		private final String SIZE = "size";
		
		/**
		 * Recreated at each start tag and nulled after a field takes its text, so whitespace
		 * between tags is not collected.
		 */
		private StringBuffer buffer;
		private ServierFileToUpdate currentFile;
		private boolean inItem;

		@Override
		public void processingInstruction(String target, String data)
				throws SAXException {
				super.processingInstruction(target, data);
		
		}
		public void startDocument() throws SAXException {
			super.startDocument();
			entries = new ArrayList<ServierFileToUpdate>();
		
		}
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			buffer = new StringBuffer();
			if(localName.equalsIgnoreCase(ITEM)){
				currentFile = new ServierFileToUpdate();
				inItem = true;
			}
			if(localName.equalsIgnoreCase(LOCAL)){/* no need anything */}
			if(localName.equalsIgnoreCase(DISTANT)){/* no need anything */}
			if(localName.equalsIgnoreCase(DATE)){/* no need anything */}
			if(localName.equalsIgnoreCase(SIZE)){/* no need anything */}
		}

		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if(localName.equalsIgnoreCase(LOCAL) && inItem){
				currentFile.setLocal(buffer.toString());
				buffer = null;
			}
			if(localName.equalsIgnoreCase(DISTANT) && inItem){
				// A rand query holding the parse time is appended to each download address.
				currentFile.setDistant(buffer.toString() + "?rand=" + (new Date()).getTime());
				buffer = null;
			}
			if(localName.equalsIgnoreCase(DATE) && inItem){
				// The XML gives seconds and Date takes milliseconds, so 60 becomes 60000.
				currentFile.setDate(new Date(Long.parseLong(buffer.toString()) * 1000));
				buffer = null;
			}
			if(localName.equalsIgnoreCase(SIZE) && inItem){
				currentFile.setSize(Double.parseDouble(buffer.toString()));
				buffer = null;
			}
			// Added even when children were missing; their setters were just never called.
			if(localName.equalsIgnoreCase(ITEM)){
				entries.add(currentFile);
				inItem = false;
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			
			String lecture = new String(ch, start, length);
			if(buffer != null)
				buffer.append(lecture);
		}

		public ArrayList<ServierFileToUpdate> getData() {
			return entries;
		}
	}
}

/*
 * Main screen of a video player that lets the user pick a file in one of two ways: a flat,
 * name-sorted list of every video found by scanning storage, or a folder browser that shows one
 * directory at a time. Both views share one ListView; switching swaps its adapter and click
 * listener and records the choice in mBrowserType, which onPause saves and onCreate restores. The
 * scanned list is cached in the private file "movielist" and rebuilt only when that file is
 * missing or has been deleted. Taps, the context menu and the resume offer each start
 * VideoActivity with a path and, optionally, a codec flag.
 */
package net.zaltatia.implayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class iMPlayer extends Activity {
	/**
	 * Filled in onCreate from a string resource and shown in the program info dialog.
	 */
	static String mIMPlayerVersion;
	
	static final String mIMPlayerVenderInfo = "EXAMPLE STUDIO\ndeveloper1(Programming)\ndesigner1(Design)\nwww.studio.example\n" +
											  "contact us http://social.example/studio\n" +
											  "contact@studio.example\n" +
											  "special Thx.\n" +
											  "helper1(helper1)\n" +
											  "Example Computer Club";
	
	/**
	 * Orders movie entries by bare file name using String.compareTo, so the folder part is ignored
	 * and upper case sorts before lower case; for example "Zoo.avi" comes before "apple.avi".
	 */
	private class MovieListItemComp implements Comparator<MovieListItem> {
		@Override
		public int compare(MovieListItem m1, MovieListItem m2) {
			return iMPlayerUtil.getFileName(m1.mFilePath).compareTo(iMPlayerUtil.getFileName(m2.mFilePath));	
		}
	}
	
    /**
     * Which view is on screen. Its name is stored as text in the activity preferences under
     * "BrowserType" and read back with valueOf, so renaming a constant stops a saved value from
     * being restored.
     */
    enum BrowserType {
    	List,
    	File,
    }
    
    /**
     * Row kinds in the folder browser: Back holds the parent directory, Folder a subdirectory, and
     * File a video whose extension is in mExtSet.
     */
    enum FileListType {
    	Back,
    	Folder,
    	File,
    }
    
    /**
     * Adapter for the folder browser. mFileList holds the rows of the directory last passed to
     * explorePath, and mNowPos holds that directory's path, which onPause saves as "LastPath" so
     * the browser reopens there.
     */
    class FileListAdapter extends BaseAdapter {
    	
    	public ArrayList<FileListItem> mFileList = new ArrayList<FileListItem>();
    	String mNowPos = "";
    	LayoutInflater mInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
    	
    	public FileListAdapter() {
    	}
    	
    	class FileListItem {
    		String mPath = "";
    		FileListType mType = FileListType.File;
    		long mSize = 0;
    		boolean mIsHaveSubtitle = false;
    		
    		public FileListItem(String Path, FileListType type, long size, boolean sub) {
    			mPath = Path;
    			mType = type;
    			mSize = size;
    			mIsHaveSubtitle = sub;
    		}
    	}   
    	
    	/**
    	 * Replaces the rows with the contents of Path: a Back row first when Path has a parent,
    	 * then folders and matching videos in the order listFiles returns them, unsorted. Files
    	 * are matched by their lower-cased extension, so "/sdcard/Clip.MP4" yields ".mp4" and is
    	 * shown, while a name with no dot is skipped. The refresh goes through the
    	 * mFileListAdapter field, so that field must already hold this adapter.
    	 */
    	public void explorePath(String Path) {
    		mNowPos = Path;
    		mFileList.clear();
    		File p = new File(Path);
    		File SubFiles[] = p.listFiles();
    		
    		if(p.getParent() != null) {
    			mFileList.add(new FileListItem(p.getParent(), FileListType.Back, 0, false));
    		}
    		
    		// listFiles returns null when Path is not a readable directory; then only the Back row
    		// is left.
    		if(SubFiles != null) {
    			for(int i=0 ; i<SubFiles.length ; i++) {
    				if(SubFiles[i].isDirectory()) {
    					mFileList.add(new FileListItem(SubFiles[i].getAbsolutePath(), FileListType.Folder, 0, false));
    				}else {
    					String name = SubFiles[i].getAbsolutePath();
    					name = name.toLowerCase();
    					int index = name.lastIndexOf('.');
    					if(index != -1) {
    						String ext = name.substring(index, name.length());
    						if(mExtSet.contains(ext)) {
    							mFileList.add(new FileListItem(SubFiles[i].getAbsolutePath(), FileListType.File, SubFiles[i].length(), iMPlayerUtil.isSubtitleExist(name)));
    						}
    					}
    				}
    			}
    		}
    		setTitle(Path);
    		mFileListAdapter.notifyDataSetChanged();
    	}

		@Override
		public int getCount() {
			return mFileList.size();
		}

		/**
		 * Returns the position rather than the row; the click handlers read mFileList directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every text and icon field is set on each call for all three
			// row kinds; skipping one would leave text from an earlier row.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.filelistitem, parent, false);
			}
			
			String filePath = mFileList.get(position).mPath;
			if(mFileList.get(position).mType == FileListType.File) {
				TextView textview = (TextView)convertView.findViewById(R.id.fileListItemFilePathTextView);
				textview.setText(iMPlayerUtil.getFileName(filePath));
				
				textview = (TextView)convertView.findViewById(R.id.fileListItemFolderPathTextView);
				textview.setText("");
			}else if(mFileList.get(position).mType == FileListType.Back) {
				TextView textview = (TextView)convertView.findViewById(R.id.fileListItemFilePathTextView);
				textview.setText("");
				
				textview = (TextView)convertView.findViewById(R.id.fileListItemFolderPathTextView);
				textview.setText("...");
			}else if(mFileList.get(position).mType == FileListType.Folder) {
				TextView textview = (TextView)convertView.findViewById(R.id.fileListItemFilePathTextView);
				textview.setText("");
				
				textview = (TextView)convertView.findViewById(R.id.fileListItemFolderPathTextView);
				textview.setText(iMPlayerUtil.getFileName(filePath));
			}
			
			// Size and extra info are shown only for videos. A nonzero total time in MovieHistory
			// means the file has history; both values are seconds split into minutes and seconds,
			// so a position of 125 in a 3600-second film reads " [02:05 / 60:00]".
			if(mFileList.get(position).mType == FileListType.File) {
				TextView textview = (TextView)convertView.findViewById(R.id.fileListItemFileSizeTextView);
				String str = iMPlayerUtil.fileSizeFomatter(mFileList.get(position).mSize);
				textview.setText(str);
				
				textview = (TextView)convertView.findViewById(R.id.fileListItemExtraInfoTextView);
				str = "";
				if(mFileList.get(position).mIsHaveSubtitle) {
					str += " " + mUtil.getResourceString(R.string.movieHasSubtitle);
				}
				
				if(MovieHistory.getTotalTime(filePath) != 0.0f) {
					str += String.format(" [%02d:%02d / %02d:%02d]", 
						(int)(MovieHistory.getHistory(filePath)/60),(int)MovieHistory.getHistory(filePath)%60,
						(int)(MovieHistory.getTotalTime(filePath)/60),(int)MovieHistory.getTotalTime(filePath)%60);
				}
				textview.setText(str);
			}else {
				TextView textview = (TextView)convertView.findViewById(R.id.fileListItemFileSizeTextView);
				textview.setText("");
				textview = (TextView)convertView.findViewById(R.id.fileListItemExtraInfoTextView);
				textview.setText("");
			}
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.fileListItemImageView);
			if(mFileList.get(position).mType == FileListType.Back) {
				iv.setImageResource(R.drawable.back);
			}else if(mFileList.get(position).mType == FileListType.Folder) {
				iv.setImageResource(R.drawable.folder);
			}else if(mFileList.get(position).mType == FileListType.File) {
				iv.setImageResource(R.drawable.movie);
			}
			
			return convertView;
		}

    }
    
    /**
     * Adapter for the flat movie list. It holds no data of its own and reads the activity's
     * mMovieList on every call, so replacing that field and calling notifyDataSetChanged is enough
     * to show a new list.
     */
    class MovieListAdapter extends BaseAdapter {
    	
    	LayoutInflater mInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
    	
    	public MovieListAdapter() {
    		
    	}

		@Override
		public int getCount() {
			return mMovieList.mMovieList.size();
		}

		/**
		 * Returns null; the click and context handlers index mMovieList themselves.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.videolistitem, parent, false);
			}
			
			String filePath = mMovieList.mMovieList.get(position).mFilePath;
			
			TextView textview = (TextView)convertView.findViewById(R.id.movieListItemFilePathTextView);
			textview.setText(iMPlayerUtil.getFileName(filePath));
			
			textview = (TextView)convertView.findViewById(R.id.movieListItemFileSizeTextView);
			String str = iMPlayerUtil.fileSizeFomatter(mMovieList.mMovieList.get(position).mFileSize);
			textview.setText(str);
			
			textview = (TextView)convertView.findViewById(R.id.movieListItemExtraInfoTextView);
			str = "";
			if(mMovieList.mMovieList.get(position).mIsHaveSubtitle) {
				str += " " + mUtil.getResourceString(R.string.movieHasSubtitle);
			}
			// Same time display as the folder view, shown only once a total time has been
			// recorded.
			if(MovieHistory.getTotalTime(filePath) != 0.0f) {
				str += String.format(" [%02d:%02d / %02d:%02d]", 
				(int)(MovieHistory.getHistory(filePath)/60),(int)MovieHistory.getHistory(filePath)%60,
				(int)(MovieHistory.getTotalTime(filePath)/60),(int)MovieHistory.getTotalTime(filePath)%60);
			}
			textview.setText(str);
			convertView.setId(position);
			return convertView;
		}
    }
    
    /**
     * Scan job handed to mUtil.showProgressDialogWithHeavyJob; it builds a new MovieList, sorts
     * it, writes it to the "movielist" cache and then swaps it in.
     */
    private class ReadMovieListJob implements iMPlayerUtil.ProgressDialogJob
    {
    	public ReadMovieListJob(){
    		
    	}
    	
    	/**
    	 * Rebuilds the list from scratch over three roots. The same file reached through more than
    	 * one root is listed once, because getMovieList skips any name already present. The list
    	 * on screen stays as it is until the new one replaces it on the UI thread.
    	 */
    	public Object job() {
    		final MovieList movieList = new MovieList();
    		
    		getMovieList(movieList, Environment.getExternalStorageDirectory().getAbsolutePath());
    		getMovieList(movieList, "/mnt");
    		getMovieList(movieList, "/sdcard");
    		
    		// Sorted before caching, so the order read back later by loadMovieListView matches the
    		// order of a fresh scan.
    		Collections.sort(movieList.mMovieList, new MovieListItemComp());
    		
    		try {
    			// A failed write is only logged; the new list is still handed to the screen below.
    			FileOutputStream fos = openFileOutput("movielist", MODE_PRIVATE);
    			ObjectOutputStream oos = new ObjectOutputStream(fos);
    			
    			oos.writeObject(movieList.mMovieList);
    			oos.close();
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    			Log.e("IMPlayer", e.toString());
    		}
    		
    		// The adapter must be notified on the UI thread, so the new list is handed over there.
    		Runnable r = new Runnable() {
    			public void run() {
    				mMovieList = movieList;
    				mMovieListAdapter.notifyDataSetChanged();
    			}
    		};
    		runOnUiThread(r);
    		
    		return null;
    	}
    }

    /**
     * Shared helper created in onCreate; the handlers, adapters and lifecycle methods assume it is
     * already set.
     */
    public static iMPlayerUtil mUtil = null;
    
    ListView mListView; 
    MovieList mMovieList;
    MovieListAdapter mMovieListAdapter;
    FileListAdapter mFileListAdapter;
    /**
     * Overwritten in onCreate from the preferences; loadMovieListView and loadFileListView each
     * set it to their own view.
     */
    BrowserType mBrowserType = BrowserType.List;

    // GUI Event
    AdapterView.OnItemClickListener mMovieListItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
			String path = mMovieList.mMovieList.get(pos).mFilePath;
			playMovie(path);
		}
    };
    
    public AdapterView.OnItemClickListener mFileListItemClickListener = new AdapterView.OnItemClickListener() {

		// A File row plays; Back and Folder rows navigate to their stored path, which for Back is
		// the parent directory.
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
			if(mFileListAdapter.mFileList.get(pos).mType == FileListType.File) {
				String path = mFileListAdapter.mFileList.get(pos).mPath;
				playMovie(path);
			}else {
				mFileListAdapter.explorePath(mFileListAdapter.mFileList.get(pos).mPath);
			}
		}
    };
    
    /**
     * Row index under the long press, kept for onContextItemSelected because the chosen menu item
     * does not carry the position.
     */
    int mContextMenuSelectedItem = -1;
    
    View.OnCreateContextMenuListener mContextMenuCreateListener = new View.OnCreateContextMenuListener() {
    	
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			mContextMenuSelectedItem = acmi.position;
			
			// Back and Folder rows in folder view get no menu items, so only video rows offer
			// play, delete and info; the position above is still recorded.
			if(mBrowserType == BrowserType.File && mFileListAdapter.mFileList.get(mContextMenuSelectedItem).mType != FileListType.File) {
				return;
			}
			
			menu.setHeaderTitle(R.string.contextMenuTitle);
			// Item ids 0 to 4 are the values onContextItemSelected switches on, so they must stay
			// in step with it.
			menu.add(0, 0, 0, R.string.contextMenuPlay);
			menu.add(0, 1, 0, R.string.contextMenuSoftPlay);
			menu.add(0, 2, 0, R.string.contextMenuHardPlay);
			menu.add(0, 3, 0, R.string.contextMenuDeleteFile);
			menu.add(0, 4, 0, R.string.contextMenuMovieInfo);
		}
	};
    
    /**
     * Runs once, when the class is loaded, before any instance exists.
     */
    static 
    {
    	LibFFmpeg.InitInstance();			// pre load and initialize ffmpeg instance
    }
	
    /**
     * Extensions, each lower case with its leading dot, that both scanners accept as video. It is
     * rebuilt on each onCreate. Lookups use the text after the last dot, so "a.b.mpeg" matches but
     * "a.mpeg.bak" does not.
     */
    static Set<String> mExtSet = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LibFFmpeg.InitInstance();
        
        mExtSet = new TreeSet<String>();
        mExtSet.add(".avi");
        mExtSet.add(".asf");
        mExtSet.add(".mp4");
        mExtSet.add(".mpeg");
        mExtSet.add(".mpg");
        mExtSet.add(".k3g");
        mExtSet.add(".flv");
        mExtSet.add(".mkv");
        mExtSet.add(".3gp");
        mExtSet.add(".tp");
        mExtSet.add(".ts");
        mExtSet.add(".mov");
        mExtSet.add(".wmv");
        
        // A media-scanner start for file data reaches mMediaBroadCastReceiver, which drops the
        // cached list; the receiver is unregistered in onDestroy.
        IntentFilter f = new IntentFilter();
  	  	f.addAction("android.intent.action.MEDIA_SCANNER_STARTED");
	  	f.addDataScheme("file");
	  	registerReceiver(mMediaBroadCastReceiver, f);
	  	
        // mUtil must exist before the history, settings and any resource string are read and
        // before either view is built.
        mUtil = new iMPlayerUtil(this);
        mIMPlayerVersion = mUtil.getResourceString(R.string.appVersion);
        
        MovieHistory.loadHistory();
        Setting.loadSetting();
        
        setContentView(R.layout.main);
        
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnCreateContextMenuListener(mContextMenuCreateListener);
        
        mMovieList = new MovieList();
        // Read movielist and display first activity gui
        mBrowserType = BrowserType.valueOf(getPreferences(MODE_PRIVATE).getString("BrowserType", "List"));
        if(mBrowserType == BrowserType.List) {
        	loadMovieListView();
        	
        }else {
        	loadFileListView();
        }
    }
    
    /**
     * Shows the flat list. The cached list is deserialised from "movielist"; any failure,
     * including a missing file, starts a rescan. That rescan completes later, so the adapter first
     * shows the old or empty mMovieList and is refreshed when ReadMovieListJob swaps in its
     * result.
     */
    void loadMovieListView() {
    	mBrowserType = BrowserType.List;
    	
    	// Load Movie List
    	boolean isFileExist = true;
    	try {
    		FileInputStream fis = openFileInput("movielist");
    		ObjectInputStream ois = new ObjectInputStream(fis);
    		mMovieList.mMovieList = (Vector<MovieListItem>)ois.readObject();
    		ois.close();
    	}
    	catch(Exception e) {
    		isFileExist = false;
    		Log.e("IMPlayer", e.toString());
    	}
    	
    	if(!isFileExist) {
    		getMovieList();
    	}
    	
    	mMovieListAdapter = new MovieListAdapter();
        mListView.setAdapter(mMovieListAdapter);
        mListView.setOnItemClickListener(mMovieListItemClicked);
		mMovieListAdapter.notifyDataSetChanged();
		setTitle(R.string.listViewTitle);
    }
    
    /**
     * Opens the folder browser at the last saved folder, or at external storage when none was
     * saved. The adapter is assigned before explorePath because explorePath refreshes it through
     * the field.
     */
    void loadFileListView() {
    	mBrowserType = BrowserType.File;
    	
    	SharedPreferences sp = getPreferences(MODE_PRIVATE);
    	mFileListAdapter = new FileListAdapter();
    	mFileListAdapter.explorePath(sp.getString("LastPath", Environment.getExternalStorageDirectory().getAbsolutePath()));
        mListView.setAdapter(mFileListAdapter);
        mListView.setOnItemClickListener(mFileListItemClickListener);
    }
    
    /**
     * Saves settings, the current view and, in folder view, the open folder, so that onCreate can
     * restore them.
     */
    @Override
	protected void onPause() { 
		Log.i("IMPlayer", "IMPlayerActivity Pause");
		Setting.saveSetting();
	
	    SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	    editor.putString("BrowserType", mBrowserType.toString());
	    if(mBrowserType == BrowserType.File){
	    	editor.putString("LastPath", mFileListAdapter.mNowPos);
		}
	    editor.commit();
	    
		super.onPause();
	}
    
    @Override
	protected void onResume() {
    	Log.i("IMPlayer", "IMPlayerActivity Resume");    	
    	super.onResume();
    	
    	// "MediaChanged" acts as a one-shot marker in private storage: opening it throws when it
    	// is absent, which leaves mediaChanged false. Only when it exists and is deleted is the
    	// cached list dropped and the current view rebuilt, which in list view means a rescan.
    	boolean mediaChanged = false;
    	if(mUtil.getPreference().getBoolean(mUtil.getResourceString(R.string.settingEtcMovieListAutoRefresh), true)) {
			try {
				openFileInput("MediaChanged").close();
				mediaChanged = deleteFile("MediaChanged");
				if(mediaChanged) {
					deleteFile("movielist");
				}
			}catch(Exception e) {
				Log.i("IMPlayer", e.toString());
			}
    	}
    	
    	if(mediaChanged) {
	    	if(mBrowserType == BrowserType.List) {
	    		loadMovieListView();
	    	}else {
	    		loadFileListView();
	    	}
		}else {
	    	// Without a media change the views are only redrawn, so updated play times from
	    	// MovieHistory show up.
	    	if(mBrowserType == BrowserType.List) {
	    		mMovieListAdapter.notifyDataSetChanged();
	    	}
	    	if(mBrowserType == BrowserType.File) {
	    		mFileListAdapter.notifyDataSetChanged();
	    	}
		}
    	
    	// A resume offer needs all three values set and a nonzero position. The position is
    	// truncated to whole seconds, so 125.7 becomes 125 and shows as [02:05].
    	String path = mUtil.getPreference().getString("LastPath", "");
    	float pos = mUtil.getPreference().getFloat("LastPos", 0.0f);
    	String mode = mUtil.getPreference().getString("LastMode", "");
    	if(!path.equals("") && pos != 0.0f && !mode.equals("")) {
    		final String lastPath = path;
			final String lastMode = mode;
			final int p = (int)pos;
    		
    		long lastDate =  mUtil.getPreference().getLong("LastDate", 0);
			// Seconds since "LastDate" was stored; the offer is made only when more than 3 seconds
			// have passed.
			long time = (new Date().getTime() - lastDate)/1000;
			
			// Check validity last date
			if(time > 3) {
				String msg = mUtil.getResourceString(R.string.DialogMessageConnectionPlay);
				msg = String.format("%s %s[%02d:%02d]",msg, iMPlayerUtil.getFileName(path),
						p/60, p%60);
	    		
	    		// With automatic resume on, playback restarts at once; otherwise a yes/no dialog
	    		// asks. Each branch clears the three values before acting, so the same offer is
	    		// not repeated on the next resume. A last mode of "ScreenView" selects the
	    		// software decoder, and any other mode selects the hardware one.
	    		if(mUtil.getPreference().getBoolean(mUtil.getResourceString(R.string.settingEtcAutoConnectionPlay), false)) {
		    		SharedPreferences.Editor e = mUtil.getPreference().edit();
		    		e.putString("LastPath", "");
		    		e.putFloat("LastPos", 0.0f);
		    		e.putString("LastMode", "");
		    		e.commit();
		    		Intent intent = new Intent(iMPlayer.this, VideoActivity.class);
					intent.putExtra("Path", lastPath);
					if(lastMode.equals("ScreenView")) {
						intent.putExtra("SoftCodec", true);
					}else {
						intent.putExtra("HardCodec", true);
					}
					startActivity(intent);
	    		}else{
		    		new AlertDialog.Builder(iMPlayer.this)
					.setTitle(R.string.DialogTitleConnectionPlay)
					.setMessage(msg)
					.setIcon(R.drawable.icon)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor e = mUtil.getPreference().edit();
				    		e.putString("LastPath", "");
				    		e.putFloat("LastPos", 0.0f);
				    		e.putString("LastMode", "");
				    		e.commit();
				    		
							Intent intent = new Intent(iMPlayer.this, VideoActivity.class);
							intent.putExtra("Path", lastPath);
							if(lastMode.equals("ScreenView")) {
								intent.putExtra("SoftCodec", true);
							}else {
								intent.putExtra("HardCodec", true);
							}
							startActivity(intent);
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor e = mUtil.getPreference().edit();
				    		e.putString("LastPath", "");
				    		e.putFloat("LastPos", 0.0f);
				    		e.putString("LastMode", "");
				    		e.commit();
				    		return;
						}
			    	}).show();
	    		}
	    	}
    	}
	}
    
    /**
     * Starts a full rescan under a progress dialog; its result replaces mMovieList when the job
     * finishes.
     */
    private void getMovieList() {
    	iMPlayerUtil.ProgressDialogJob job = new ReadMovieListJob();
    	mUtil.showProgressDialogWithHeavyJob(job, mUtil.getResourceString(R.string.loadMovieListDialogMessage));
    }
    
    /**
     * Walks Path recursively and appends each video not yet listed. Duplicates are judged by bare
     * file name, so "/mnt/sdcard/a.avi" and "/sdcard/a.avi" count as one, and so do two different
     * files named "a.avi" in separate folders; the first one found is kept.
     */
    private void getMovieList(MovieList movieList, String Path) {
    	File dir = new File(Path);
		File subFiles[] = dir.listFiles();
		
		// Unreadable or non-directory paths add nothing and raise no error, so a missing root such
		// as "/sdcard" is harmless.
		if(subFiles == null) {
			return;
		}
		
		for(int i=0 ; i<subFiles.length ; i++) {
			if(subFiles[i].isDirectory()) {
				if(!subFiles[i].getAbsolutePath().equals(dir)) {
					getMovieList(movieList, subFiles[i].getAbsolutePath());
				}
			}else {
				String name = subFiles[i].getAbsolutePath();
				int index = name.lastIndexOf('.');	
				
				if(index != -1) {
					String ext = name.substring(index, name.length());
					// Only the extension is lower-cased here; the stored path keeps its case.
					ext = ext.toLowerCase();
					if(mExtSet.contains(ext)) {
						boolean isExist = false;
						
						String fileName = iMPlayerUtil.getFileName(subFiles[i].getAbsolutePath());
						for(int k=0 ; k<movieList.mMovieList.size() ; k++) {
							if(iMPlayerUtil.getFileName(movieList.mMovieList.get(k).mFilePath).equals(fileName)) {
								isExist = true;
								break;
							}
						}
						
						if(!isExist) {
							MovieListItem item = new MovieListItem();
							item.mFilePath = name;
							item.mFileSize = subFiles[i].length();
							item.mIsHaveSubtitle = iMPlayerUtil.isSubtitleExist(name);
							movieList.mMovieList.add(item);
						}
					}
				} 
			}
		}
    }
    
    /**
     * Plays with no codec extra, unlike context items 1 and 2.
     */
    public void playMovie(String path) {
    	Intent intent = new Intent(iMPlayer.this, VideoActivity.class);
		intent.putExtra("Path", path);
		startActivity(intent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Menu items carry no ids, so a selection is matched by its title text against the same
    	// resource strings that onPrepareOptionsMenu uses.
    	if(item.getTitle().equals(mUtil.getResourceString(R.string.reloadMovieListMenuText))) {
    		getMovieList();
    	}else if(item.getTitle().equals(mUtil.getResourceString(R.string.programInfoMenuText))) {
    		new AlertDialog.Builder(this)
    		.setTitle(mUtil.getResourceString(R.string.programInfoMenuText))
    		.setMessage(String.format("%s\n%s\nyour cpu -> %s\nyour device -> %s %s %s %s %s",
    				mIMPlayerVersion, iMPlayer.mIMPlayerVenderInfo,
    				LibFFmpeg.getInstance().getCpuFectures(), 
    				Build.CPU_ABI, Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT))
    		.setIcon(R.drawable.icon)
    		.setPositiveButton(R.string.ok, null).show();
    	}else if(item.getTitle().equals(mUtil.getResourceString(R.string.optionsMenuText))) {
    		Intent intent = new Intent(iMPlayer.this, SettingActivity.class);
    		startActivity(intent);
    	}else if(item.getTitle().equals(mUtil.getResourceString(R.string.listViewMenuText))) {
    		loadMovieListView();
    	}else if(item.getTitle().equals(mUtil.getResourceString(R.string.folderViewMenuText))) { 
    		loadFileListView();
    	}
    	return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt each time it opens to fit the current view: the list view offers a
    	// rescan and the folder view, and the folder view offers the list view instead.
    	menu.clear();
    	if(BrowserType.List == mBrowserType) {
	    	menu.add(mUtil.getResourceString(R.string.reloadMovieListMenuText))
	    		.setIcon(android.R.drawable.ic_menu_revert);
	    	menu.add(mUtil.getResourceString(R.string.folderViewMenuText))
	    		.setIcon(android.R.drawable.ic_menu_search);
	    	menu.add(mUtil.getResourceString(R.string.optionsMenuText))
	    		.setIcon(android.R.drawable.ic_menu_preferences);
	    	menu.add(mUtil.getResourceString(R.string.programInfoMenuText))
	    		.setIcon(android.R.drawable.ic_menu_info_details);
    	}else {
    		menu.add(mUtil.getResourceString(R.string.listViewMenuText))
				.setIcon(android.R.drawable.ic_menu_agenda);
    		menu.add(mUtil.getResourceString(R.string.optionsMenuText))
				.setIcon(android.R.drawable.ic_menu_preferences);
    		menu.add(mUtil.getResourceString(R.string.programInfoMenuText))
				.setIcon(android.R.drawable.ic_menu_info_details);
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		
		String path = "";
    	// Both lists are indexed by the position recorded when the context menu was built.
    	if(mBrowserType == BrowserType.List) {
			path = mMovieList.mMovieList.get(mContextMenuSelectedItem).mFilePath;
		}else {
			path = mFileListAdapter.mFileList.get(mContextMenuSelectedItem).mPath;
		}
    	
    	// Item 1 forces the software decoder and item 2 the hardware one; item 0 adds no codec
    	// extra.
    	if(item.getItemId() == 0) {
			playMovie(path);
		}else if(item.getItemId() == 1) {
			Intent intent = new Intent(iMPlayer.this, VideoActivity.class);
			intent.putExtra("Path", path);
			intent.putExtra("SoftCodec", true);
			startActivity(intent);
		}else if(item.getItemId() == 2) {
			Intent intent = new Intent(iMPlayer.this, VideoActivity.class);
			intent.putExtra("Path", path);
			intent.putExtra("HardCodec", true);
			startActivity(intent);
		}else if(item.getItemId() == 3) {
			final String p = path;
			
			new AlertDialog.Builder(this)
    		.setTitle(R.string.contextMenuDeleteFile)
    		.setMessage(R.string.contextMenuDeleteFileTitle)
    		.setIcon(R.drawable.icon)
    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File f = new File(p);
					if(f.delete()) {
						// The cached list still holds the file, so it is dropped and the next
						// start rescans. In folder view, the row is removed by index, and the
						// matching full path is also removed from the movie list.
						deleteFile("movielist");
						if(mBrowserType != BrowserType.List){
							mFileListAdapter.mFileList.remove(mContextMenuSelectedItem);
							mFileListAdapter.notifyDataSetChanged();
							for(int i=0 ; i<mMovieList.mMovieList.size() ; i++) {
								if(mMovieList.mMovieList.get(i).mFilePath.equals(p)) {
									mMovieList.mMovieList.remove(i);
									break;
								}
							}
						}else{
							mMovieList.mMovieList.remove(mContextMenuSelectedItem);
							mMovieListAdapter.notifyDataSetChanged();
						}
					}else{
						// When the delete fails, no list is changed and only an error dialog is
						// shown.
						new AlertDialog.Builder(iMPlayer.this)
			    		.setTitle(R.string.contextMenuDeleteFile)
			    		.setMessage(R.string.errorDeleteFailed)
			    		.setIcon(R.drawable.icon)
			    		.setPositiveButton(R.string.ok, null).show();
					}
				}
    		}).setNegativeButton(R.string.no, null).show();
		}else if(item.getItemId() == 4){
			// The info text comes from the native library for the chosen path and is shown as it
			// is.
			String info = LibFFmpeg.getInstance().getMovieInfo(path);
			
			new AlertDialog.Builder(this)
    		.setTitle(R.string.contextMenuMovieInfo)
    		.setMessage(info)
    		.setIcon(R.drawable.icon)
    		.setPositiveButton(R.string.ok, null).show();
		}
		return super.onContextItemSelected(item);
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Pairs with the registerReceiver call in onCreate.
    	unregisterReceiver(mMediaBroadCastReceiver);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
  	  super.onConfigurationChanged(newConfig);
  	}
    
    /**
     * Handles media-scanner starts. When auto refresh is on (the default is true), it drops the
     * cached list and the "MediaChanged" marker and rebuilds the current view, so the list view
     * starts a rescan at once.
     */
    BroadcastReceiver mMediaBroadCastReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
  		// 동영상 목록 새로고침 기능 켜져있으면 새로고침
    	if(mUtil.getPreference().getBoolean(mUtil.getResourceString(R.string.settingEtcMovieListAutoRefresh), true)) {
    		deleteFile("movielist");
    		deleteFile("MediaChanged");
    		if(mBrowserType == BrowserType.File) {
    	    	loadFileListView();
    	    }else {
    	    	loadMovieListView();
    	    }
    	}
      }
    };
}

/*
 * Lets the user browse external storage, pick a CLF text file and import its rows into the CLF
 * cell database on a background task. fillList rebuilds the list for one directory, folders first
 * and then files, each sorted case-insensitively by name. dirStack records the directories
 * entered, so the parent row and the back key can return to them. Tapping a file stores its path
 * in clffile and starts makeImport. That task empties the CLF table, counts lines, checks the
 * header and inserts one row per line with precomputed trigonometric values. isStop, isImport and
 * the shared progress dialog coordinate cancelling and back navigation.
 */
package com.s0l.netmon.tools;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.database.cellsDB.clf.CLFCellsDBAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class CLFChooser extends ListActivity {
	private File currentDir;
	private FileArrayAdapter adapter;
	public String clffile=""; 
	private Context mContext=null;
	// True while an import runs; onBackPressed then refreshes the list instead of finishing the
	// activity.
	boolean isImport=false;
	// Directories left by opening a folder, most recent on top; popped by the back key and by the
	// parent row.
	Stack<File> dirStack = new Stack<File>();
	@SuppressWarnings("unused")
    private final int NOTIFICATION_ID=2;
    // One dialog created in onCreate and handed to each import task; its Cancel button sets
    // isStop.
    static ProgressDialog progress=null;
    // Polled by the import loop; set by Cancel, by a bad header, by an error and by onPostExecute,
    // and cleared in onPreExecute.
    boolean isStop=false;
    // Reader of the file being imported, shared with onPostExecute, which closes it again if it is
    // still set.
    static BufferedReader localBufferedReader=null;
    public CLFCellsDBAdapter mCellsCLFDBAdapter=null;
	private void fillList(File f){
		// listFiles can return null for an unreadable directory; the loop then throws, the
		// exception is caught, and the list shows only the parent row.
		File[]dirs = f.listFiles();
		 this.setTitle(mContext.getString(R.string.cur_dir)+f.getName());
		 List<Option>dir = new ArrayList<Option>();
		 List<Option>fls = new ArrayList<Option>();
		 try{
			 for(File ff: dirs) {
				 // Names starting with a dot are hidden, for folders and files alike.
				 if(ff.isDirectory() && !ff.getName().startsWith("."))
					 dir.add(new Option(ff.getName(), mContext.getString(R.string.folder), ff.getAbsolutePath()));
				 else
				 {
					 if (!ff.getName().startsWith("."))
					 {
						 Date lastModDate = new Date(ff.lastModified());
						 // A file row's data text holds size and modification time, while a folder
						 // row's data is exactly the folder label that onListItemClick and getView
						 // compare against.
						 fls.add(new Option(ff.getName(), mContext.getString(R.string.file_size)+ff.length()+"\n"+mContext.getString(R.string.file_time)+lastModDate.toString(), ff.getAbsolutePath()));
					 }
				 }
			 }
		 }catch(Exception e)
		 {
		        e.printStackTrace();
		 }

		 Collections.sort(dir);
		 Collections.sort(fls);
		 // Folders precede files because the sorted file list is appended after the sorted
		 // folders.
		 dir.addAll(fls);
		 // A "[..]" parent row goes first unless the directory is named sdcard, ignoring case; it
		 // carries f.getParent() as its path.
		 if(!f.getName().equalsIgnoreCase("sdcard"))
			 dir.add(0,new Option("[..]", mContext.getString(R.string.par_dir), f.getParent()));
		 adapter = new FileArrayAdapter(CLFChooser.this,R.layout.filedialog,dir);
		 this.setListAdapter(adapter);
		
	}
	
	
	 // Counts lines with LineNumberReader; gives 0 for a missing file, and the count so far if
	 // reading fails.
	 public long getFileLinesCount(String clffile){
	    	long linenumber=0;
	        File file;
	        try {
	            file = new File(clffile);
	        if (file.exists()) {
	            FileReader fr = new FileReader(file);
	            LineNumberReader lnr = new LineNumberReader(fr);
	            
	            while (lnr.readLine() != null){
	                linenumber++;
	            }
	            lnr.close();
	        } 
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return linenumber;
	    
	 }
	 // Counts newline bytes in 1024-byte chunks and adds one if the data does not end in a
	 // newline, so "a\nb" and "a\nb\n" both give 2. An empty file gives 0 because the loop never
	 // runs.
	 public long getFileLinesCount2(String filename) throws IOException {
		 InputStream is = new BufferedInputStream(new FileInputStream(filename));
		 int count = 0;
		  try {
		    byte[] c = new byte[1024];
		    int readChars = 0;
		    boolean endsWithoutNewLine = false;
		    try{
			    while ((readChars = is.read(c)) != -1) {
			      for (int i = 0; i < readChars; ++i) {
			        if (c[i] == '\n')
			          ++count;
			      }
			      // The flag is overwritten on every pass, so only the final byte of the last
			      // chunk decides it.
			      endsWithoutNewLine = (c[readChars - 1] != '\n');
			    }
			    if(endsWithoutNewLine) {
			      ++count;
			    }
		    } catch (Exception e) {
               e.printStackTrace();
            }
		  } finally {
		    // The stream is closed here even when reading throws.
		    is.close();
		  }
		return count;
	 }
	 // Reads to the end and returns the reader's own line number.
	 public long getFileLinesCount3(String filename) throws IOException {
	     LineNumberReader reader = new LineNumberReader(new FileReader(filename));
	     while(reader.readLine() != null);
	     long cnt= reader.getLineNumber();
	     reader.close();
	     return cnt;
	  }
	 
	@Override
	public void onBackPressed() {
	    // Back closes the activity only when there are no folders to return to and no import is
	    // running. Otherwise it pops one folder, if any, and redraws, so during an import at the
	    // start folder it only refreshes the list.
	    if (dirStack.size()==0 && !isImport)
	    {
	        this.finish();
	        
	    }
	    else
        {
            if (!dirStack.isEmpty())
            {
                File parentDir = dirStack.pop();
                currentDir=parentDir;
            } 
            fillList(currentDir);
        }
	    
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the adapter reference; onResume obtains it again.
        mCellsCLFDBAdapter=null;
    }
    @Override
    public void onResume()
    {
    	// Restores the adapter cleared in onDestroy, ending up with the shared instance from
    	// getInstance.
    	if (mCellsCLFDBAdapter==null)
    	{
    		mCellsCLFDBAdapter=new CLFCellsDBAdapter();
    		mCellsCLFDBAdapter=CLFCellsDBAdapter.getInstance(mContext);
    	}
    	super.onResume();
    }
    
	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState)	{
        super.onCreate(savedInstanceState);
        // Strings and the database adapter use NetMonActivity's context, so that activity must
        // have set it before this one starts.
        mContext=NetMonActivity.mContext;
        if (mCellsCLFDBAdapter==null)
        {
        	mCellsCLFDBAdapter=new CLFCellsDBAdapter();
        	mCellsCLFDBAdapter=CLFCellsDBAdapter.getInstance(mContext);
        }
        // Progress is shown on a 0–100 scale, matching the percentages the import publishes.
        progress = new ProgressDialog(this);
        progress.setIndeterminate(false);
        progress.setCanceledOnTouchOutside(false);
		progress.setMax(100);
		progress.setTitle(mContext.getResources().getString(R.string.progress_title));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Cancel only sets isStop; the import loop sees it before reading its next line.
            	isStop=true;
            }
        });
		// Browsing starts at the external storage root.
		currentDir = Environment.getExternalStorageDirectory();
		fillList(currentDir);	
	}
	private void onFileClick(Option o)
	{
		clffile=o.getPath();
		makeImport();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Option o = adapter.getItem(position);
		// Rows are told apart by their data text: the folder label means enter the folder, the
		// parent label means go back, and anything else is a file to import.
		if (o.getData().equalsIgnoreCase(mContext.getString(R.string.folder)))
		{
			  // The current folder is pushed before moving, so the parent row and back key can
			  // return to it.
			  dirStack.push(currentDir);
			  currentDir = new File(o.getPath());
			  fillList(currentDir);
		}
		else if (o.getData().equalsIgnoreCase(mContext.getString(R.string.par_dir)))
		{
		    // The parent row pops the stack rather than using its stored path, so at the start
		    // folder with an empty stack it does nothing.
		    if (!dirStack.isEmpty())
		    {
		        File parentDir = dirStack.pop();
		        currentDir=parentDir;
		        fillList(currentDir);
		    } 
		}
		else
		{
			onFileClick(o);
		}
	}

	public class Option implements Comparable<Option>{
		private String name;
		private String data;
		private String path;

		public Option(String n,String d,String p)
		{
			name = n;
			data = d;
			path = p;
		}

		@Override
        public int compareTo(Option o) {
			if(this.name != null)
				return this.name.toLowerCase().compareTo(o.getName().toLowerCase()); 
			 else 
			     throw new IllegalArgumentException();
		}
		
		public String getData()
		{
			return data;
		}
		public String getName()
		{
			return name;
		}
		public String getPath()
		{
			return path;
		}
	}
	
	public void makeImport()
    {
	    // Each call starts a new task that shares the activity's progress dialog.
	    new makeImport(mContext,progress).execute();
    }
	public class makeImport extends AsyncTask<Context,Integer, Void> {
	    private Context context;
	    private final ProgressDialog progress;
	    boolean isRunning=false;
	    boolean isError=false;
	    @SuppressLint("NewApi")
        public makeImport(Context parent,ProgressDialog progress) {
	        this.context = parent;
	        this.progress = progress;
	        isRunning=true;
	    }

	    @Override
	    protected void onPreExecute() {
	        isImport=true;
	        isStop=false;
	        progress.show();
            publishProgress(0);
            mCellsCLFDBAdapter.setImport(isImport);
            mCellsCLFDBAdapter.cleanCLFDatabase();
	    }
	    @Override
        protected  void onProgressUpdate(Integer ... prog) {
            super.onProgressUpdate(prog);
            progress.setProgress(prog[0]);
        }
	    @Override
        protected Void doInBackground(Context... params) {
	    	Log.d("NetMon", "clf file import is started");
			try {
				// Counting first gives the progress denominator. An empty file or a cancel returns
				// at once with nothing inserted; a missing file throws into the outer catch and
				// counts as an error.
				long lines = getFileLinesCount2(clffile);
				long curline=0;
				if (!isStop && null!=mCellsCLFDBAdapter && lines>0) {
					localBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(clffile)));
					while (!isStop)
					{
                        String str = localBufferedReader.readLine();
						publishProgress((int) ((curline * 100) / lines));
						// End of file closes the reader and leaves the loop without setting
						// isError.
						if (null==str)
						{
							localBufferedReader.close();
							Log.e("NetMon", "clf file import finished");
							break;
						}
						// Empty fields become -1, e.g. "a;;;b" becomes "a;-1;-1;b" and "a;" becomes
						// "a;-1", because split would drop trailing empty fields.
						str=str.replaceAll(";(?=;|$)", ";-1");
						String[] parts = str.split(";");
						try {
							if (curline == 0 && !str.contains("SYS;LABEL;AZI;HEIGHT;BW"))
							{
								isError=true;
								isStop=true;
								break;
							}
							else if (curline > 0)
							{
								// Each data line needs at least 13 fields in this fixed order. A
								// short line or a non-numeric coordinate throws; the exception is
								// logged with the line index and that line is skipped.
								ContentValues contentvalues = new ContentValues();
								contentvalues.put("mccmnc", parts[0]);
								contentvalues.put("cellid", parts[1]);
								contentvalues.put("lac", parts[2]);
								contentvalues.put("rnc", parts[3]);
								contentvalues.put("latitude", parts[4]);
								contentvalues.put("longitude", parts[5]);
								contentvalues.put("rat", parts[6]);
								contentvalues.put("desc", parts[7]);
								contentvalues.put("sys", parts[8]);
								contentvalues.put("label", parts[9]);
								contentvalues.put("azi", parts[10]);
								contentvalues.put("height", parts[11]);
								contentvalues.put("bw", parts[12]);
								// An empty coordinate was turned into -1 above, so it parses as
								// -1.0 instead of failing; parsing happens before the insert, so a
								// bad value inserts nothing.
								injectLocationValues(contentvalues, Double.valueOf(parts[4]), Double.valueOf(parts[5]));
								mCellsCLFDBAdapter.insertCLFCell(contentvalues);
							}
						} catch (Exception e) {
							Log.e("NetMon","clf file import AT line="+String.valueOf(curline));
							e.printStackTrace();
						}
						// curline advances for every line read, including the header and skipped
						// lines, so progress stays in step with the line count.
						curline++;
					}
				}
				else
				{
					return null;
				}
			}
			catch (Exception e) {
				// A failure outside a single row, such as opening the file, ends the import as an
				// error.
				Log.e("NetMon", "clf import exception");
	            e.printStackTrace();
	            isError=true;
	            isStop=true;
	        }
	    	return null;
	    }

	    @Override
	    protected void onPostExecute(Void v) {
	        // Runs on the UI thread after the work, whether it ended, was cancelled or failed: it
	        // clears the import flags, closes the reader if set and dismisses the dialog.
	        isStop=true;
            if (null!=progress)
            {
                if (!isError)
                    progress.setMessage(mContext.getString(R.string.clf_import_complete));
                else
                    progress.setMessage(mContext.getString(R.string.clf_import_error));
            }
            isImport=false;
            mCellsCLFDBAdapter.setImport(isImport);
            if (null!=localBufferedReader)
            {
                try
                {
                    localBufferedReader.close();
                } catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
            if (null!=progress)
                progress.dismiss();
            
	    }

        
        /**
         * Converts degrees to radians, so 180 gives pi.
         */
        public double deg2rad(double degrees) {
            return Math.PI * degrees / 180.0;
        }

        /**
         * Stores the cosine and sine of latitude and longitude in radians alongside the row; e.g.
         * latitude 90 gives SINLAT 1 and COSLAT about 0.
         */
        public ContentValues injectLocationValues(ContentValues values, double lat, double lng) {
            values.put("COSLAT", Math.cos(deg2rad(lat)));
            values.put("SINLAT", Math.sin(deg2rad(lat)));
            values.put("COSLNG", Math.cos(deg2rad(lng)));
            values.put("SINLNG", Math.sin(deg2rad(lng)));
            return values;
        }
    }
	public class FileArrayAdapter extends ArrayAdapter<Option>{

		private Context c;
		private int id;
		private List<Option>items;

		/**
		 * Keeps its own reference to the list, so getItem and getView read the same Option objects
		 * that fillList built.
		 */
		public FileArrayAdapter(Context context, int textViewResourceId,List<Option> objects) {
			super(context, textViewResourceId, objects);
			c = context;
			id = textViewResourceId;
			items = objects;
		}
		@Override
		public Option getItem(int i)
		 {
			 return items.get(i);
		 }
		 @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view when one is given and inflates the row layout only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(id, null);
			}
			final Option o = items.get(position);
			if (o != null) {
				TextView t1 = v.findViewById(R.id.TextView_Title);
				TextView t2 = v.findViewById(R.id.TextView_describe);
				LinearLayout img=v.findViewById(R.id.folderImgLayout);
				if(t1!=null)
					t1.setText(o.getName());
				if(t2!=null)
				{
					t2.setText(o.getData());
					// Folder rows are recognised by their data text and get a light grey title and
					// a visible folder icon; other rows hide the icon, which is reset on every
					// call because views are recycled.
					if (t2.getText().equals(mContext.getString(R.string.folder)))
					{
						t1.setTextColor(Color.LTGRAY);
						img.setVisibility(View.VISIBLE);
					}
					else
					{
						img.setVisibility(View.GONE);
					}
					t2.setTextColor(Color.CYAN);
				}
			}
			return v;
		}
	}

}

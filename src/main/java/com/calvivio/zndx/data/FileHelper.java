/*
 * Deletes, in the background, files under the app's file directory that no message, S_Messages or
 * collection record still points to. doInBackground gathers every file path through getFilePath,
 * then checks each path against the three database lookups in turn, and deletes the file only when
 * all three lookups miss.
 */
package com.calvivio.zndx.data;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class FileHelper extends AsyncTask<Void, Void, Void> {
	private Context context;
	public FileHelper(Context context) {
		this.context = context;
	}
	@Override
	protected Void doInBackground(Void... arg0) {
		File file = new File(MessageUtility.getFileDirectory());
		ArrayList<String> list = getFilePath(file);
		MyDbAdapter db = MyDbFactory.getDBAdapter(context);
		for(String str:list){
			if(!db.fileInMessages(str)){
				if(!db.fileInS_Messages(str)){
					if(!db.fileInCollection(str)){
						File f = new File(str);
						f.delete();
					}
				}
			}
		}
		return null;
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
	/**
	 * Walks the tree depth-first. A directory whose path ends in "gif" is never entered, so the
	 * gif folder that myGIFHelp fills is kept. The files myhead.jpg and myMessagesBackgrounds.jpg,
	 * directly in the file directory, are left out of the list.
	 */
	public ArrayList<String> getFilePath(File file){
		ArrayList<String> list = new ArrayList<String>();
		if(file.isDirectory()){
			if(!file.getAbsolutePath().endsWith("gif")){
				File[] files = file.listFiles();
				for(File fi:files){
					list.addAll(getFilePath(fi));
				}
			}
		}else if(file.isFile()){
			if(!file.getAbsolutePath().equals(MessageUtility.getFileDirectory()+"/myhead.jpg") && !file.getAbsolutePath().equals(MessageUtility.getFileDirectory()+"/myMessagesBackgrounds.jpg")){
				list.add(file.getAbsolutePath());
			}
		}
		return list;
	}
}

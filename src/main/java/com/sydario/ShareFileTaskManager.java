/*
 * Keeps an in-memory table of transfer tasks keyed by the task id as a string, mirrored in the
 * SQLite transfer table. Database rows are matched by path plus time in milliseconds, not by row
 * id. saveTask, updateTask and deleteTask keep the map and the table in step. getAllTask reloads
 * every row and gives each a fresh id from a static counter, which makes those ids usable by
 * getTask and deleteTask.
 */
package com.sydario;

import android.content.Context;

import com.sydario.database.ShareFileSQLiteOpenHelper;
import com.sydario.entities.ShareFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ShareFileTaskManager {
	// 文件管理者类

	private ShareFileSQLiteOpenHelper db;
	private Map<String,ShareFile> taskMap;
	/**
	 * Static and reset to 0 by each constructor, so ids restart whenever a new manager is built.
	 */
	private static int index=0;

	// 初始化文件管理器，获得数据库的sqlite
	// 初始化序号
	// 初始化task列表
	public ShareFileTaskManager(Context context){
		db=new ShareFileSQLiteOpenHelper(context);
		index=0;
		// Transfers report from the server's threads while the JS side lists and deletes.
		this.taskMap=new ConcurrentHashMap<String,ShareFile>();
	}

	// 保存文件任务
	public void saveTask(ShareFile file){
		taskMap.put(String.valueOf(file.getTaskId()), file);
		db.insert(file);
	}

	// 更新任务状态
	public void updateTask(ShareFile file){
		 ShareFile f=taskMap.get(String.valueOf(file.getTaskId()));
		 // Unknown ids are ignored, so the database is written only for registered tasks.
		 if(f==null)
		 	return;
		db.updateStateByPathAndTime(file.getPath(),file.getTime().getTime(),file.getState());
		taskMap.put(String.valueOf(file.getTaskId()), file);
	}
	// 得到所有的任务列表
	public JSONArray getAllTask(){
		List<ShareFile> files=db.getTransferList();
		JSONArray fileArray=new JSONArray();
		// Rows are walked from last to first. With index at 0 and rows A, B, C, C gets id 1, B
		// gets 2 and A gets 3.
		for(int i=files.size()-1;i>=0;i--){
			try {
				ShareFile file=files.get(i);
				// 将传输中状态改为传输失败状态
				if(file.getState()==1){
					// Only the returned copy and the map show the state change to 2; the stored
					// row keeps state 1.
					file.setState(2);
				}
				file.setTaskId(++index);
				fileArray.put(file.toJsonObject());
				taskMap.put(String.valueOf(file.getTaskId()),file);
			} catch (JSONException e) {
			}
		}
		return fileArray;
	}

	// 删除任务
	public void deleteTask(String id){

		ShareFile file=taskMap.get(id);
		if(file!=null){
			File f=new File(file.getPath());
			if("get".equals(file.getMode()) && f.exists()){
				// The local file is removed only for "get" tasks whose state is not 2; the row is
				// deleted either way.
				if(file.getState()!=2) {
					f.delete();
				}
			}
			db.deleteByPath(file.getPath(),file.getTime().getTime());
			taskMap.remove(String.valueOf(file.getTaskId()));
		}
  }

  // 判断是否是重复的文件请求
	public boolean isRepeatedRequest(ShareFile file){
		List<ShareFile> files=new ArrayList<ShareFile>(this.taskMap.values());
		for (ShareFile f:files) {

			// Only tasks in state 1 count as repeats.
			if(f.getSize()==file.getSize()&&f.getMode().equals(file.getMode())&&f.getPath().equals(file.getPath())&&f.getState()==1)
				return true;
		}
		return false;
	}

	// 得到一共从序号
	public static int getIndex(){
		return index;
	}
	// 根据id得到task传输
	public ShareFile getTask(String id){
		return this.taskMap.get(id);
	}
}

/*
 * Bridges JavaScript to an embedded HTTP server that shares files over Wi-Fi. startServer checks
 * the key taken from the url against fileId, then starts HttpServer on a random free port at the
 * Wi-Fi address. The TransferListener built in the constructor turns server callbacks into
 * JavaScript device events named onNewTask, onProcess, onStop and onEnd, each carrying the task as
 * a JSON string under "file". It also records tasks through ShareFileTaskManager. The server, ip
 * and port are static, so instances share one server. getTransfedFiles lists task history and
 * delete removes tasks by the ids the manager hands out.
 */
package com.sydario;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sydario.database.ShareFileSQLiteOpenHelper;
import com.sydario.entities.ShareFile;
import com.sydario.listener.TransferListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RNReactNativeFileShareModule extends ReactContextBaseJavaModule {
  private final String TAG="HttpServer";
  private final ReactApplicationContext reactContext;
  private ShareFileSQLiteOpenHelper db;
  private TransferListener listener;
  private static HttpServer server=null;
  private static String ip;
  // 端口号
  private static int port;
  private Map<String,ShareFile> taskMap;
  private ShareFileTaskManager manager;
  public static int index=0;
  public RNReactNativeFileShareModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    db=new ShareFileSQLiteOpenHelper(this.getReactApplicationContext());
    manager=new ShareFileTaskManager(this.getReactApplicationContext());
    taskMap= new HashMap<String,ShareFile>();
    this.listener=new TransferListener(){
      @Override
      public void onNewTask(final ShareFile file) {
        // A task already in progress with the same size, mode and path is dropped here, so it is
        // neither saved nor announced.
        if(manager.isRepeatedRequest(file))
          return;
        WritableMap params = Arguments.createMap();
        try {
          manager.saveTask(file);
          // If serialization throws, the task is still saved and the event still goes out, with an
          // empty map.
          params.putString("file",file.toJsonObject().toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        sendEvent(getReactApplicationContext(),"onNewTask",params);
      }
      @Override
      public void onStop(ShareFile file){
        // Tasks the manager does not hold end here with no event, for example a repeated request
        // that onNewTask dropped.
        ShareFile task =manager.getTask(String.valueOf(file.getTaskId()));
        if(task==null)
          return;
        File tempFile=new File(file.getPath());
        // For "get" tasks, the file at the task's path is removed once the transfer stops.
        if(tempFile.exists()&& file.getMode().equals("get")) {
          tempFile.delete();
        }
        WritableMap params = Arguments.createMap();
        try {
          params.putString("file",file.toJsonObject().toString());
          manager.updateTask(file);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        sendEvent(getReactApplicationContext(),"onStop",params);
      }
      @Override
      public void onProcess(ShareFile file,double process) {

        WritableMap params = Arguments.createMap();
        try {
          JSONObject object=file.toJsonObject();
          // The progress is truncated to a whole percent, so 42.9 becomes 42.
          object.put("percent",(int)process);
          params.putString("file",object.toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        sendEvent(getReactApplicationContext(),"onProcess",params);

      }
      @Override
      public void onEnd(ShareFile file){
        WritableMap params = Arguments.createMap();
        try {
          params.putString("file",file.toJsonObject().toString());
          // updateTask writes only when the manager already holds this task id.
          manager.updateTask(file);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        sendEvent(getReactApplicationContext(),"onEnd",params);
      }
      @Override
      public void setIsStop(boolean isStop){

      }

    };
  }

  @Override
  public String getName() {
    return "RNReactNativeFileShare";
  }

  @ReactMethod
  // 启动函数
  public void startServer(final String url, final String fileId, final Callback onSuccess, final Callback onFail) throws IOException {
    // Any running server is stopped before the url is checked, so a rejected url still leaves no
    // server alive.
    if(server!= null && server.isAlive()){
      server.stop();
    }
    //获取key值
    String key=Utils.getKeyWord(url);
    // The key that Utils.getKeyWord extracts must equal fileId; otherwise onFail receives a
    // message and nothing starts.
    if(!key.equals(fileId)){
      onFail.invoke("无效的url");
      return;
    }
    try{
    	// 获取ip地址
      ip = Utils.intoIpAddr(((WifiManager) reactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress());

      // 得到一个随机的，不被占用的端口号
      Random rand=new Random();
      // nextInt(60000) + 5000 gives ports from 5000 to 64999. The loop redraws until
      // Utils.isPortUsing reports the port free at this ip.
      do{
	      // 端口号，key--fileId
	      port = rand.nextInt(60000) + 5000;
      }while(Utils.isPortUsing(ip, port));
      server=new HttpServer(port,this.listener,key);
      server.start();
      // 返回地址符
      if(server.isAlive()){
        // If the server is not alive after start, neither callback is invoked.
        onSuccess.invoke(ip+":"+port,key);
      }
    }catch(Exception e){
      // Any failure, including the Wi-Fi lookup, stops a half-started server and hands onFail the
      // exception text.
      if(server!= null && server.isAlive()){
        server.stop();
      }
      onFail.invoke(e.toString());
    }
  }

  @ReactMethod
  // 停止服务器
  public void stopServer() {
    if(server!= null && server.isAlive()){
      server.stop();
      server=null;
    }
    // The transferTemp folder under external storage is cleared even when no server was running.
    Utils.deleteFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/yundown/transferTemp/"));
  }

  /**
   * HTTPServer事件监听器
   *
   * @param reactContext 对象
   * @param eventName    事件名称
   * @param params       参数
   */
  private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
    // With no context the event is only logged and dropped.
    if(reactContext==null){
      Log.d(TAG, "reactContext == null");
    }else {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
    }
  }

  @ReactMethod
  public void getTransfedFiles(Promise promise) {
    // Resolves with the array's string form, not a native array; every call reassigns task ids.
    promise.resolve(manager.getAllTask().toString());
  }

  @ReactMethod
  public void delete(String path) {
    // The argument is used as a task id key in the manager's map, not as a file path.
    manager.deleteTask(path);
  }

  @ReactMethod
  public void isExists(String path, Promise promise) {
    File file=new File(path);
    promise.resolve(file.exists());
  }

  @ReactMethod
  public void serverIsAlive(Promise promise) {
    // Resolves false both before any start and after stopServer.
    promise.resolve(server != null && server.isAlive());
  }

}

/*
 * Static facade that forwards message sending, connection setup and teardown, port limits, network
 * state and heartbeat calls to one shared jni instance, logging most of them under the "jni" tag.
 */
package com.calvivio.zndx;

import android.util.Log;

public class ImCommunication {
  /**
   * Created once when the class loads and shared by every method here.
   */
  private final static jni jni = new jni();

  public static void sendImMessage(String packet, int flag) {
    // Writes the whole packet, with its flag, to the debug log.
    Log.d("jni", "send : " + flag + "--" + packet);
    jni.MySend(packet, flag);
  }

  /**
   *
   * @param host 连接主机IP
   * @param port 连接主机端口
   * @param IMEI 手机IMEI号
   * @param phone 用户手机号
   * @param email 用户 email 或 用户id
   * @param version 当前软件版本号
   * @param model 手机型号等设备信息
   */
  public static void open(String host, int port, int queuesNum, int connectNum,
          int conTimeOut, int monitorTimeOut, int sendNum, int sendIntervalTime,
          int sendTimeOut, String IMEI, String phone,
          String email, String version, int channel, String model,
          String srn, String cmp, String prc) {

    Log.d("jni", "init net work " + " 0");
    jni.YourInit(host, port, queuesNum, connectNum, conTimeOut, monitorTimeOut,
            sendNum, sendIntervalTime, sendTimeOut, IMEI, phone,
            email, version, channel, model, srn, cmp,
            prc);
  }

  public static void setJniPort(int portLimit) {
    jni.SetPortsLimit(portLimit);
  }

  public static void close() {
    Log.d("jni", "close Enet");
    jni.MyClose();
  }

  public static void SetNetWork(int netState) {
    Log.d("jni", "net work " + netState);
    jni.SetNetWork(netState);
  }

  public static void HeartPoint(int heartTime) {
      // Passes the heartbeat time straight through, without logging.
      jni.HeartPoint(heartTime);
  }

 }

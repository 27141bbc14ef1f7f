package com.dalrevex.hsmapi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Socket通信工具类
 *
 */
public class SocketIO {
    private Socket socket;
    //接收缓存
    private BufferedReader reader;
    //发送缓存
    private PrintWriter writer;
    //是否连接成功
    private boolean ok = false;
    //连接失败原因
    private String conErrMsg = null;
    //超时时间，默认设置为9秒
    private int timeOut = 9000;
    //连接超时时间，默认设置为500毫秒
    private int connTimeOut = 500;

    public SocketIO() {
    }

    /**
     * 创建并连接
     * @param ip	服务器地址
     * @param port	服务器端口
     * @param timeout	连接及接收的超时时间（秒）
     * @throws Exception
     */
    public SocketIO(String ip, int port, int timeout) throws Exception {
        this(ip, port, timeout, timeout);
    }

    /**
     * 创建并连接
     * @param ip	服务器地址
     * @param port	服务器端口
     * @param timeOutBeforeConnect	连接超时时间（秒）
     * @param timeOutAfterConnect	接收超时时间（秒）
     * @throws Exception
     */
    public SocketIO(String ip, int port, int timeOutBeforeConnect, int timeOutAfterConnect) throws Exception {
        connTimeOut = timeOutBeforeConnect * 1000;
        timeOut = timeOutAfterConnect * 1000;
        connectHSM(ip, port);
    }

    /**
     *  Socket通信工具类
     *  Socket通信类初始化
     * @param ip	服务器地址
     * @param port	服务器端口
     * @return		是否连接可通信
     * @throws Exception
     */
    public boolean connectHSM(String ip, int port) throws Exception {
        try {
            // 创建Socket连接
            socket = new Socket();
            // Connect timeout is 500 ms unless a constructor sets it, separate from the read
            // timeout set below.
            socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), connTimeOut);
            // Linger 0 makes close reset the connection and drop any unsent data.
            socket.setSoLinger(true, 0);
            // timeOut is read only here, so settimeout must be called before connecting to take
            // effect.
            socket.setSoTimeout(timeOut);
            // 接收数据接口
            reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(),"ISO-8859-1"));
            // 发送数据接口
            writer = new PrintWriter(new OutputStreamWriter(
                    socket.getOutputStream(),"ISO-8859-1"));
            ok = true;
        } catch (SocketException e) {
            ok = false;
            conErrMsg = "Possible Reason:" + e.getMessage();
            throw e;
        }
        if (!ok) {
            // 关闭插口
            allClose();
            return false;
        } else
            return true;
    }

    /**
     * 数据交互
     * @param msg	发送的报文
     * @return	返回的报文
     * @throws Exception
     */
    public String HSMCmd(String msg) throws Exception {
        String reply = null;
        // 发送数据
        SendToHSM(msg);
        // 接收数据
        try {
            reply = new String(ReceFromHSM().getBytes("ISO-8859-1"),
                    "ISO-8859-1");
        } catch (SocketException e) {
            throw e;
        } catch (Exception e1) {
            // Any non-socket failure is replaced by this message.
            throw new SocketException("通讯失败!");
        }
        return reply;
    }

    /**
     * 发送数据
     * @param msg
     */
    private void SendToHSM(String msg) {
        // PrintWriter reports no IOException here, so send errors surface only on receive.
        writer.write(msg);
        writer.flush();
    }

    /**
     * 接收的数据
     * @return
     * @throws Exception
     */
    public String ReceFromHSM() throws Exception {
        char buf[] = new char[2048];
        String received = "";
        try {
            // One read of at most 2048 chars, so a longer reply may arrive split. At end of stream
            // n is -1, the String constructor throws, and the caller sees SocketException.
            int n = reader.read(buf);
            received = new String(buf, 0, n);
        } catch (Exception e) {
            throw new SocketException("接收数据失败!");
        }
        return new String(received.getBytes("ISO-8859-1"), "ISO-8859-1");
    }

    /**
     * 关闭插口
     */
    public void allClose() {
        try {
            reader.close();
            writer.close();
            socket.close();
        } catch (Exception e) {
        }
    }

    /**
     *  设置超时时间
     * @param time
     */
    public void settimeout(int time) {
        // Applies to the next connectHSM only.
        timeOut = time;
    }

}

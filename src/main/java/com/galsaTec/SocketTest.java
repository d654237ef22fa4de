/*
 * Wraps a connected TCP socket as a file transfer client. The constructor connects and opens an
 * input stream. sendFIle uploads one local file, resuming from an offset the peer sends back.
 * receiveFile reads a stream of length-prefixed files into a download folder. An upload sends the
 * name and length, waits for the offset, streams the rest and then closes the socket, so each
 * instance carries one upload. quit sets a flag the upload loop checks and closes the socket.
 * getLocalBroadCast is a standalone helper for finding a broadcast address.
 */
package com.galsaTec;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

public class SocketTest extends Socket {

    private final static String TAG = "SOCKET";
    /**
     * Always this same object, set in the constructor; the other methods read, write and close
     * through it.
     */
    private Socket client = null;

    private boolean quit = false;
    /**
     * Latest upload progress in whole percent; it is static, so all instances share it.
     */
    private static long status;

    private static int index = 0;

    /**
     * super connects before anything else runs and throws on failure, so the port check below only
     * chooses which message is logged.
     */
    public SocketTest(String host, int port) throws UnknownHostException, IOException {
        super(host, port);
        client = this;
        in = new DataInputStream(client.getInputStream());
        if (client.getLocalPort() > 0)
            Log.d(TAG, "Client[port:" + client.getLocalPort() + "] 成功连接服务器");
        else
            Log.d(TAG, "服务器连接失败");
    }

    /**
     * Returns -1 when the file is missing or when opening streams, sending the header or reading
     * the offset fails. The failing paths after the existence check also call quit. Otherwise it
     * returns 1 once the chunk loop ends.
     */
    public int sendFIle(String filePath) {
        File file = new File(filePath);
        DataOutputStream output = null;
        if (file.exists()) {
            FileInputStream fis = null;
            DataOutputStream dos = null;
            try {
                output = new DataOutputStream(client.getOutputStream());
            } catch (IOException e) {
                Log.e(TAG, "读取输出流发生错误", e);
                quit();
                return -1;
            }
            try {
                // The header is the name as modified UTF-8, then the length as an 8-byte
                // big-endian long.
                output.writeUTF(file.getName());
                output.flush();
                output.writeLong(file.length());
                output.flush();
            } catch (IOException e) {
                Log.e(TAG, "向服务器发送文件名，长度发生错误", e);
                quit();
                return -1;
            }

            DataInputStream inputStream = null;
            try {
                inputStream = new DataInputStream(client.getInputStream());
            } catch (IOException e) {
                Log.e(TAG, "获取服务器发送的流失败", e);
            }
            long position = -1L;
            // A -1 from the peer is read again, so this waits until the peer sends the number of
            // bytes it already holds.
            while (position == -1) {
                try {
                    position = inputStream.readLong();
                } catch (IOException e) {
                    Log.e(TAG, "读取文件上传进度错误", e);
                    quit();
                    return -1;
                }
            }

            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "读取本读需要上传的文件失败，请确认文件是否存在", e);
                quit();
                return -1;
            }
            try {
                dos = new DataOutputStream(client.getOutputStream());
            } catch (IOException e) {

                Log.e(TAG, "获取服务器输出流失败", e);
            }
            Log.d(TAG, "============  开始上传 ============");
            byte[] buffer = new byte[512000];
            // Counting starts at the resume offset so progress covers the whole file. With a
            // 1,000,000-byte file and offset 200,000, the first full chunk gives sum 712,000 and
            // status 71.
            long sum = position;
            long skip = position == -1 ? 0 : position;

            try {
                fis.skip(skip);
            } catch (IOException e) {
                Log.e(TAG, "设置游标失败", e);
            }
            int length = -1;
            try {
                Date start = new Date();
                // quit is tested before each read. An empty file reads -1 at once, so the division
                // by its length never runs.
                while (!quit && (length = fis.read(buffer, 0, buffer.length)) != -1) {
                    dos.write(buffer, 0, length);
                    dos.flush();
                    sum = sum + length;
                    status = sum * 100 / file.length();
                    Log.d(TAG, "当前进度为：" + status + " %");
                }
                Date end = new Date();
                // Math.max counts a sub-second transfer as 1 second, so the KB-per-second figure
                // never divides by zero: 10,485,760 bytes in 4 s logs 2560.
                long t = (end.getTime() - start.getTime()) / 1000;
                Log.d(TAG, "传输完成  时间：" + t + "平均速度 :" + file.length() / 1024 / Math.max(t, 1));
            } catch (IOException e) {
                Log.e(TAG, "文件传输错误", e);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (dos != null) {
                        dos.close();
                    }
                    // The socket is closed after every attempt, so a later sendFIle on this
                    // instance cannot send.
                    client.close();
                } catch (IOException e) {
                    Log.e(TAG, "sendFIle: ", e);
                }

            }
        } else {
            Log.d(TAG, "文件不存在");
            return -1;
        }
        return 1;
    }

    /**
     * Besides setting the flag, closing the socket makes reads or writes blocked on it fail with
     * an IOException.
     */
    public void quit() {
        this.quit = true;
        try {
            this.client.close();
        } catch (IOException e) {
            Log.e(TAG, "quit: ", e);
        }

    }

    public void statusInfo() {

    }

    /**
     * Field initializers run after super() but before the constructor body, so this null is set
     * first and then replaced in the constructor.
     */
    DataInputStream in = null;

    /**
     * Loopback and down interfaces are skipped. Each address with a broadcast overwrites the
     * result, so the last one enumerated wins. It returns null when there is none or when
     * enumeration throws.
     */
    public static String getLocalBroadCast() {
        String broadcastAddress = null;
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface
                    .getNetworkInterfaces();
            NetworkInterface networkInterface;
            while (enumeration.hasMoreElements()) {
                networkInterface = enumeration.nextElement();
                if (networkInterface.isLoopback()) {
                    continue;
                }
                if (!networkInterface.isUp()) {
                    continue;
                } else {
                    Iterator<InterfaceAddress> it = networkInterface
                            .getInterfaceAddresses().iterator();
                    while (it.hasNext()) {
                        InterfaceAddress interfaceAddress = it.next();
                        if (interfaceAddress.getBroadcast() != null) {
                            broadcastAddress = interfaceAddress.getBroadcast()
                                    .getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return broadcastAddress;
    }

    public void receiveFiles() {
        try {
            receiveFile(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each file is framed as an 8-byte length, a modified UTF-8 name, then exactly that many
     * bytes. A failed header read, including end of stream, ends the loop without an error.
     */
    public static void receiveFile(DataInputStream in)
            throws IOException {

        while (true) {
            long length;
            String fileName;
            try {
                length = in.readLong();
                fileName = in.readUTF();
            } catch (Exception e) {
                break;
            }
            Log.d(TAG, "length:" + length);
            File baseDir = new File("/storage/emulated/0/yundown/");
            File file = new File(baseDir, fileName);
            // Comparing canonical paths keeps names like ../x from leaving the folder. The added
            // separator stops a sibling such as yundown2 from passing the prefix test.
            boolean insideBase = file.getCanonicalPath()
                    .startsWith(baseDir.getCanonicalPath() + File.separator);
            if (!insideBase) {
                Log.d(TAG, "skip file outside download folder: " + fileName);
            } else if (!file.exists()) {
                file.createNewFile();
            }
            // A skipped file still has its bytes read below, so the stream stays aligned with the
            // next header. An existing file is overwritten from the start.
            FileOutputStream out = insideBase ? new FileOutputStream(file) : null;
            byte[] buffer = new byte[8192];
            try {
                // Full 8192-byte blocks come first, then the rest goes into a buffer of exactly
                // its size. A 20,000-byte file takes two blocks (16,384) and then one 3,616-byte
                // read.
                while (length >= 8192) {
                    in.readFully(buffer);
                    if (out != null) {
                        out.write(buffer, 0, buffer.length);
                    }
                    length -= 8192;
                }
                buffer = new byte[(int) length];
                in.readFully(buffer);
            } catch (IOException e) {
                // The sender left mid-file: no truncated file is kept.
                if (out != null) {
                    out.close();
                    file.delete();
                }
                throw e;
            }
            if (out != null) {
                out.write(buffer);
                out.close();
            }
        }
    }
}

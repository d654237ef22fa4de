/*
 * A Response subclass that streams the body in 16 KiB chunks and reports progress to the
 * TransferListener while sending. When the loop finishes, the task is set to state 3 and onEnd is
 * called. Any exception instead sets state 2 and calls onStop. Instances come from
 * newFixedLengthResponse.
 */
package com.sydario;

import com.sydario.entities.ShareFile;
import com.sydario.listener.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.nanohttpd.protocols.http.response.IStatus;
import org.nanohttpd.protocols.http.response.Response;

/**
 * 传输回应类，继承自Response，增加进度监控
 *
 * */
public class TransferResponse extends Response {

	// 已读取的数据字节数
	private long readSize;
	// 数据总字节数
	private long totalSize;
	// 用于监控流的读取
	private TransferListener listener;
	// 当前传输的文件
	private ShareFile file;

	protected TransferResponse(IStatus status, String mimeType,
			InputStream data, long totalBytes, ShareFile file,
			TransferListener listener) {
		super(status, mimeType, data, totalBytes);
		this.listener = listener;
		this.file = file;
	}

	// 重写发送回应体
	@Override
	protected void sendBody(OutputStream outputStream, long pending) throws IOException {
		try {
			int bufferSize = 16 * 1024;
			byte[] buff = new byte[bufferSize];
			// A pending value of -1 means the length is unknown, so the loop reads until the
			// stream runs out.
			boolean sendEverything = pending == -1;

			long begin = new Date().getTime();

			while (pending > 0 || sendEverything) {
				long bytesToRead = sendEverything ? bufferSize : Math
						.min(pending, bufferSize);

				int read = this.data.read(buff, 0, (int) bytesToRead);

				// A short or empty read ends the loop and still counts as a finished transfer.
				if (read <= 0) {
					break;
				}
				readSize += read;

				long now = new Date().getTime();
				// Integer seconds make reports wait at least 2000 ms; 1999 ms gives 1. The percent
				// uses integer division before conversion, so 5 MiB of 20 MiB gives 25.0.
				long seconds = (now - begin) / 1000;
				// 判断执行时间是否大于1s
				if (seconds > 1) {
					// 计算执行进度百分比
					double process = (readSize * 100 / contentLength);
					// 回调监听器的接口
					listener.onProcess(file, process);
					begin = now;
				}

				try {
					// 发送读取到的数据
					outputStream.write(buff, 0, read);
				} catch (Exception e) {
					// 发送出现异常时关闭数据流，交由外层处理
					if (this.data != null)
						this.data.close();
					// Rethrowing lets the outer catch mark the task failed and call onStop.
					throw e;

				}
				if (!sendEverything) {
					pending -= read;
				}
			}
			file.setState(3);
			listener.onEnd(file);
		} catch (Exception e) {
			file.setState(2);
			listener.onStop(file);
		}

	}

	// 根据传输的文件等信息，得到可以发送的response
	public static TransferResponse newFixedLengthResponse(IStatus status,
			String mimeType, InputStream data, long totalBytes,
			ShareFile file, TransferListener listener) {
		return new TransferResponse(status, mimeType, data, totalBytes, file,
				listener);
	}
}

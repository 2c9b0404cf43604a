/*
 * Runs one HTTP exchange per thread, and xmlType chooses the work, so setXmlType must be called
 * before the thread starts. For ordinary types, run builds the address and opens the connection:
 * GET, or POST with a UTF-8 body for types 2, 4 and 10. It then reads the whole reply, parses its
 * XML into static fields of MainController, and either calls handleResponse or raises
 * responseReady. Types -100 and -101 only open the connection and keep the stream open while the
 * controller's storeRecord/receiveData or receiveCover run. MainController.busy is raised at the
 * start and cleared again on each return and in each catch, after closeConnections has released
 * the streams.
 */
package unnamed;

import evrinor.VMSMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Also listens for commands, but commandAction reacts only to exitCommand.
 */
public final class NetworkTask extends Thread implements CommandListener{

	private VMSMidlet midlet;
	private MainController app;
	private Command exitCommand;
	
	private boolean active = false;
	
	private HttpConnection connection;
	/**
	 * Public and still open while storeRecord, receiveData and receiveCover run; openConnection
	 * sets it back to null before each attempt.
	 */
	public InputStream inputStream = null; 
	private OutputStream outputStream;
	/**
	 * Kept for the life of this object, so the access-mode switch in openConnection happens at
	 * most once per task.
	 */
	private boolean retried = false;
	/**
	 * Set by openConnection on a non-200 status or an exception; run and readConnection test this
	 * flag rather than the boolean openConnection returns.
	 */
	private boolean httpError = false;
	private String agentUrl, host;
	/**
	 * Holds -1 when the server sends no length; readConnection then reads until the stream ends.
	 */
	private int contentLength;
	private byte xmlType;
	private String requestUrl;
	/**
	 * The whole reply body, filled by readConnection and consumed by parseConnection.
	 */
	private byte[] responseBytes;
	/**
	 * Names the step that was running; run's catch appends it to the error it shows, and it stays
	 * empty until readConnection starts.
	 */
	private String stage = "";
	
	
	public NetworkTask(VMSMidlet _midlet, MainController _controller, MainCanvas display) {
		exitCommand = new Command("退出", Command.OK, 1);
		midlet = _midlet;
		app = _controller;
	}
	
	public synchronized void run() {
		/* xmlType decides the task: -100 downloads a message, -101 downloads a cover,
		 * every other type sends a request and parses the returned xml.
		 */
		if (xmlType != -100 && xmlType != -101) {
			try {
				System.out.println("开始网络连接,xml类型:" + xmlType +"............");
				// Raised before any network work so the controller can tell a request is in
				// flight; every exit path below clears it again.
				MainController.busy = true;
				
				buildUrl();
				openConnection();
				
				// Failure is seen only through httpError, because the result of openConnection is
				// not checked.
				if (httpError == true) {
					System.out.println("httpException");
					app.showStatus(-1, "", -1);
					app.showStatus(1, "网络信号差,或有其他程序占用网络", 20);
					closeConnections();		
					MainController.busy = false;
					// A pending cancel request is dropped once the connection has failed, so it
					// cannot affect the next task.
					if (MainController.cancelReceive) {
						MainController.cancelReceive = false;
					}
					return;
				} else {
					// readConnection may rewrite requestUrl and reconnect when a WML page comes
					// back, so parseConnection always sees the final reply.
					readConnection();
					parseConnection();
					closeConnections();
					// Type 6 only raises responseReady. Type 0 calls handleResponse at once only
					// when nothing was listed (itemCount 0) or downloadType is "-1"; for example,
					// nums 3 with type "2" raises responseReady instead. Every other type calls
					// handleResponse directly.
					if (xmlType != 0) {
						if (xmlType != 6) {
							app.handleResponse();
						} else {
							MainController.responseReady = true;
						}
					} else {
						if (xmlType == 0) {
							if (MainController.itemCount == 0 || MainController.downloadType.equals("-1")) {
								app.handleResponse();
							} else {
								MainController.responseReady = true;
							}
						}
					}
					MainController.busy = false;
				}
			} catch (Exception e) {
				// stage shows which step failed, e.g. "parseConnection" when Integer.parseInt
				// meets a non-numeric nums value.
				app.showStatus(1,"信息下载过程异常,请联系管理员" + e.toString()+ "-" + stage, 20);
				System.out.println("联网线程异常," + e.toString());
				e.printStackTrace();
				closeConnections();
				MainController.busy = false;
			}
		} else {
			if (xmlType == -100) {
				try {
					System.out.println("开始信息下载,xml类型:" + xmlType +"............");
					MainController.busy = true;
					
					buildUrl();
					openConnection();
					
					if (httpError == true) {
						app.showStatus(-1, "", -1);
						closeConnections();		
						MainController.busy = false;
						return;
					} else {
						// When storeRecord returns false, receiveData is skipped and the
						// connection is closed without reading anything.
						if (app.storeRecord()) {
							app.receiveData();
						} else {
							closeConnections();		
							MainController.busy = false;
							return;
						}
						closeConnections();
						MainController.busy = false;
					}
				} catch (Exception e) {
					System.out.println("信息下载过程异常," + e.toString());
					e.printStackTrace();
					MainController.busy = false;
				}
			}
			
			if (xmlType == -101) {
				try {
					System.out.println("开始书皮下载,xml类型:" + xmlType +"............");
					MainController.busy = true;
					
					buildUrl();
					openConnection();
					
					if (httpError == true) {
						app.showStatus(-1, "", -1);
						closeConnections();		
						MainController.busy = false;
						return;
					} else {
						// The connection stays open while receiveCover runs and is closed only
						// after it returns.
						app.receiveCover();
						closeConnections();
						MainController.busy = false;
					}
				} catch (Exception e) {
					System.out.println("信息下载过程异常," + e.toString());
					e.printStackTrace();
					MainController.busy = false;
				}
			}
		}
	}
	

	
	/** 设置xml请求类型，同时记录到主控。
	 * -2,获取密码
	 * -1,软件初始化
	 * -100,信息下载
	 * -101,书皮下载
	 * 其余类型见 buildUrl 中的名称表。
	 */
	public final void setXmlType(byte _xmlType) {
		xmlType = _xmlType;
		MainController.responseType = _xmlType;
	}

	
	/** Sets up a connection for http transaction with remote server.
	 * 
	 */
	private synchronized boolean openConnection() {
		System.out.println("openConnection>>>>>>>>>>");
		// Clearing these first lets a recursive retry start fresh; a retry that succeeds also
		// resets the httpError set by the failed first attempt.
		connection = null;
		inputStream = null;
		httpError = false;
		String agent = "10.0.0.172";
		int position;
		int responseCode;
		try {
			// accessMode 1 connects straight to requestUrl; any other value routes the request
			// through a fixed proxy host.
			if (MainController.accessMode == 1) {
				connection = (HttpConnection)Connector.open(requestUrl);
			} else {
				String httpUrl = requestUrl.substring(7, requestUrl.length());
				position = httpUrl.indexOf("/", 0);
				host = httpUrl.substring(0, position);
				httpUrl = httpUrl.substring(position, httpUrl.length());
				agentUrl = "http://" + agent + httpUrl;
				System.out.println("agentUrl:" + agentUrl);
				connection = (HttpConnection)Connector.open(agentUrl);
				// The connection itself goes to the proxy, so the real host taken from the url
				// travels in this header.
				connection.setRequestProperty("X-Online-Host", host);
			}

			connection.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
			// Only these three types send a body: message text for 2, the search keyword for 4 and
			// phonebook data for 10.
			if (xmlType == 2 || xmlType == 4 || xmlType == 10) {
				String mesContent = "";
				if (xmlType == 2) {
					mesContent = MainController.messageText;
					System.out.println("mesContent:" + mesContent);
				} else if (xmlType == 4) {
					mesContent = app.searchKeyword;
					System.out.println("str_seaCont:" + mesContent);
				} else if (xmlType == 10) {
					mesContent = app.phonebookData;
					System.out.println("str_phoneBook:" + mesContent);
				}
				connection.setRequestMethod(HttpConnection.POST);
				// set the content length and write the body
				byte[] message = mesContent.getBytes("UTF-8");
				// The length is counted in bytes, not characters: two Chinese characters encode to
				// 6 UTF-8 bytes. The headers must be set before openOutputStream, because an HTTP
				// connection accepts no more request properties once its body is being written.
				connection.setRequestProperty("Content-Length", String.valueOf(message.length));
				outputStream = connection.openOutputStream();
				outputStream.write(message);
			} else {
				connection.setRequestMethod(HttpConnection.GET);
			}
			// The request goes out here. A non-200 status returns false without any retry, unlike
			// an exception.
			responseCode = connection.getResponseCode();
			if (responseCode != HttpConnection.HTTP_OK) {
				httpError = true;
				return false;
			}
			// getLength gives a long, or -1 when the length is unknown; the cast keeps -1, which
			// readConnection relies on.
			contentLength = (int) connection.getLength();

			inputStream = connection.openInputStream();
		} catch (Exception e) {
			httpError = true;
			e.printStackTrace();		
			closeConnections();
			if (xmlType == -1) {//首次联网失败时切换接入方式重试一次。
				// A second failure during initialisation gives up and shows the message about the
				// network being unavailable.
				if (retried) {
					app.showStatus(10, "手机无法联网,请确认是否开通GRPS以及对应接入点的设置，退出后重新尝试!", -1);
					return false;
				}
				retried = true;
				// XOR with 1 turns 1 into 0 and 0 into 1, so the recursive attempt takes the other
				// route.
				MainController.accessMode ^= 1;
				if (!openConnection()) {
					return false;
				}
			} else {
				// Types other than -1 get no retry; showError reports the failure.
				showError();
			}
		}
		return true;
	}

	
	/** 读取网络返回流。
	 * 
	 */
	private synchronized void readConnection() throws IOException {
		stage = "readConnection";
		System.out.println("readConnection>>>>>>>>>>");
		String keyword = "DOCTYPE wml PUBLIC";
		int offset = 0;
		final int bufferSize = 128;
		int size, nBytes;
		
		responseBytes = null;
		// 没有 Content-Length 时读到流结束
		int limit = (contentLength != -1) ? contentLength : Integer.MAX_VALUE;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] chunk = new byte[bufferSize];
		// Each read asks for the smaller of 128 and what is left. For example, with contentLength
		// 300 the reads are 128, 128 and then 44, ending at offset 300. The loop also stops when
		// read returns 0 or -1, so a short reply ends early with no error.
		while ((size = (limit - offset) > bufferSize ? bufferSize: (limit - offset)) > 0 &&(nBytes = inputStream.read(chunk, 0, size)) > 0) {    
			received.write(chunk, 0, nBytes);
            offset += nBytes;              
		}
		// The bytes are decoded only after all of them are collected, so a multi-byte character
		// split across two 128-byte chunks still decodes correctly.
		responseBytes = received.toByteArray();
		received.close();

		String webContent = new String(responseBytes, "UTF-8");
		int index = webContent.indexOf(keyword);
		// 返回WML中转页时，取出 &amp;t= 参数，以 &t= 追加到地址后重新请求
		if (index != -1) {
			int endPos;
			index =webContent.indexOf("&amp;t=");
			// Seven characters are kept, starting at "t=", so the token is taken as five
			// characters: "&amp;t=12345" becomes "&t=12345".
			endPos = index + 12;
			String t = "&" + webContent.substring(index + 5, endPos);
			// The token is appended to the stored address, so every later connection in this task
			// uses the longer url.
			requestUrl = requestUrl + t;
			closeConnections();
			openConnection();
			if (httpError) {
				showError();
				closeConnections();
				throw new IOException("WML retry failed");
			}
			// The recursive call replaces responseBytes with the new reply and checks it again for
			// a WML page.
			readConnection();
		}
	}

	
	/** 把缓存内容转为XML文件，去除标签，解析内容。
	 * 
	 */
	private synchronized void parseConnection() throws IOException {
		stage = "parseConnection";
		System.out.println("parseConnection>>>>>>>>>>");
		
		// Parsing works on the buffered copy, because the network stream has already been closed
		// by the time this runs.
		ByteArrayInputStream byte_in = new ByteArrayInputStream(responseBytes);
		 
		XmlParser xml = new XmlParser(byte_in);
		String node;

		// Each case reads elements until next() returns 1. For a matched element it calls next()
		// once to reach the text it reads and once more to step past it. A break inside a case's
		// while ends only that loop, so parsing stops early; the case's own break then leaves the
		// switch.
		switch(xmlType) {
		case -2:
			while (xml.next() != 1) {
				node = xml.name;
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.text;
					xml.next(); 
				} else if (node.equals("message")) {
					xml.next();
					MainController.statusText = xml.text;
					xml.next(); 
				}
			}
		break;
		case -1:
			while (xml.next() != 1) {
				node = xml.name;
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.text;
					xml.next();
				} else if (node.equals("message")) {
					xml.next();
					MainController.statusText = xml.text;
					xml.next();
					// resultCode "0" stops the parse at message, so any later u_url and r_url are
					// skipped. "-1" stops it after u_url, which leaves baseUrl unchanged.
					if (MainController.resultCode.equals("0")) {
						break;
					}
				}  else if (node.equals("u_url")) {
					xml.next();
					MainController.downloadUrl = xml.text; 
					xml.next();
					if (MainController.resultCode.equals("-1")) {
						break;
					}
				}  else if (node.equals("r_url")) {
					xml.next();
					MainController.baseUrl = xml.text; 
					xml.next();
				}
			}
		break;
		
		case 0:
			while (xml.next() != 1) {
				node = xml.name;
				if (node.equals("time")) {
					xml.next();
					MainController.serverTime = xml.text;
					xml.next();
				} else if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.text;
					xml.next();
					if (MainController.resultCode.equals("0")) {
						break;
					}
				} else if (node.equals("nums")) {
					xml.next();
					// A non-numeric nums makes parseInt throw; the exception reaches run's catch
					// with stage set to "parseConnection".
					MainController.itemCount = Integer.parseInt(xml.text);
					xml.next();
					if (MainController.itemCount == 0) {
						break;
					}
				} else if (node.equals("type")) {
					xml.next();
					MainController.downloadType = xml.text;
					xml.next();
					if (MainController.downloadType.equals("-1")) {
						// Type "-1" empties latestItems before the list entries that follow.
						// Otherwise new entries are added on top of those from earlier replies.
						MainController.latestItems.removeAllElements();
						MainController.latestCount = 0;
					}
				} else if (node.equals("resinfo")) {
					xml.next();
					MainController.currentRecord = xml.text;
					xml.next();
				} else if (node.equals("covinfo")) {
					xml.next();
					MainController.coverInfo = xml.text;
					xml.next();
				} else if (node.equals("newtype")) {
					xml.next();
					MainController.listType = xml.text;
					xml.next();
				} else if (node.equals("list")) { 
					xml.next();
					MainController.latestItems.addElement(xml.text);
					// latestCount is advanced together with each addElement, so it matches the
					// vector's size as long as both are changed only here and at the reset above.
					MainController.latestCount++;
					xml.next();
				}
			}
		break;
		
		case 1://phone_wake
			while (xml.next() != 1) {
				node = xml.name;
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.text;
					xml.next(); 
				} 
			}
		break;
		
		case 2:
			while (xml.next() != 1) {
				node = xml.name;
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.text;
					xml.next();
				} else if (node.equals("time")) {
					xml.next();
					MainController.sendTime = xml.text;
					xml.next();
				} else if (node.equals("message")) {
					xml.next();
					MainController.statusText = xml.text;
					xml.next();
				}
			}
		break;
		
		case 3:
			while (xml.next() != 1) {
				node = xml.name;
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.text;
					xml.next();
				} else if (node.equals("message")) {
					xml.next();
					MainController.statusText = xml.text;
					xml.next();
				}
			}
		break;
		
		case 4:
			while (xml.next() != 1) {
				node = xml.name;	
				System.out.println("name:" + node);
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.text;
					xml.next();
					if (MainController.resultCode.equals("0")) {
						break;
					}
				} else if (node.equals("nums")) {
					xml.next();
					MainController.itemCount = Integer.parseInt(xml.readText());
					System.out.println("nums:" + MainController.itemCount);
					xml.next();
					if (MainController.itemCount == 0) {
						// The results are cleared whenever nums arrives, whatever its value, so
						// results from an earlier search never mix with these; nums 0 also ends
						// the parse.
						MainController.searchResults.removeAllElements();
						break;
					} else {
						MainController.searchResults.removeAllElements();
					}
				} else if (node.equals("sea")) {
					xml.next();
					String text = xml.readText();
					System.out.println(text);
					MainController.searchResults.addElement(text);
					xml.next();
				}
			}
		break;
		
		case 5:
			while (xml.next() != 1) {
				node = xml.readName();
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.readText();
					xml.next();
					if (MainController.resultCode.equals("0")) {
						break;
					}
				} else if (node.equals("nums")) {
					xml.next();
					MainController.itemCount = Integer.parseInt(xml.readText());
					xml.next();
					if (MainController.itemCount == 0) {
						// Same rule as the search case: serviceList is emptied on every nums, and
						// a count of 0 stops the parse.
						MainController.serviceList.removeAllElements();
						break;
					} else {
						MainController.serviceList.removeAllElements();
					}
				} else if (node.equals("svc")) {
					xml.next();
					String text = xml.readText();
					MainController.serviceList.addElement(text);
					xml.next();
				}
			}
		break;
		
		case 6://业务操作
			while (xml.next() != 1) {
				node = xml.readName();
			    if (node.equals("result")) {
			    	xml.next();
			    	MainController.resultCode = xml.readText();
			    	xml.next();
			    } else if (node.equals("message")) {
			    	xml.next();
			    	MainController.statusText = xml.readText();
			    	xml.next();
			    }
			}
		break;
		
		case 7://用户管理
			while (xml.next() != 1) {
				node = xml.readName();
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.readText();
					xml.next();
					if (MainController.resultCode.equals("0")) {
						break;
					}
				} else if (node.equals("info")) {
					xml.next();
					MainController.infoText = xml.readText();
					xml.next();
				} 
			}
		break;
		
		case 8://密码修改
			while (xml.next() != 1) {
				node = xml.readName();
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.readText();
					xml.next();
				} else if (node.equals("message")) {
					xml.next();
					MainController.statusText = xml.readText();
					xml.next();
				} 
			}
		break;
		
		case 9://积分管理查询
			while (xml.next() != 1) {
				node = xml.readName();
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.readText();
					xml.next();
					if (MainController.resultCode.equals("0")) {
						break;
					}
				} else if (node.equals("info")) {
					xml.next();
					MainController.infoText = xml.readText();
					xml.next();
				}
			}
		break;
		
		case 10://上传电话本
			while (xml.next() != 1) {
				node = xml.readName();
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.readText();
					xml.next();
					if (MainController.resultCode.equals("0")) {
						break;
					}
				} else if (node.equals("message")) {
					xml.next();
					MainController.statusText = xml.readText();
					xml.next();
				}
			}
		break;
		
		case 11://下载电话本
			while (xml.next() != 1) {
				node = xml.readName();
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.readText();
					xml.next();
				} else if (node.equals("message")) {
					xml.next();
					MainController.statusText = xml.readText();
					xml.next();
					// In this case resultCode is checked only after message has been read, so "0"
					// still records the message but skips any info that follows.
					if (MainController.resultCode.equals("0")) {
						break;
					}
				} else if (node.equals("info")) {
					xml.next();
					MainController.infoText = xml.readText();
					xml.next();
				} 
			}
		break;
		
		case 12://审核编辑
			while (xml.next() != 1) {
				node = xml.readName();
				if (node.equals("result")) {
					xml.next();
					MainController.resultCode = xml.readText();
					xml.next();
				} else if (node.equals("message")) {
					xml.next();
					MainController.statusText = xml.readText();
					xml.next();
				}
			}
		break;
		
		case 13://广告投票
			while (xml.next() != 1) {
				node = xml.readName();
				 // Only message is read for this type; resultCode keeps the value left by the
				 // previous task.
				 if (node.equals("message")) {
					xml.next();
					MainController.statusText = xml.readText();
					xml.next();
				}
			}
		break;
		
		}
		// Closing the buffered copy does not touch the network stream; that is closeConnections'
		// job.
		byte_in.close();
	}

	
	private synchronized void showError() {
		String errorMessage = "";
		int displayStyle = 0;

		// Only type 5 gets its own text and style 1; every other type calls showStatus with style
		// 0 and an empty message.
		switch(xmlType) {
		case 5:
			displayStyle = 1;
			errorMessage = "信息发送失败!";
		break;
		}
		app.showStatus(displayStyle, errorMessage, 20);
	}
	
	/*
	 * Closes the output stream, the input stream and the http connection.
	 */
	public final void closeConnections() {
		System.out.println("连接关闭,当前xml类型:" + xmlType);
	    try {
			// Each reference is set to null after closing, so a second call (run calls this again
			// after openConnection's catch has already done so) does nothing.
			if (outputStream != null) {
					outputStream.close();
					outputStream = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
			
			// A collection is requested after the streams are released, to free the connection
			// objects.
			System.gc();
		
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
	}
	
	/*
	 * Builds the request url for the current xml type.
	 */
	private synchronized void buildUrl() {
		// The names are indexed by xmlType from 0 to 13 and are used only for the log line at the
		// end.
		String[] typeNames = new String[]{"定时器扫描", "唤醒", "发送信息", "订制节目", "搜索", "业务管理", "业务操作", "用户管理", "密码变更", "积分管理", "上传电话本", "下载电话本", "编辑审核", "广告投票"};
		
		switch(xmlType) {

		case 0:
			int size = 1;
			// The screen width picks the size parameter: 240 pixels gives size 2, and 176 or less
			// gives 1.
			if (MainCanvas.screenWidth > 176) {
				size = 2;
			}
			requestUrl = MainController.baseUrl + "push.php?dscode=" + MainController.userName + "&listtype=" + MainController.listType + "&size=" + size;
		break;
		
		case 1://phone_wake
			requestUrl = MainController.baseUrl + "wake.php?dscode=" + MainController.userName + "&type=" + MainController.downloadType + "&id=" + MainController.wakeId;
		break;
		
		case 2://phone_send
			// The recipient list is URL-encoded because it goes into the query string.
			requestUrl = MainController.baseUrl + "send.php?dscode=" + MainController.userName +"&numb=" + MainController.urlEncode(MainController.recipients);
		break;
		
		case 3://phone_dingzhi
			// Types 3 and 6 reuse the address held in MainController.requestUrl and only append
			// the user code to it.
			requestUrl = MainController.requestUrl + "&dscode=" + MainController.userName;
		break;
		
		case 4://search
			requestUrl = MainController.baseUrl + "search.php?dscode=" + MainController.userName + "&type=" + app.searchType;
		break;
		
		case 5://phone_service
			requestUrl = MainController.baseUrl + "service.php?dscode=" + MainController.userName;
		break;
		
		case 6:
			requestUrl = MainController.requestUrl + "&dscode=" + MainController.userName;
		break;
		
		case 7://用户管理
			requestUrl = MainController.baseUrl + "user.php?dscode=" + MainController.userName;
		break;
		
		case 8://密码修改
			// Both passwords are URL-encoded, so characters such as & or = cannot break the query
			// string.
			requestUrl = MainController.baseUrl + "changepwd.php?dscode=" + MainController.userName + "&pwd=" + MainController.urlEncode(app.newPassword) + "&bpwd=" + MainController.urlEncode(app.oldPassword);
		break;
		
		case 9://积分管理
			requestUrl = MainController.baseUrl + "score.php?dscode=" + MainController.userName;
		break;
		
		case 10://上传电话本
			requestUrl = MainController.baseUrl + "up_pb.php?dscode=" + MainController.userName;
		break;
		
		case 11://下载电话本
			requestUrl = MainController.baseUrl + "down_pb.php?dscode=" + MainController.userName;
		break;
		
		case 12://审核编辑
			requestUrl = MainController.baseUrl + "check.php?dscode=" + MainController.userName + "&id=" + app.reviewId + "&type=" + app.reviewType;
		break;
		
		case 13://广告投票
			requestUrl = MainController.baseUrl + "vote.php?dscode=" + MainController.userName + "&vid=" + app.voteId + "&vindex=" + app.voteIndex;
		break;
		
		case -2://获取密码
			// Types -2, -1 and -100 use MainController.requestUrl unchanged, without the user
			// code.
			requestUrl = MainController.requestUrl;
		break;
		
		case -1://软件初始化
			requestUrl = MainController.requestUrl;
		break;
		case -100://信息下载的绝对路径
			requestUrl = MainController.requestUrl;
		break;
		
		case -101://书皮下载
			// The cover address is field 2 of coverInfo, which the type 0 parse fills from the
			// covinfo element.
			requestUrl = MainController.getField(MainController.coverInfo, 2);
		break;
		}
		if (xmlType == -1) {//首次REQUEST
			System.out.println("软件初始化:" + requestUrl);
		} else if (xmlType == -2) {
			System.out.println("获取密码:" + requestUrl);
		} else if (xmlType == -100) {
			System.out.println("信息绝对地址:" + requestUrl);
		} else if (xmlType == -101) {
			System.out.println("书皮绝对地址:" + requestUrl);
		} else {
			// 密码变更的地址带有密码，不写入日志
			System.out.println(typeNames[xmlType] + ":" + (xmlType == 8 ? "" : requestUrl));
		}
	}
	
	/**
	 * Any command other than exitCommand is ignored.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			midlet.exitApp();
		}
	}
}

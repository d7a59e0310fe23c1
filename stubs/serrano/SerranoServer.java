package serrano;

import com.ibm.tequila.common.DictFile;
import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.common.TQdataDict;
import com.ibm.tequila.common.TQdirLister;
import com.ibm.tequila.common.TQfile;
import com.ibm.tequila.common.TQfileList;
import com.ibm.tequila.common.TQsecureSignerExtension;
import com.ibm.tequila.common.TqHashType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;

import signer.StandInSigner;

/**
 * Stand-in for the Serrano file-distribution server, which can't be had here.
 * Each family is a folder under the root; a file's tag is its path in that folder.
 * It reads the requests and writes the answers with the library's own dictionary
 * and file classes, and serves the family files over plain HTTP (GET, HEAD, Range)
 * for the httpUrl of each listed file.
 *
 * With a signer (the stand-in of the security extension) it checks the signature of each
 * request, signs its answers and keeps the keys and the encoded uploads of the secure exchange.
 *
 * Start: java -cp target/classes:target/test-classes serrano.SerranoServer port rootFolder [sharedSecret]
 */
public class SerranoServer implements Runnable {

  private final ServerSocket listener;
  private final File root;
  /** Start of the httpUrl of each listed file (this server's own HTTP side). */
  public String httpUrlBase;
  /** The request dictionaries read, for a caller that wants to see what the client sent. */
  public final List<TQdataDict> requests = new Vector<TQdataDict>();
  /** The signer that checks the requests and signs the answers; null for an unsigned exchange. */
  public TQsecureSignerExtension signer = null;
  private final Map<String, DictItem> sessions = new HashMap<String, DictItem>();        // sid: eid, key, toID...
  private final Map<String, Map<String, String>> userKeys = new HashMap<String, Map<String, String>>();
  private final Map<String, TQfile> secureFiles = new HashMap<String, TQfile>();         // path: entry, recipient

  public SerranoServer(ServerSocket inListener, String inRoot) {
    listener = inListener;
    root = new File(inRoot);
    httpUrlBase = (listener instanceof SSLServerSocket ? "https" : "http") + "://localhost:" + listener.getLocalPort();
  }

  public SerranoServer(int inPort, String inRoot) throws IOException {
    this(new ServerSocket(inPort, 50, InetAddress.getLoopbackAddress()), inRoot);
  }

  public static void main(String[] args) throws IOException {
    SerranoServer server = new SerranoServer(Integer.parseInt(args[0]), args[1]);
    if (args.length > 2) {
      server.signer = new StandInSigner(args[2], "serrano");
    }
    System.out.println("Serrano stand-in on " + server.httpUrlBase + " serving " + server.root.getAbsolutePath());
    server.run();
  }

  public int getPort() {
    return listener.getLocalPort();
  }

  public SerranoServer start() {
    Thread acceptor = new Thread(this, "serrano-accept");
    acceptor.setDaemon(true);
    acceptor.start();
    return this;
  }

  public void close() throws IOException {
    listener.close();
  }

  public void run() {
    while (!listener.isClosed()) {
      try {
        final Socket client = listener.accept();
        Thread worker = new Thread(new Runnable() {
          public void run() {
            serve(client);
          }
        }, "serrano-conn");
        worker.setDaemon(true);
        worker.start();
      } catch (IOException e) {
        // closed
      }
    }
  }

  private void serve(Socket inClient) {
    try {
      InputStream in = new BufferedInputStream(inClient.getInputStream());
      OutputStream out = new BufferedOutputStream(inClient.getOutputStream());
      String[] requestLine = readLine(in).split(" ");
      String range = null;
      for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
        if (header.matches("(?i)range: *bytes=[0-9]+-")) {
          range = header.substring(header.indexOf('=') + 1).trim();
        }
      }
      if (requestLine[0].equals("POST")) {
        serveUpdate(requestLine[1], in, out);
      } else {
        serveHttp(URLDecoder.decode(requestLine[1], "UTF-8"), range, requestLine[0].equals("GET"), out);
      }
      out.flush();
    } catch (IOException e) {
      // the client went away
    } finally {
      try {
        inClient.close();
      } catch (IOException e) {
      }
    }
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuffer line = new StringBuffer();
    for (int oneByte = in.read(); oneByte != '\n'; oneByte = in.read()) {
      if (oneByte < 0) {
        throw new IOException("connection closed");
      }
      line.append((char) oneByte);
    }
    return line.toString().trim();
  }

  // GET or HEAD of a family file, from the offset of "Range: bytes=n-"
  private void serveHttp(String inPath, String inRange, boolean inSendBody, OutputStream out) throws IOException {
    String tag = inPath.substring(inPath.indexOf('/', 1) + 1);
    String familyDir = new File(root, inPath.substring(1, inPath.indexOf('/', 1))).getPath();
    TQfile file = new TQfile(tag, "");
    long size = file.getActualSize(familyDir);
    if (size < 0) {
      out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
      return;
    }
    long start = (inRange == null) ? 0 : DictItem.toLong(inRange.substring(0, inRange.indexOf('-')));
    out.write(((start > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + '-' + (size - 1) + '/' + size
        : "HTTP/1.1 200 OK") + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + (size - start)
        + "\r\nConnection: close\r\n\r\n").getBytes());
    if (inSendBody) {
      file.setVal("size", size);
      if (start > 0) {
        file.setVal("stat", 2);
        file.getDict("resume").setVal("size", start);
      }
      file.fileToStream(out, familyDir, null, null);
    }
  }

  private void serveUpdate(String inTarget, InputStream in, OutputStream out) throws IOException {
    String family = inTarget.substring(inTarget.lastIndexOf(',') + 1);
    String familyDir = new File(root, family).getPath();
    readLine(in);                                   // the "!end" that opens the body
    TQdataDict request = new TQdataDict();
    request.load(in, signer != null);
    requests.add(request);

    TQdataDict answer = new TQdataDict();
    List<TQfile> downloads = new ArrayList<TQfile>();
    int action = request.getAction();
    int rc = 100;
    if (!new File(familyDir).isDirectory()) {
      rc = 150;
    } else if (signer != null && !signer.verify(request.getDictHash().getSHAvalue(), request.getEndValue())) {
      rc = 155;
    } else {
      DictItem session = session(request);
      if (request.getVal("action").length() == 0) {
        rc = 100;                                   // a report of the client's code
      } else if (action == 1) {
        rc = delete(familyDir, request.getRequestList());
      } else if (action == 2 || action == 3) {
        rc = upload(familyDir, request.getUlList(), answer.getUlList(), action == 3 ? in : null, session);
        list(familyDir, family, request, answer.getDlList(), action == 3 ? downloads : null, session.getVal("eid"));
      } else {
        rc = keyAction(action, request, answer, session);
      }
    }
    answer.setRC(rc);

    out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n!end\n".getBytes());
    answer.save(out, signer != null);
    answer.saveEndTag(out, signer == null ? "" : signer.sign(answer.getDictHash().getSHAvalue()));
    for (int ii = 0; ii < downloads.size(); ii++) {
      if (downloads.get(ii).fileToStream(out, familyDir, null, null) != 100) {
        break;
      }
    }
  }

  // The session of a signed request: the requester (eid), the session key, and the recipient
  // of its uploads (se_toID, se_toCode, se_toESK of the request that opened it).
  private synchronized DictItem session(TQdataDict inRequest) {
    DictItem session = sessions.get(inRequest.getSID());
    if (session == null || inRequest.getNewSessionFlag()) {
      session = new DictItem("session", inRequest.getSID());
      if (signer != null && inRequest.getSID().length() > 0) {
        signer.init("");
        String sessionKey = signer.decode(inRequest.getSID());
        session.setVal("key", sessionKey);
        session.setVal("eid", inRequest.getEID());
        if (inRequest.getVal("se_toID").length() > 0) {
          signer.init(sessionKey);
          session.setVal("toID", signer.decode(inRequest.getVal("se_toID")));
          session.setVal("toCode", inRequest.getVal("se_toCode"));
          session.setVal("toESK", inRequest.getVal("se_toESK"));
        }
        sessions.put(inRequest.getSID(), session);
      }
    }
    return session;
  }

  // 11 register, 12 remove, 13 list the key codes of the requester; 14 a recipient's key
  private synchronized int keyAction(int inAction, TQdataDict inRequest, TQdataDict outAnswer, DictItem inSession) {
    String requester = inSession.getVal("eid");
    if (requester.length() == 0) {
      return 157;
    }
    if (!userKeys.containsKey(requester)) {
      userKeys.put(requester, new LinkedHashMap<String, String>());
    }
    Map<String, String> keys = userKeys.get(requester);
    String code = inRequest.getVal("se_code");
    signer.init(inSession.getVal("key"));
    if (inAction == 11) {
      if (keys.containsKey(code)) {
        return 159;
      }
      keys.put(code, signer.decode(inRequest.getVal("se_PK")));
    } else if (inAction == 12) {
      keys.remove(code);
    } else if (inAction == 13) {
      for (String oneCode : keys.keySet()) {
        outAnswer.getList("code").addItem(new DictItem("code", oneCode));
      }
    } else if (inAction == 14) {
      Map<String, String> toKeys = userKeys.get(signer.decode(inRequest.getVal("se_toID")));
      if (toKeys == null || toKeys.isEmpty()) {
        return 158;
      }
      for (Map.Entry<String, String> oneKey : toKeys.entrySet()) {   // the last registered key
        outAnswer.setVal("se_code", oneKey.getKey());
        outAnswer.setVal("se_PK", signer.encode(oneKey.getValue()));
      }
    }
    return 100;
  }

  private int delete(String inFamilyDir, TQfileList inRequests) {
    int rc = 100;
    for (int ii = 0; ii < inRequests.getItemCount(); ii++) {
      File oneFile = new File(inFamilyDir, inRequests.getFileItem(ii).getVal());
      if (oneFile.exists() && !oneFile.delete()) {
        rc = 160;
      }
    }
    return rc;
  }

  // Echoes each upload entry with stat 1 (the same file is here) or 4; in an update reads
  // the bytes of each entry the client sends (stat 2, 3 or 4) into the family folder.
  private int upload(String inFamilyDir, TQfileList inUploads, TQfileList outAnswers, InputStream inUpdate,
                     DictItem inSession) {
    int rc = 100;
    for (int ii = 0; ii < inUploads.getItemCount(); ii++) {
      TQfile echo = new TQfile(inUploads.getFileItem(ii).copy());
      int clientState = echo.getIval("stat");
      String path = new File(inFamilyDir, echo.getVal()).getPath();
      if (inUpdate != null && (clientState == 2 || clientState == 3 || clientState == 4)) {
        if (rc == 100) {                            // nothing more is read after a failed upload
          TQfile stored = new TQfile(echo.copy());
          stored.removeDict("path");
          stored.removeDict("name");
          stored.getState();
          if (inSession.getVal("toID").length() > 0) {
            rc = storeEncoded(path, stored, inUpdate, inSession);
          } else if (stored.streamToFile(inUpdate, inFamilyDir, null, null, false) == 100) {
            secureFiles.remove(path);               // a plain upload replaces an encoded one
          } else {
            rc = 156;
          }
        }
      } else {
        TQfile serverFile = serverFile(inFamilyDir, echo, inSession.getVal("eid"));
        echo.setVal("stat", serverFile != null && sameHash(echo, serverFile) ? 1 : 4);
      }
      outAnswers.addItem(echo);
    }
    return rc;
  }

  // An encoded upload for a recipient is stored as received, then its crc= dictionary is read;
  // its entry keeps the uploader's plaintext size and hash, the key code, the ESK and the recipient.
  private int storeEncoded(String inPath, TQfile inEntry, InputStream inUpdate, DictItem inSession) {
    File target = new File(inPath);
    target.getParentFile().mkdirs();
    byte[] buffer = new byte[8192];
    try (OutputStream storedFile = new FileOutputStream(target)) {
      for (long left = inEntry.getSize(); left > 0; ) {
        int readCount = inUpdate.read(buffer, 0, (int) Math.min(buffer.length, left));
        if (readCount < 0) {
          return 156;
        }
        storedFile.write(buffer, 0, readCount);
        left -= readCount;
      }
    } catch (IOException e) {
      return 156;
    }
    new DictFile().load(inUpdate, false);
    TQfile stored = new TQfile(inEntry.getVal(), "");
    stored.setVal("size", inEntry.getSize());
    for (String key : new String[] {"sha", "sha256"}) {
      if (inEntry.getVal(key).length() > 0) {
        stored.setVal(key, inEntry.getVal(key));
      }
    }
    stored.setVal("toCode", inSession.getVal("toCode"));
    stored.setVal("toESK", inSession.getVal("toESK"));
    stored.setVal("recipient", inSession.getVal("toID"));
    secureFiles.put(inPath, stored);
    return 100;
  }

  // A dlList entry for each requested file and each family file that the mask matches.
  private void list(String inFamilyDir, String inFamily, TQdataDict inRequest, TQfileList outList, List<TQfile> outStreams,
                    String inRequester) {
    Map<String, TQfile> entries = new LinkedHashMap<String, TQfile>();
    TQfileList requests = inRequest.getRequestList();
    for (int ii = 0; ii < requests.getItemCount(); ii++) {
      TQfile oneFile = requests.getFileItem(ii);
      entries.put(oneFile.getVal().toLowerCase(), oneFile);
    }
    if (inRequest.getDownloadMask().length() > 0) {
      Vector<String> maskFiles = new Vector<String>();
      new TQdirLister(inFamilyDir).getList(inRequest.getDownloadMask(), null, maskFiles);
      for (int ii = 0; ii < maskFiles.size(); ii++) {
        if (!entries.containsKey(maskFiles.elementAt(ii).toLowerCase())) {
          entries.put(maskFiles.elementAt(ii).toLowerCase(), new TQfile(maskFiles.elementAt(ii), ""));
        }
      }
    }
    for (TQfile clientFile : entries.values()) {
      boolean hasHash = clientFile.getHashSha1().length() == 40 || clientFile.getHashSha256().length() == 64;
      TQfile serverFile = serverFile(inFamilyDir, clientFile, inRequester);
      int state;
      if (serverFile == null) {
        serverFile = new TQfile(clientFile.getVal(), "");
        state = hasHash ? 5 : 0;
      } else if (clientFile.getIval("stat") == 2 && sameHash(clientFile, serverFile)) {
        state = 2;
        if (clientFile.getLval("blocksize") > 0) {  // a block request: the block's entry goes back
          serverFile.setVal("blocksize", clientFile.getLval("blocksize"));
          DictItem block = serverFile.getDict("block");
          block.replace(clientFile.getDict("block").copy());
          block.setVal("stat", 2);
        }
      } else if (!hasHash) {
        state = 4;
      } else {
        state = sameHash(clientFile, serverFile) ? 1 : 3;
      }
      if (state != 0 && state != 5) {
        serverFile.setHttpURL(httpUrlBase + '/' + inFamily + '/' + clientFile.getVal());
      }
      serverFile.setVal("stat", state);
      outList.addItem(serverFile);
      if (outStreams != null && (state == 2 || state == 3 || state == 4)) {
        TQfile stream = new TQfile(state == 2 ? clientFile.copy() : new TQfile(clientFile.getVal(), ""));
        stream.removeDict("path");
        stream.removeDict("name");
        stream.setVal("size", serverFile.getSize());
        stream.getState();
        outStreams.add(stream);
      }
    }
  }

  // The server's file for a client entry, with the hash kinds that the entry carries (SHA-256 when none);
  // an encoded file only for its recipient, as it was uploaded.
  private TQfile serverFile(String inFamilyDir, TQfile inClientFile, String inRequester) {
    TQfile secureFile = secureFiles.get(new File(inFamilyDir, inClientFile.getVal()).getPath());
    if (secureFile != null) {
      if (!secureFile.getVal("recipient").equals(inRequester)) {
        return null;
      }
      secureFile = new TQfile(secureFile.copy());
      secureFile.removeDict("recipient");
      return secureFile;
    }
    boolean sha1 = inClientFile.getHashSha1().length() == 40;
    boolean sha256 = inClientFile.getHashSha256().length() == 64;
    TQfile serverFile = new TQfile(inClientFile.getVal(), "");
    serverFile.setHashType(sha1 && sha256 ? TqHashType.SHA1_SHA256 : sha1 ? TqHashType.SHA1 : TqHashType.SHA256);
    return serverFile.createHash(inFamilyDir, true) ? serverFile : null;
  }

  private static boolean sameHash(TQfile inClientFile, TQfile inServerFile) {
    String sha1 = inClientFile.getHashSha1();
    String sha256 = inClientFile.getHashSha256();
    return (sha1.length() > 0 || sha256.length() > 0)
        && (sha1.length() == 0 || sha1.equals(inServerFile.getHashSha1()))
        && (sha256.length() == 0 || sha256.equals(inServerFile.getHashSha256()));
  }
}

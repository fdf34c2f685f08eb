import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Verbindet sich mit einem Server und verwaltet den Request.
 */
public final class HttpFetcher implements Runnable
{
  /*
   * Maximale Anzahl neuer Verbindungsversuche.
   */
  private int maxRetries = 3;

  /*
   * Zeit in ms zwischen zwei Verbindungsversuchen.
   */
  private int retryDelay = 3000;

  /*
   * Maximale Zeit in ms für den gesamten Dialog.
   */
  private int totalTimeout = 90000;

  /*
   * Maximale Zeit in ms zwischen zwei Paketen.
   */
  private int responseTimeout = 30000;


  /*
   * Zeitpunkt der letzten Aktivität, Grundlage des Timeouts.
   */
  private static long lastActivity;

  /*
   * Aktuelle Adresse.
   */
  private String url;

  /*
   * Aktuelle zu übertragende Daten.
   */
  private byte[] requestData;

  /*
   * Daten für die asynchrone Verbindung.
   * 
   * Antwort des Servers als Byte-Array.
   */
  private byte[] responseData;

  /*
   * Daten für die asynchrone Verbindung.
   * 
   * Fehler, welcher bei der Verbindung aufgetreten sind.
   */
  private Exception error;

  /*
   * Thread des laufenden Versuchs; nur dieser setzt responseData und error.
   */
  private Thread worker;

  /*
   * Liste von Schlüsseln für den Header.
   */
  private Vector headerNames;

  /*
   * Liste von Werten für den Header.
   */
  private Vector headerValues;

  /*
   * Mit welchem Übertragungsprotokoll die Daten übertragen werden sollen
   * (1 = POST, 2 = GET).
   */
  private int requestMode;

  /**
   * Reset at every call of send and not read in the shown code.
   */
  private boolean busy = false;

  private Vector pendingRequests = new Vector();

  public HttpFetcher(String url, int requestMode)
  {
    if(url.indexOf("http://") != 0)
      throw new IllegalArgumentException("invalid http URL");

    this.url = url;
    this.headerNames = new Vector();
    this.headerValues = new Vector();
    this.requestMode = requestMode;
  }

  /*
   * Sendet Daten per HTTP an den Server.
   * Sperrt den Thread bis die komplette Antwort empfangen wurde.
   * Verwaltet die Verbindungsvorgang, inkl. Wiederholungen.
   * Liest gesamten Antwort in das internen Antwort-Array ein.
   * 
   * Es wird nun die Methode 
   * doRequest() asynchron aufgerufen und beobachtet
   * responseData, error und lastActivity, um etwaige 
   * Fehler zu behandeln
   * Dann kehrt die Methode zurück.
   * 
   * @param request Zu sendende Daten.
   */
  public final byte[] send(byte[] request) throws IOException
  {
    busy = false;
    pendingRequests.addElement(request);
    // Requests queue in the order they are added; each call waits until its own request is first
    // in the shared vector.
    while(pendingRequests.elementAt(0) != request)
    {
      try
      { 
        Thread.sleep(100); 
      } 
      catch(InterruptedException ie){}
    }
    
    responseData = null;
    error = null;

    this.requestData = request;
    int retries = 0;
    long totalTime = System.currentTimeMillis();

    while(true)
    {
      // Ends on a response, after totalTimeout, or once maxRetries attempts have started; retries
      // counts up even on the final check.
      if(responseData != null || System.currentTimeMillis() - totalTime >= totalTimeout || ( retries++ >= maxRetries ))
        break;

      worker = new Thread(this);
      error = null;
      // The worker thread writes responseData or error; this thread polls both fields.
      worker.start();//start doRequest asynchronously

      lastActivity = System.currentTimeMillis();
      while(true)//block until error or answer or timeout
      {
        // lastActivity is refreshed by the worker while data flows, so only a stall of
        // responseTimeout ends the wait.
        if(responseData != null || error != null || ( System.currentTimeMillis() - lastActivity ) >= responseTimeout)
          break;

        try
        {
          Thread.sleep(100);
        }
        catch(InterruptedException ie)
        {
        }
      }

      if(responseData == null)
      {
        if(error != null)
          error = null;

        // Restarts the total time after every failed attempt, so totalTimeout applies to each
        // attempt, not the whole call.
        totalTime = System.currentTimeMillis();
        try
        {
          // No delay after the last allowed attempt.
          if(retries < maxRetries)
            Thread.sleep(retryDelay);

        }
        catch(InterruptedException e)
        {
        }
      }//if response==null
    }//while true

    final byte[] result;
    final Exception failure;
    synchronized(this)
    {
      // A worker still running from the last attempt no longer stores its result.
      worker = null;
      result = responseData;
      failure = error;
    }

    // Removing this request lets the next queued sender go ahead.
    pendingRequests.removeElement(request);

    // rethrow a remaining I/O error
    if(failure != null && failure instanceof IOException)
      throw (IOException)failure;

    if(result != null)
      return result;

    // Timeout or count of failed attempts exceeded
    throw new IOException("HTTP Connection Timeout");
    
  }//function

  /*
   * Erstellt eine Verbindung, sendet Daten, empfängt die Antwort.
   * 
   * @param body Daten, die an den Server gesendet werden.
   * 
   * @return Antwort des Servers
   * 
   * @throws IOException
   */
  private byte[] doRequest(byte[] body) throws IOException
  {
    byte[] response = null;
    // Connection and streams belong to this attempt, so a late attempt cannot close the next one's.
    HttpConnection connection = null;
    OutputStream outputStream = null;
    InputStream inputStream = null;
    try
    {
      //OPEN CONNECTION
      lastActivity = System.currentTimeMillis();

      String target = this.url;
      // GET sends the body as the query string, using the platform default encoding.
      if(this.requestMode == 2)//GET: append request to url
        target = target + "?" + new String(body);
      connection = (HttpConnection)Connector.open(target);
      lastActivity = System.currentTimeMillis();

      //SPECIFY REQUEST
      if(this.requestMode == 1)//POST
      {
        connection.setRequestMethod(HttpConnection.POST);
        // Content-Length is set only for POST.
        connection.setRequestProperty("Content-Length", "" + body.length);
      }
      connection.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
      connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
      connection.setRequestProperty("Content-Language", "de-DE");

      for(int i = 0; i < headerNames.size(); i++)
        connection.setRequestProperty((String)headerNames.elementAt(i), (String)headerValues.elementAt(i));
      lastActivity = System.currentTimeMillis();

      //SEND REQUEST
      if(this.requestMode == 1)//POST
      {
        outputStream = connection.openOutputStream();
        writeAll(outputStream, body);
        lastActivity = System.currentTimeMillis();

        outputStream.close();//close request
        outputStream = null;
      }

      //CONNECT AND RECEIVE RESPONSE TO REQUEST
      lastActivity = System.currentTimeMillis();
      final int code = connection.getResponseCode();
      // Anything but 200 is reported as an IOException and counts as a failed attempt.
      if(code != HttpConnection.HTTP_OK)
        throw new IOException("HTTP response code: " + code);

      // getLength returns -1 when the length is unknown; readAll then reads until end of stream.
      final long len = connection.getLength();
      inputStream = connection.openInputStream();

      response = readAll(inputStream, len);

      //Clean up
      inputStream.close();//close input
      inputStream = null;
      connection.close();//close connection
      connection = null;

    }
    catch(ClassCastException e)
    {
      // Connector returned a connection that is not an HttpConnection.
      throw new IllegalArgumentException("Not an HTTP URL");
    }
    catch(IOException ee)
    {
      throw ee;
    } 
    catch(SecurityException se)
    { 
    
      throw new SecurityException(se.getMessage()); 
    }
    catch(Throwable e) 
    {
    } 
    finally
    {
      // The finally block closes any stream or connection left open by an exception.
      if(outputStream != null)
      {
        try
        {
          outputStream.close();
          outputStream = null;
        }
        catch(Exception e)
        {
        }
      }

      if(inputStream != null)
      {
        try
        {
          inputStream.close();
          inputStream = null;
        }
        catch(Exception e)
        {
        }
      }

      if(connection != null)
      {
        try
        {
          connection.close();
          connection = null;
        }
        catch(Exception e)
        {
        }
      }

      System.gc();

    }
    if(response != null)
      return response;
    // Also reached when an unexpected Throwable was swallowed above.
    throw new IOException("No valid Data");
  }

  /*
   * Liest InputStream bis zum Ende aus und schraibt in einen byte-Array.
   * 
   * Setzt die Timeout-Zeit zurück.
   * 
   * @param in InputStream.
   * 
   * @param expectedBytes Erwartete Länge oder -1, falls unbekannt.
   * 
   * @return Antwort des Servers
   * 
   * @throws IOException Konnte nicht lesen.
   */
  private byte[] readAll(InputStream in, long expectedBytes) throws IOException
  {
    int byteCount = 0;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int nraead = 0;

    byte[] temp = new byte[256];

    // Stops at the expected length or at end of stream, whichever comes first.
    while(( expectedBytes == -1 || byteCount < expectedBytes ) && nraead != -1)
    {
      nraead = in.read(temp, 0, temp.length);
      if(nraead == -1)
        break;

      byteCount += nraead;
      out.write(temp, 0, nraead);
      // Every block read keeps the response timeout in send from firing.
      lastActivity = System.currentTimeMillis();
    }
    return out.toByteArray();
  }

  /*
   * Schreibt Daten in den OutputStream, übergibt sie damit dem Server.
   * 
   * Daten werden in Blöcken von höchstens 1024 Bytes geschrieben.
   * 
   * Setzt die Timeout-Zeit zurück.
   * 
   * @param out OutputStream
   * 
   * @param data Daten, die abgeschickt werden.
   */
  private static void writeAll(OutputStream out, byte[] data) throws IOException
  {
    final int length = data.length;
    final int maximumMTU = 1024;

    int count = 0, send;

    while(count < length)
    {
      lastActivity = System.currentTimeMillis();

      // Writes at most 1024 bytes per call so lastActivity is refreshed between blocks.
      if(( send = length - count ) > maximumMTU)
        send = maximumMTU;

      out.write(data, count, send);
      count += send;
    }
  }

  // -------------------- runnable interface for doRequest()
  public final void run()
  {
    byte[] data = null;
    Exception failure = null;
    try
    {
      data = doRequest(requestData);

    }
    catch(Exception me)
    {
      failure = me;
    }
    synchronized(this)
    {
      // An attempt that send has given up on stores nothing.
      if(worker == Thread.currentThread())
      {
        responseData = data;
        error = failure;
      }
    }
  }
}

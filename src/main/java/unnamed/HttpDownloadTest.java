package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This class is used to download a specified URL and report the
 * bitrate.
 */
public final class HttpDownloadTest extends BaseTest
{
  private int bitrate = 0;
  private final String url;
  private InputStream input = null;
  private HttpConnection connection = null;
  private boolean terminated = false;


  /**
   * Prepares the testcase.
   *
   * @param url          The url from which to fetch the file.
   * @param id           The session id appended to the url.
   */
  public HttpDownloadTest(String url, String id)
  {
    super("HTTP Download", 1);
    this.url = url+"?sessionId="+id;
  }


  public final void run()
  {
    terminated = false;
  	System.out.println("Changing the state to Running IN the test.") ;
    try
    {
      download(this.url);
      System.out.println("Download successfully done!");
      succeed();
    }
    catch (Exception excp)
    {
      fail(excp);
    }
  }


  public final void onFinish()
  {
    System.out.println("Download Test has been terminated .. "+"  ");
    // Set before closing so the read loops see the flag and throw TestTimeoutException instead of
    // reporting an I/O error from the closed stream.
    terminated = true;
    if(connection != null)
    {
      try
      {
        if(input != null) input.close();
        connection.close();
        connection = null;
        System.out.println("Connection closed.");
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  /**
   * Downloads the file from the specified url.
   *
   * @param url   The URL from which to download data.
   *
   * @exception IOException      Thrown if the server does not answer with
   *               HTTP OK or if reading the data fails.
   */
  private void download(String url) throws IOException, InterruptedException
  {
    System.err.println(this.getClass().getName() + ": Downloading " + url);

    connection = null;

    connection = (HttpConnection) Connector.open(url);

    int responseCode ;

    // Any status other than 200 aborts before the body is read.
    if ((responseCode = connection.getResponseCode())
        != HttpConnection.HTTP_OK)
    {
      throw new IOException( "Invalid response code " + responseCode +
                            " from server when requesting: "+ url);
    }

    // Retrieve the data
    input = connection.openInputStream();
    this.port=connection.getPort();


    this.putExtra("portNumber", Integer.toString(port));
    this.putExtra("xtra_bitrate", Integer.toString(bitrate));

    readBody(input,
         (int) connection.getLength());

    if(connection != null)
    {
      connection.close();
      connection = null ;
    }
    System.gc();
  }


  private void readBody( InputStream input, int total)
  throws IOException,  InterruptedException
  {
    int report = Math.max(total / 1000, 1);

    long startTime = System.currentTimeMillis(); // The time at which reading started
    int reportInterval = total / 100; // report progress after each 1% read

    long startWriteTime = System.currentTimeMillis();
    long totalRead = 0;

    System.err.println(this.getClass().getName() + ": total = " + total);

    int reportCounter = 0;
    int count = 0;
    int bytesRead = 0;
    while (totalRead != total && bytesRead != -1)
    {
      if(terminated) throw new TestTimeoutException(0);  /* Interrupted by test timeout*/
      byte buffer[] = new byte[1024];
      bytesRead = 0;
      count     = 0;
      // Fills one 1024-byte buffer; on end of stream read returns -1, which ends both loops. For
      // example 300 bytes and then end of stream leave count at 300.
      while ((count != 1024) && (bytesRead != -1))
      {
        if(terminated) throw new TestTimeoutException(0);  /* Interrupted by test timeout*/
        bytesRead = input.read(buffer, count,
                              1024 - count);
        if (bytesRead != -1) count += bytesRead;
        startWriteTime = System.currentTimeMillis();
      }
      if(terminated) throw new TestTimeoutException(0);  /* Interrupted by test timeout*/
      totalRead += count;

      reportCounter += count;
      // Bits per millisecond, which is kilobits per second; the +1 avoids division by zero. For
      // example 125000 bytes in 999 ms give 8*125000/1000 = 1000.
      bitrate = (int)(8 * totalRead / (System.currentTimeMillis() - startTime + 1));
      this.putExtra("xtra_bitrate", Integer.toString(bitrate));
      if(terminated) throw new TestTimeoutException(0);  /* Interrupted by test timeout*/

      // Progress is updated roughly every 1% of total; with total under 100 the interval is 0 and
      // every chunk reports.
      if (reportCounter > reportInterval)
      {
        if(terminated) throw new TestTimeoutException(0);  /* Interrupted by test timeout*/
        setPercent((int)(100 * totalRead / total));
    		reportCounter = 0;
    	}

    }
    if(terminated) throw new TestTimeoutException(0);  /* Interrupted by test timeout*/
    bitrate = (int)(8 * totalRead / (System.currentTimeMillis() - startTime + 1));
    this.putExtra("xtra_bitrate", Integer.toString(bitrate));
    if(terminated) throw new TestTimeoutException(0);  /* Interrupted by test timeout*/
    if(input != null) input.close();
  }

}

/*
 * Checks whether a TCP connection stays usable across an idle period. It writes the timeout value
 * as decimal text plus CRLF to host:port and polls for the server to echo that same line back,
 * while TimedTask's stopped flag ends the wait. If the task is stopped before the echo, it records
 * a binding timeout and tries one more write to see whether the socket still accepts data;
 * otherwise it records success. Each error path stores a parameter, closes everything and sets
 * failed, and only the normal path sets completed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * This class is used with the TCP Connection Binding Timeout test
 */

public final class TcpBindingTask extends TimedTask 
{
    private String address;
    private String interval ;
	
    public TcpBindingTask(String host, long timeout, int port)
    {
        super("TCP", timeout);
        this.address = host + ":" + port;
        // The line sent and expected back, e.g. a timeout of 30000 gives "30000".
        this.interval = Long.toString(timeout);
		
    }
    public final void run() 
    {
        InputStream input = null;
        OutputStream output = null;
        SocketConnection connection = null;
        try 
        {
            System.out.println ("Opening socket connection to  " +
                address);
            connection = (SocketConnection) Connector.open("socket://" + address);
            System.out.println ("Socket connection opened to  " +
                address);
        }
        catch (IOException excp) 
        {
            excp.printStackTrace();
            this.putParameter("CONNECTION_ERROR", "Unable to open TCP socket");
            // Both streams are still null here; closeStreams skips null arguments.
            closeStreams(connection,input,output);
            this.failed = true;
            return;
        }

        try 
        {
            input = connection.openInputStream();
            output = connection.openOutputStream();
        } 
        catch (IOException excp) 
        {
            excp.printStackTrace();
            this.putParameter("MESSAGE_SENT_ERROR", "Unable to open TCP socket stream");
            closeStreams(connection,input,output);
            this.failed = true;
            return;
        }
        // Send the interval value
        try {
            output.write(interval.getBytes());
            output.write("\r\n".getBytes());
            output.flush();
        }
        catch (IOException excp) 
        {
            excp.printStackTrace();
            this.putParameter("MESSAGE_SENT_ERROR", "Error when writing to socket:" +
                address);
            closeStreams(connection,input,output);
            this.failed = true;
            return; 
        }

        // Read until the value is echoed back, the stream ends or the task is stopped
        boolean ended = false;
        StringBuffer sb = new StringBuffer();
        int message = 0 ;
        try
        {
            // Reads at most one byte per pass and then sleeps a second, so echoing "30000\r\n" (7
            // bytes) takes at least about 7 seconds.
            while ((!stopped) && (ended == false))
            {
                if(input.available() > 0)
                {
                    System.out.println("AVAILABLE :" + input.available() ) ;
                    message = input.read();
                    System.out.println("nb :"+message+ "char(nb):"+(char) message) ;
                    // End of stream (-1) is not appended but ends the loop below.
                    if (message!=-1)
                    {
                        sb.append((char) message)  ;
                    }
                }
                try 
                {
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException ignored) 
                {
                    System.out.print("Wake up after sleeping for 1 second");
                }
                // The buffer must equal the sent line exactly; a differing or longer reply never
                // matches, so the loop then ends only on stop or stream end.
                ended = (message == -1) || (sb.toString().equals(interval+"\r\n"));
            }
        }
        catch(java.io.InterruptedIOException e)
        {
            this.putParameter("BINDING_TIMED_OUT",interval);
            this.putParameter("BINDING_TIMED_OUT_REASON","InterruptedIOException:" + e.getMessage());		
        }

        catch (IOException excp)
        {
            System.out.println("IOEXCEPTION:" + excp.getMessage()) ;
            excp.printStackTrace();
            this.putParameter("MESSAGE_READ_ERROR","Read failed, " + excp.getMessage());
            closeStreams(connection,input,output);
            this.failed = true;
            return;
        }

        catch (Exception excp)
        {
            System.out.println("SOME OTHER EXCEPTION:" + excp.getMessage()) ;
            excp.printStackTrace();
            this.putParameter("TCP_MESSAGE_READ_ERROR","Read failed, " + excp.getMessage());
            closeStreams(connection,input,output);
            this.failed = true;
            return;
        }

        System.out.println("run"+ " hasTimedOut:" + this.stopped + " eostream:" + ended);
        // Stream end also sets ended, so it leads to BINDING_SUCCESS rather than a timeout.
        if (this.stopped && !ended)
        {
            System.out.println("task with timeout " + interval + " has timed out");
            this.putParameter("BINDING_TIMED_OUT",interval);
            this.putParameter("BINDING_TIMED_OUT_REASON","No response received");
            // This local shadows the field and only records whether the post-timeout write failed;
            // the task itself is not marked failed.
            boolean failed = false;
            try 
            {
                System.out.println("task with timeout " + interval + " trying write");
                output.write(interval.getBytes());
                output.write("\r\n".getBytes());
                output.flush();
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                this.putParameter("TCP_WRITE_FAILURE_AFTER_TIMEOUT_ERROR",e.getMessage());
                failed = true;
                System.out.println("WRITE: task with timeout " + interval + " threw IOException:" + e.getMessage());
            }
            System.out.println("task with timeout " + interval + "  has write failed ?" + failed);
            this.putParameter("TCP_WRITE_FAILURE_AFTER_TIMEOUT",""+failed);
        }
        else
        {
            System.out.println("task with interval " + interval + " has NOT timed out");
            this.putParameter("BINDING_SUCCESS",interval);
        }
        System.out.println("run"+" after timeout section");

        closeStreams(connection,input,output);

        // Reached only after the outcome has been recorded; every early return sets failed
        // instead.
        this.completed = true;
    }

    public final void stopTask()
    {
        super.stopTask();
    }
    /**
     * Closes output, input, then the socket, each in its own try so one failure does not skip the
     * rest; null arguments are ignored.
     */
    private static void closeStreams(SocketConnection conn,InputStream input, OutputStream output)
    {
        if(output != null)
        {
            try
            {
                output.close();
                System.out.println("TCP task closed output stream");
            }
            catch(Exception e)
            {
                System.out.println("TCP task failed to close output stream");
            }
        }
        if(input != null)
        {
            try
            {
                input.close();
                System.out.println("TCP task closed input stream");
            }
            catch(Exception e)
            {
                System.out.println("TCP task failed to close input stream");
            }
        }
        if(conn != null)
        {
            try
            {
                conn.close();
                System.out.println("TCP task closed socket");
            }
            catch(Exception e)
            {
                System.out.println("TCP task failed to close socket");
            }
        }
    }
}

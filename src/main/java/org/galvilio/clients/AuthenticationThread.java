package org.galvilio.clients;

import org.apache.log4j.Logger;

/**
 * Waits, checking once a second, until the server has answered an
 * authentication request or the maximum number of checks has been used up.
 */
public class AuthenticationThread extends Thread
{
  private static final Logger logger = Logger.getLogger(AuthenticationThread.class);

  /**
   * Maximum number of loops that this thread will run before giving up,
   * i.e. the client and server are taking too long to sort out a mutually
   * agreeable login. This is per second.
   */
  private static int maxLoops = 120;

  private Client client = null;
  private int remLoops = 0;

  public AuthenticationThread(Client client)
  {
    this.client = client;
  }

  @Override
  public void run()
  {
    // Each run starts from the full budget, so the wait is capped at roughly maxLoops seconds (120
    // checks, about two minutes) whether or not the server answers.
    remLoops = maxLoops;
      while (this.client.isAuthReceivedFromServer() == false && remLoops >= 1)
      {
        remLoops--;
        try
        {
          synchronized(this)
          {
            // Return every second to check things out...
            this.sleep(1000);
            // remLoops has already been decremented, so the last message logged reads 0.
            logger.debug("Waiting to authenticate... " + remLoops);
          }
        }
        catch(InterruptedException e)
        {
          // Ignored; the loop carries on waiting
        }
    }
  }
}

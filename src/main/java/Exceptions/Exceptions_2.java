package Exceptions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exception handler for the IVT.
 *
 */

public class Exceptions_2
{
  /** The one handler */
  private static final Exceptions_2 handler = new Exceptions_2();

  /** Logger that receives the reports */
  private static final Logger logger = Logger.getLogger(Exceptions_2.class.getName());

  /**
   * Returns the exception handler.
   *
   * @return the one handler
   */
  public static Exceptions_2 getExceptionHandler()
  {
    // Same instance on every call, built when the class loads.
    return handler;
  }

  /**
   * Reports an exception, its class, message and stack trace, to the log. Nothing is thrown.
   *
   * @param e the exception
   */
  public void handleException(Exception e)
  {
    // Passing e as the throwable records its stack trace; the message carries e's class and text.
    logger.log(Level.SEVERE, "The IVTMDB could not reply: " + e, e);
  } // handleException
} // Exceptions_2

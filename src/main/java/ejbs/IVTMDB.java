package ejbs;

import Exceptions.Exceptions_2;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

/**
 * Message-Driven Bean for IVT.
 *
 */

public class IVTMDB implements MessageListener, MessageDrivenBean
{
  /** Constant - serialVersionUID. */
  private static final long serialVersionUID = -8070254332864574796L;

  /** SCCS id for internal maintenance and tracing */
  private static final String sccsid=
    "@(#) MQMBID sn=p933-001-230811 su=_15aTKzhREe66s_wVQu-SHA " +
      "pn=com.ibm.mq.connector/IVT/ejbs/IVTMDB.java";

  /** JNDI Lookup string for the connection factory */
  private String cfJNDIName = "java:comp/env/IVTCF";

  /**
   * Constructor.
   */
  public IVTMDB() { }

  /**
   * Tests the delivery of messages from the MQ Resource Adapter to the
   * target Message Driven Bean The MessageID is retrieved from the
   * received message and then a reply message is constructed using the
   * MessageID as the Correlation ID. Finally the replyMessage is sent back to
   * the ReplyTo property of the received message.
   *
   * @param message - the message just received. Its type and content are not
   * checked.
   */
  public void onMessage(Message message)
  {
    Connection      conn    = null;
    Session         session = null;
    MessageProducer producer   = null;

    try
    {
      // An optional message property overrides the connection factory JNDI name
      String lookupName = this.cfJNDIName;
      // This returns null when the message has no such property, and the default name is then
      // kept.
      String messageCfJNDIName = message.getStringProperty("JNDI_CF");
      if (messageCfJNDIName != null)
      {
         // The name is checked before the lookup, so a name carried in the message cannot send the
         // lookup to another naming provider.
         if (!isLocalJndiName(messageCfJNDIName))
           throw new IllegalArgumentException("The IVTMDB received a connection factory JNDI name with an unsupported URL scheme");
         lookupName = messageCfJNDIName;
      }

      InitialContext      ic = new InitialContext();

      ConnectionFactory cf = (ConnectionFactory)ic.lookup(lookupName);

      Destination dest = message.getJMSReplyTo();
      // Checked before any connection exists, so nothing needs closing on this path.
      if (null == dest) throw new IllegalArgumentException("The IVTMDB received a message which does not have a replyTo queue set");

      conn    = cf.createConnection();
      conn.start();
      session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      producer   = session.createProducer(dest);
      producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

      // GENERATE REPLY MESSAGE
      TextMessage response = session.createTextMessage("IBM MQ Java EE Connector Architecture IVT test response message from the WMQ_IVT_MDB");

      // SET CORRELATION ID

      response.setJMSCorrelationID(message.getJMSMessageID());

      //SEND THE MESSAGE
      producer.send(response);
    }

    catch (Exception je)
    {
      // No exception is rethrown, so onMessage always returns normally.
      Exceptions_2.getExceptionHandler().handleException(je);
    }

    finally
    {
      // Closing the connection also closes its session and producer, so they need no separate
      // close.
      if (conn != null)
      {
        try
        {
          conn.close();
        }
        catch(JMSException je)
        {
          Exceptions_2.getExceptionHandler().handleException(je);
        } // ensure conn closed
      } // ensure conn closed
    } // ensure conn closed
  } // onMessage

  /**
   * Checks that a JNDI name either has no URL scheme or uses the java: namespace.
   *
   * @param name the JNDI name
   * @return true if the name resolves in the application server's own naming context
   */
  private static boolean isLocalJndiName(String name)
  {
    int colon = name.indexOf(':');
    int slash = name.indexOf('/');
    if (colon <= 0 || (slash >= 0 && slash < colon)) return true;
    // The scheme match ignores case, so "JAVA:comp/env/X" is accepted.
    return "java".equalsIgnoreCase(name.substring(0, colon));
  }

  /** Required by the MessageDrivenBean interface */
  public void ejbCreate() {}

  /** Required by the MessageDrivenBean interface */
  public void ejbRemove() throws EJBException {}

  /** Required by the MessageDrivenBean interface */
  public void setMessageDrivenContext(MessageDrivenContext ctx)
                throws EJBException {}
} // IVTMDB

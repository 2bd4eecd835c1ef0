/*
 * Drives the IVTMDB end to end. start brings up an embedded EJB container and an in-VM ActiveMQ
 * broker once for the class. open gives each test its own session and temporary reply queue, which
 * must follow start because the session comes from the shared connection. Each test sends a bare
 * message to IVTQueue and checks what arrives on the reply queue: the request's message ID as
 * correlation ID, non-persistent delivery and a text body.
 */
package ejbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the IVTMDB as an embedded OpenEJB container deploys it from ejb-jar.xml.
 *
 */

public class IVTMDBTest
{
  private static EJBContainer container;
  private static Connection conn;
  private Session session;
  private Queue replyTo;
  private MessageConsumer replies;

  @BeforeClass
  public static void start() throws Exception
  {
    Properties p = new Properties();
    p.put("Default JMS Resource Adapter", "new://Resource?type=ActiveMQResourceAdapter");
    p.put("Default JMS Resource Adapter.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
    p.put("Default JMS Resource Adapter.ServerUrl", "vm://localhost");
    container = EJBContainer.createEJBContainer(p);
    conn = new ActiveMQConnectionFactory("vm://localhost").createConnection();
    // Consumers of a connection get no messages until it is started.
    conn.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    conn.close();
    container.close();
  }

  @Before
  public void open() throws Exception
  {
    session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // A new temporary queue per test keeps one test's replies away from another's consumer.
    replyTo = session.createTemporaryQueue();
    replies = session.createConsumer(replyTo);
  }

  /** Sends a request to IVTQueue, with JMSReplyTo set when withReplyTo, and JNDI_CF when cf isn't null. */
  private Message request(boolean withReplyTo, String cf) throws Exception
  {
    Message request = session.createMessage();
    if (withReplyTo) request.setJMSReplyTo(replyTo);
    if (cf != null) request.setStringProperty("JNDI_CF", cf);
    session.createProducer(session.createQueue("IVTQueue")).send(request);
    return request;
  }

  private void assertReplyTo(Message request) throws Exception
  {
    // Waits up to 10 seconds; a null here means no reply and fails the next assertion.
    Message reply = replies.receive(10000);
    assertNotNull(reply);
    // JMS sets the request's message ID during send, so it can be read afterwards.
    assertEquals(request.getJMSMessageID(), reply.getJMSCorrelationID());
    assertEquals(DeliveryMode.NON_PERSISTENT, reply.getJMSDeliveryMode());
    assertNotNull(((TextMessage) reply).getText());
  }

  @Test
  public void repliesWithTheRequestsMessageIdAsCorrelationId() throws Exception
  {
    assertReplyTo(request(true, null));
  }

  @Test
  public void jndiCfIsLookedUpOnlyInTheJavaNamespace() throws Exception
  {
    assertReplyTo(request(true, "java:comp/env/IVTCF"));
    // A name outside java: must get no reply within two seconds.
    request(true, "ldap://localhost/cf");
    assertNull(replies.receive(2000));
  }

  @Test
  public void requestWithoutReplyToLeavesTheBeanAnswering() throws Exception
  {
    // This request has no JMSReplyTo; the follow-up request shows the bean still replies
    // afterwards.
    request(false, null);
    assertReplyTo(request(true, null));
  }
}

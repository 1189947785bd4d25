/*
 * Tests a custom CQL query handler on an embedded single-node Cassandra by sending statements over
 * the native protocol and the Thrift interface, then checking both the stored row and the messages
 * the handler logged. One static in-memory log appender and one client connection are set up once
 * and shared by every test. The log is emptied before each test, so each test's assertions see
 * only what its own requests produced.
 */
package oracle.goldengate.capture.cassandracapture311;

import static java.util.Arrays.asList;
import static org.apache.cassandra.db.ConsistencyLevel.ONE;
import static org.apache.cassandra.utils.ByteBufferUtil.bytes;
import static org.junit.Assert.*;

import java.util.Collections;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.apache.cassandra.cql3.QueryOptions;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.cql3.statements.BatchStatement;
import org.apache.cassandra.service.ClientState;
import org.apache.cassandra.service.EmbeddedCassandraService;
import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.Compression;
import org.apache.cassandra.transport.SimpleClient;
import org.apache.cassandra.transport.messages.BatchMessage;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class CDCQueryHandler311Test {
  private static final String INSERT = "INSERT INTO ks.t (k, v) VALUES (?, ?)";
  /**
   * Holds every event logged by the handler's logger in a list, so tests can search the messages
   * after a request finishes.
   */
  private static final ListAppender<ILoggingEvent> log = new ListAppender<>();
  private static SimpleClient client;

  @BeforeClass
  public static void startNode() throws Exception {
    // The appender is attached and started before the client connects, so handler messages from
    // the setup statements are captured as well.
    new EmbeddedCassandraService().start();
    log.start();
    ((Logger) LoggerFactory.getLogger(CDCQueryHandler311.class)).addAppender(log);
    client = new SimpleClient("127.0.0.1", 9042);
    client.connect(false);
    // Replication factor 1 matches the single embedded node, and IF NOT EXISTS lets setup run
    // against a keyspace and table that already exist.
    client.execute("CREATE KEYSPACE IF NOT EXISTS ks WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}", ONE);
    client.execute("CREATE TABLE IF NOT EXISTS ks.t (k text PRIMARY KEY, v text)", ONE);
  }

  @Before
  public void clearLog() {
    // The appender is static and shared, so without clearing, messages from an earlier test could
    // satisfy a later test's assertions.
    log.list.clear();
  }

  private static void assertRun(String k, String v, String... logged) {
    // Reads the row with executeInternal inside the node rather than over the client connection,
    // and compares it with the value the test wrote.
    assertEquals(v, QueryProcessor.executeInternal("SELECT v FROM ks.t WHERE k = ?", k).one().getString("v"));
    assertLogged(logged);
  }

  private static void assertLogged(String... logged) {
    // Checks only that each message appears somewhere; order is not checked and extra events are
    // allowed. The message itself is the failure text, so a failure names the line that was
    // missing.
    for (String message : logged)
      assertTrue(message, log.list.stream().anyMatch(e -> e.getFormattedMessage().equals(message)));
  }

  @Test
  public void nodeLoadsHandler() {
    assertTrue(ClientState.getCQLQueryHandler() instanceof CDCQueryHandler311);
  }

  @Test
  public void unpreparedQuery() {
    client.execute("INSERT INTO ks.t (k, v) VALUES ('unprepared', '1')", ONE);
    assertRun("unprepared", "1", "CDCQueryHandler::process() START", "s: " + INSERT, "CDCQueryHandler::process() END");
  }

  @Test
  public void failingQueryIsLoggedFirst() {
    try {
      client.execute("SELECT * FROM ks.nope", ONE);
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("unconfigured table nope"));
    }
    // Only the START and statement lines are required here, which shows the handler logs a
    // statement before its execution fails.
    assertLogged("CDCQueryHandler::process() START", "s: SELECT * FROM ks.nope");
  }

  @Test
  public void preparedStatement() {
    byte[] id = client.prepare(INSERT).statementId.bytes;
    client.executePrepared(id, asList(bytes("prepared"), bytes("2")), ONE);
    assertRun("prepared", "2", "CDCQueryHandler::prepare()", "CDCQueryHandler::getPrepared()", "CDCQueryHandler::processPrepared()");
  }

  @Test
  public void batch() {
    // Sends the same insert twice, with a separate pair of bound values for each copy.
    client.execute(new BatchMessage(BatchStatement.Type.LOGGED, Collections.<Object>nCopies(2, INSERT),
        asList(asList(bytes("batch1"), bytes("3")), asList(bytes("batch2"), bytes("4"))), QueryOptions.DEFAULT));
    assertRun("batch1", "3", "CDCQueryHandler::processBatch()");
    // No messages are passed, so this call only checks the second row's value.
    assertRun("batch2", "4");
  }

  @Test
  public void thriftPreparedStatement() throws Exception {
    TFramedTransport transport = new TFramedTransport(new TSocket("127.0.0.1", 9160));
    transport.open();
    Cassandra.Client thrift = new Cassandra.Client(new TBinaryProtocol(transport));
    int id = thrift.prepare_cql3_query(bytes(INSERT), Compression.NONE).itemId;
    thrift.execute_prepared_cql3_query(id, asList(bytes("thrift"), bytes("5")), org.apache.cassandra.thrift.ConsistencyLevel.ONE);
    // The row is checked after the transport is closed, because assertRun reads inside the node
    // and does not use this connection.
    transport.close();
    assertRun("thrift", "5", "CDCQueryHandler::getPreparedForThrift()");
  }
}

/*
 * Intercepts the CQL requests a Cassandra node receives through its pluggable QueryHandler hook.
 * Each of the six methods writes a trace line and passes its arguments to the shared
 * QueryProcessor singleton, returning that result unchanged. Only static constants are held, so no
 * state carries between calls and they may arrive in any order; prepared statements are cached and
 * looked up by QueryProcessor.
 */
package oracle.goldengate.capture.cassandracapture311;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cassandra.cql3.BatchQueryOptions;
import org.apache.cassandra.cql3.CQLStatement;
import org.apache.cassandra.cql3.QueryHandler;
import org.apache.cassandra.cql3.QueryOptions;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.cql3.statements.BatchStatement;
import org.apache.cassandra.cql3.statements.ParsedStatement;
import org.apache.cassandra.exceptions.RequestExecutionException;
import org.apache.cassandra.exceptions.RequestValidationException;
import org.apache.cassandra.service.QueryState;
import org.apache.cassandra.transport.messages.ResultMessage;
import org.apache.cassandra.utils.MD5Digest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the object for handling queries sent to the cassandra.
 *
 * Each call is logged and then delegated to the default QueryProcessor.
 **/

public class CDCQueryHandler311 implements QueryHandler {
  private static final Logger logger = LoggerFactory.getLogger(CDCQueryHandler311.class);
  /**
   * Matches either a single-quoted literal with no inner quote or a $$-delimited block. (?s) lets
   * either one span newlines, and the lazy .*? stops at the first closing $$. For example, INSERT
   * INTO t (k) VALUES ('abc') is logged as INSERT INTO t (k) VALUES (?).
   */
  private static final Pattern literals = Pattern.compile("(?s)'[^']*'|\\$\\$.*?\\$\\$");

  @Override
  public ResultMessage process(String query, QueryState state, QueryOptions options, Map<String, ByteBuffer> customPayload, long queryStartNanoTime) throws RequestExecutionException, RequestValidationException {
    // START and END bracket the delegated call, so a START with no matching END in the log marks a
    // query whose processing threw.
    logger.info("CDCQueryHandler::process() START");
    // The query text is logged with its string literals masked, as they may hold secrets.
    logger.info("s: " + literals.matcher(query).replaceAll("?"));
    // The custom payload is not forwarded.
    ResultMessage rm = QueryProcessor.instance.process(query, state, options, queryStartNanoTime);
    logger.info("CDCQueryHandler::process() END");
    return rm;
  }

  @Override
  public ResultMessage.Prepared prepare(String query, QueryState queryState, Map<String, ByteBuffer> customPayload) throws RequestValidationException {
    logger.info("CDCQueryHandler::prepare()");
    System.out.println("CDCQueryHandler::prepare()");
    // Unlike the execution methods, prepare passes the custom payload on to QueryProcessor.
    return QueryProcessor.instance.prepare(query, queryState, customPayload);
  }

  @Override
  public ParsedStatement.Prepared getPrepared(MD5Digest md5Digest) {
    logger.info("CDCQueryHandler::getPrepared()");
    System.out.println("CDCQueryHandler::getPrepared()");
    // Looks up a statement cached by an earlier prepare, keyed by its MD5 digest.
    return QueryProcessor.instance.getPrepared(md5Digest);
  }

  @Override
  public ParsedStatement.Prepared getPreparedForThrift(Integer id) {
    logger.info("CDCQueryHandler::getPreparedForThrift()");
    System.out.println("CDCQueryHandler::getPreparedForThrift()");
    // Thrift clients refer to prepared statements by an integer id rather than a digest.
    return QueryProcessor.instance.getPreparedForThrift(id);
  }

  @Override
  public ResultMessage processPrepared(CQLStatement cqlStatement, QueryState queryState, QueryOptions queryOptions, Map<String, ByteBuffer> customPayload, long queryStartNanoTime) throws RequestExecutionException, RequestValidationException {
    logger.info("CDCQueryHandler::processPrepared()");
    System.out.println("CDCQueryHandler::processPrepared()");
    // The statement is already parsed and its bound values travel in queryOptions, so there is no
    // query text here to log.
    return QueryProcessor.instance.processPrepared(cqlStatement, queryState, queryOptions, queryStartNanoTime);
  }

  @Override
  public ResultMessage processBatch(BatchStatement batchStatement, QueryState queryState, BatchQueryOptions batchQueryOptions, Map<String, ByteBuffer> customPayload, long queryStartNanoTime) throws RequestExecutionException, RequestValidationException {
    logger.info("CDCQueryHandler::processBatch()");
    System.out.println("CDCQueryHandler::processBatch()");
    // The whole batch is delegated as one call, so its member statements are not logged one by
    // one.
    return QueryProcessor.instance.processBatch(batchStatement, queryState, batchQueryOptions, queryStartNanoTime);
  }
}

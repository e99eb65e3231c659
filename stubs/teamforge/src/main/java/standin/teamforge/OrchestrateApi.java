/*
 * TeamForge stand-in (stubs/teamforge): the Orchestrate REST API under /orc/ that the
 * notification plug-in calls (OrcRestApi): the availability probe, a project's tools and sources,
 * and the custom schemas. JSON names are lower_case_with_underscores; every call under /orc/api/
 * needs a live SOAP session in the X-Orchestrate-Session header (an unknown one gets a 404 with an
 * empty body). Tools, sources and schemas are kept in memory; each source names the RabbitMQ
 * broker the events go to (system properties standin.amqp.uri, .user, .password; RabbitMQ's
 * loopback defaults otherwise) and its own source association key.
 *
 *   java -cp teamforge-standin-all.jar standin.teamforge.OrchestrateApi <port> <data file>
 *
 * starts the stand-in (StandIn) with this API routed under /orc/.
 */
package standin.teamforge;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrchestrateApi implements HttpHandler {
  public static final String PREFIX = "/orc/";

  private static final Pattern TOOLS = Pattern.compile("^/orc/api/2/projects/([^/]+)/tools$");
  private static final Pattern TOOL_SOURCES =
      Pattern.compile("^/orc/api/2/projects/([^/]+)/tools/([^/]+)/sources$");
  private static final Pattern SOURCES = Pattern.compile("^/orc/api/2/projects/([^/]+)/sources$");
  private static final Pattern SCHEMAS = Pattern.compile("^/orc/api/2/schemas(?:/([^/]+))?$");
  private static final String JSON = "application/json; charset=utf-8";

  static class Tool {
    String id;
    String name;
    String serviceName;
    String projectId;
    boolean active;
    List<String> sourceIds = new ArrayList<>();
  }

  static class Source {
    String id;
    String _type;
    String toolId;
    boolean active;
    String displayName;
    String queueUsername;
    String queuePassword;
    String queueServer;
    String sourceAssociationKey;
    String commitAssociationPrefix;
    String customSchemaStoreId;
    String associatedActivitySourceId;
    String backgroundColorValue;
    String iconUri;
    String repositoryUri;
    String ctfId;
  }

  static class Schema {
    String customSchemaStoreId;
    String eventTime;
    List<String> fields;
    String id;
    String name;
    List<String> required;
    String schemaId;
    String schemaName;
    int schemaVersion;
  }

  private final Gson gson =
      new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
  private final StandIn standIn;
  private final Map<String, List<Tool>> tools = new LinkedHashMap<>();
  private final Map<String, List<Source>> sources = new LinkedHashMap<>();
  private final List<Schema> schemas = new ArrayList<>();
  /**
   * A single counter numbers tools, sources, schemas and schema stores alike, so the first id
   * handed out is 1001. Nothing is saved, so the numbering starts over in each run.
   */
  private int lastId = 1000;

  public OrchestrateApi(StandIn standIn) {
    this.standIn = standIn;
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: OrchestrateApi <port> <data file>");
      System.exit(2);
    }
    StandIn standIn = new StandIn(State.load(Paths.get(args[1])));
    standIn.start(Integer.parseInt(args[0]));
    standIn.route(PREFIX, new OrchestrateApi(standIn));
    System.out.println("TeamForge stand-in with Orchestrate listening on " + standIn.url());
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    // Any method other than POST is answered as a read.
    boolean post = "POST".equals(exchange.getRequestMethod());
    if (path.equals(PREFIX) || path.equals("/orc")) {
      StandIn.send(exchange, 200, JSON, "{\"api_version\":\"2\"}");
      return;
    }
    if (standIn.sessions().user(exchange.getRequestHeaders().getFirst("X-Orchestrate-Session"))
        == null) {
      StandIn.send(exchange, 404, JSON, new byte[0]);
      return;
    }
    synchronized (this) {
      Matcher m;
      if ((m = TOOLS.matcher(path)).matches()) {
        if (post) {
          Tool tool = read(exchange, Tool.class);
          tool.id = newId("tool");
          tool.projectId = projectId(m.group(1));
          tool.active = true;
          list(tools, m.group(1)).add(tool);
          reply(exchange, "tool", tool);
        } else {
          reply(exchange, "tools", list(tools, m.group(1)));
        }
      } else if ((m = TOOL_SOURCES.matcher(path)).matches()) {
        List<Source> ofTool = new ArrayList<>();
        for (Source s : list(sources, m.group(1))) {
          if (m.group(2).equals(s.toolId)) {
            ofTool.add(s);
          }
        }
        reply(exchange, "sources", ofTool);
      } else if ((m = SOURCES.matcher(path)).matches()) {
        if (post) {
          Source source = read(exchange, Source.class);
          source.id = newId("src");
          source.queueServer = System.getProperty("standin.amqp.uri", "amqp://127.0.0.1:5672");
          source.queueUsername = System.getProperty("standin.amqp.user", "guest");
          source.queuePassword = System.getProperty("standin.amqp.password", "guest");
          source.sourceAssociationKey = standIn.sessions().randomKey();
          list(sources, m.group(1)).add(source);
          for (Tool tool : list(tools, m.group(1))) {
            if (tool.id.equals(source.toolId)) {
              tool.sourceIds.add(source.id);
            }
          }
          reply(exchange, "source", source);
        } else {
          reply(exchange, "sources", list(sources, m.group(1)));
        }
      } else if ((m = SCHEMAS.matcher(path)).matches()) {
        if (post) {
          JsonObject input = read(exchange, JsonObject.class);
          Schema schema = gson.fromJson(input.get("custom_schema"), Schema.class);
          schema.id = newId("schm");
          schema.customSchemaStoreId = newId("css");
          schemas.add(schema);
          // The stored schema, with the ids given to it here, is not sent back; a client finds it
          // by reading the schemas again.
          StandIn.send(exchange, 200, JSON, "{}");
          return;
        }
        String schemaId = m.group(1) != null ? m.group(1)
            : StandIn.query(exchange).get("schema_id");
        List<Schema> found = new ArrayList<>();
        for (Schema s : schemas) {
          if (schemaId == null || schemaId.equals(s.schemaId)) {
            found.add(s);
          }
        }
        // Only an id in the path turns an empty match into a 404. An unmatched schema_id query
        // parameter gets 200 with an empty array.
        if (m.group(1) != null && found.isEmpty()) {
          StandIn.send(exchange, 404, JSON,
              "{\"status\":404,\"message\":\"No schema " + schemaId + "\"}");
          return;
        }
        StandIn.send(exchange, 200, JSON, gson.toJson(found));
      } else {
        StandIn.send(exchange, 404, JSON, "{\"status\":404,\"message\":\"No such resource\"}");
      }
    }
  }

  private String projectId(String projectPath) {
    synchronized (standIn.state()) {
      State.Project project = standIn.state().projectByPath(projectPath);
      if (project == null) {
        project = standIn.state().projectByPath("projects." + projectPath);
      }
      return project == null ? null : project.id;
    }
  }

  private String newId(String prefix) {
    return prefix + (++lastId);
  }

  private static <T> List<T> list(Map<String, List<T>> map, String key) {
    List<T> list = map.get(key);
    if (list == null) {
      list = new ArrayList<>();
      map.put(key, list);
    }
    return list;
  }

  private <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
    try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
      return gson.fromJson(in, type);
    }
  }

  private void reply(HttpExchange exchange, String name, Object value) throws IOException {
    JsonObject body = new JsonObject();
    body.add(name, gson.toJsonTree(value));
    StandIn.send(exchange, 200, JSON, gson.toJson(body));
  }
}

package standin.teamforge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.LoginFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.fault.PermissionDeniedFault;
import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.ClientSoapStubFactory;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.ce.soap60.webservices.discussion.IDiscussionAppSoap;
import com.galroto.ce.soap60.webservices.discussion.PostSoapRow;
import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StandInTest {
  private static StandIn standIn;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    standIn = new StandIn(State.load(Paths.get("example/teamforge-data.json")));
    standIn.start(0);
    base = standIn.url() + "/ce-soap60/services/";
  }

  @AfterClass
  public static void stop() {
    standIn.stop();
  }

  /** The GalroTo operations these tests call (the project's IGalroToSoap is not a dependency). */
  interface GalroTo {
    String login(String username, String password) throws java.rmi.RemoteException;

    UserGroupSoapList getUserGroupListForUser(String sessionId, String username)
        throws java.rmi.RemoteException;

    UserSoapDO getUserData(String sessionId, String username) throws java.rmi.RemoteException;
  }

  private static GalroTo galroTo() {
    return (GalroTo) ClientSoapStubFactory.getSoapStub(GalroTo.class, base + "GalroTo?wsdl");
  }

  private static String login(String username, String password) throws Exception {
    return galroTo().login(username, password);
  }

  @Test
  public void loginChecksThePassword() throws Exception {
    assertTrue(login("alice", "alice-secret").length() > 0);
    try {
      login("alice", "wrong");
      fail();
    } catch (LoginFault expected) {
      assertEquals("LoginFault", expected.getFaultCode().getLocalPart());
    }
    try {
      login("carol", "carol-secret");
      fail("an inactive user may not log in");
    } catch (LoginFault expected) {
      // refused
    }
  }

  @Test
  public void sessionExpiresAfterItsTimeout() throws Exception {
    String sid = login("admin", "admin-secret");
    final long start = System.currentTimeMillis();
    IScmAppSoap scm = (IScmAppSoap) ClientSoapStubFactory.getSoapStub(IScmAppSoap.class,
        base + "ScmApp?wsdl");
    try {
      standIn.sessions().setClock(() -> start + 1000L * standIn.state().sessionTimeoutSeconds / 2);
      assertEquals("reps1001", scm.getRepositoryDataById(sid, "reps1001").getId());
      standIn.sessions().setClock(() -> start + 1000L * standIn.state().sessionTimeoutSeconds * 2);
      scm.getRepositoryDataById(sid, "reps1001");
      fail();
    } catch (InvalidSessionFault expected) {
      assertEquals("InvalidSessionFault", expected.getFaultCode().getLocalPart());
    } finally {
      standIn.sessions().setClock(System::currentTimeMillis);
    }
    try {
      scm.getRepositoryDataById("no-such-session", "reps1001");
      fail();
    } catch (InvalidSessionFault expected) {
      // refused
    }
  }

  @Test
  public void groupsRolesClustersAndUnknownObjects() throws Exception {
    String sid = login("admin", "admin-secret");
    List<String> ids = new ArrayList<>();
    for (UserGroupSoapRow row : galroTo().getUserGroupListForUser(sid, "alice").getDataRows()) {
      ids.add(row.getId());
    }
    assertEquals(Arrays.asList("group1001", "group1002"), ids);

    IRbacAppSoap rbac = (IRbacAppSoap) ClientSoapStubFactory.getSoapStub(IRbacAppSoap.class,
        base + "RbacApp?wsdl");
    List<String> roles = new ArrayList<>();
    for (RoleSoapRow row : rbac.getRoleList(sid, "proj1002").getDataRows()) {
      roles.add(row.getId());
    }
    // its own role, then the parent's that do not prevent inheritance
    assertEquals(Arrays.asList("role1004", "role1001", "role1003"), roles);
    RoleClusterSoapRow[] clusters = rbac.listClusters(sid, "role1001").getDataRows();
    assertEquals("scm_commit", clusters[0].getOperationClusterName());
    assertEquals("reps1001", clusters[0].getFolderId());

    try {
      rbac.getRoleList(sid, "proj9999");
      fail();
    } catch (NoSuchObjectFault expected) {
      assertEquals("NoSuchObjectFault", expected.getFaultCode().getLocalPart());
    }
    try {
      galroTo().getUserData(sid, "nobody");
      fail();
    } catch (NoSuchObjectFault expected) {
      // unknown user
    }
  }

  @Test
  public void repositoriesAndAdapterParams() throws Exception {
    String admin = login("admin", "admin-secret");
    IScmAppSoap scm = (IScmAppSoap) ClientSoapStubFactory.getSoapStub(IScmAppSoap.class,
        base + "ScmApp?wsdl");
    assertEquals(Arrays.asList("reps1001", "reps1002", "reps1004"),
        repoIds(scm.getRepositoryList(admin, "proj1001").getDataRows()));
    assertEquals(Arrays.asList("reps1001", "reps1002", "reps1003"),
        repoIds(scm.getRepositoryListForExternalSystem(admin, "exsy1001", null).getDataRows()));
    // bob holds a role in proj1001 through his group, dave none
    assertEquals(Arrays.asList("reps1001", "reps1002"),
        repoIds(scm.getRepositoryListForExternalSystem(admin, "exsy1001", "bob").getDataRows()));
    assertEquals(Arrays.<String>asList(),
        repoIds(scm.getRepositoryListForExternalSystem(admin, "exsy1001", "dave").getDataRows()));

    SoapNamedValues params = scm.getExternalSystem(admin, "exsy1001").getAdapterParams();
    int viewer = Arrays.asList(params.getNames()).indexOf("ScmViewerUrl");
    assertEquals("http://127.0.0.1:8080/gitweb", params.getValues()[viewer]);
    assertTrue(Arrays.asList(params.getNames()).contains("PublicKey"));

    String alice = login("alice", "alice-secret");
    try {
      scm.setRepositoryData(alice, scm.getRepository2DataById(alice, "reps1001"));
      fail();
    } catch (PermissionDeniedFault expected) {
      // only a site administrator changes repositories
    }
  }

  private static List<String> repoIds(RepositorySoapRow[] rows) {
    List<String> ids = new ArrayList<>();
    for (RepositorySoapRow row : rows) {
      ids.add(row.getId());
    }
    return ids;
  }

  @Test
  public void forumTopicIsKeptAndReadBack() throws Exception {
    IDiscussionAppSoap discussion = (IDiscussionAppSoap) ClientSoapStubFactory.getSoapStub(
        IDiscussionAppSoap.class, base + "DiscussionApp?wsdl");
    String alice = login("alice", "alice-secret");
    String topic = discussion.createTopic2(alice, "forum1001", "Review 42", "Please look",
        null, null).getId();
    String first = discussion.getPostList(alice, topic).getDataRows()[0].getId();
    discussion.createPost2(alice, first, "Re: Review 42", "Looks good", null, null);

    PostSoapRow[] posts = discussion.getPostList(alice, topic).getDataRows();
    assertEquals(2, posts.length);
    assertEquals("Please look", posts[0].getMessage());
    assertEquals(first, posts[1].getParentPostId());
    assertEquals("alice", posts[1].getCreatedBy());

    String dave = login("dave", "dave-secret");
    try {
      discussion.createTopic2(dave, "forum1001", "Spam", "", null, null);
      fail();
    } catch (PermissionDeniedFault expected) {
      // dave holds no role in the forum's project
    }
  }

  private static String requestKey(String secret) {
    String payload = System.currentTimeMillis() + ":" + Math.random();
    return payload + ":" + RequestKeys.sign(secret, payload);
  }

  /** An RPC/encoded call with the arguments as arg0, arg1, ..., as the project's locator sends it. */
  private static Object scmListener(String operation, Class<?> returnType, Object... args)
      throws Exception {
    Call call = (Call) new Service().createCall();
    call.setTargetEndpointAddress(new URL(standIn.url() + "/ce-soap/services/ScmListener"));
    call.setOperationName(new QName(AxisEndpoint.NAMESPACE, operation));
    for (int i = 0; i < args.length; i++) {
      call.addParameter("arg" + i, XMLType.XSD_STRING, String.class, ParameterMode.IN);
    }
    call.setReturnType(returnType == String.class ? XMLType.XSD_STRING : Constants.SOAP_ARRAY,
        returnType);
    return call.invoke(args);
  }

  @Test
  public void scmListenerAnswersRoleListsAndChecksCommitMessages() throws Exception {
    HttpURLConnection wsdl = (HttpURLConnection) new URL(standIn.url()
        + "/ce-soap/services/ScmListener?wsdl").openConnection();
    assertEquals(200, wsdl.getResponseCode());

    String secret = standIn.state().scmSharedSecret;
    assertArrayEquals(new String[] {"proj1001:role1002", ":group1001", ".:role3001"},
        (String[]) scmListener("getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles",
            String[].class, requestKey(secret), "bob", "exsy1001"));
    assertArrayEquals(new String[] {":group1001"}, (String[]) scmListener("getUserRoleList",
        String[].class, requestKey(secret), "bob", "exsy1001"));

    assertTrue(((String) scmListener("isValidCommitMessage", String.class, requestKey(secret),
        "alice", "exsy1001", "/demo-docs", "fix typo")).matches("false\n[^\n]*artf.*"));
    assertEquals("true\n", scmListener("isValidCommitMessage", String.class, requestKey(secret),
        "alice", "exsy1001", "/demo-docs", "fix typo, artf1234"));
    String used = requestKey(secret);
    assertTrue(((String) scmListener("isValidCommitMessage", String.class, used, "dave",
        "exsy1001", "/demo-docs", "artf1")).contains("not a member"));

    for (String key : new String[] {requestKey("wrong-secret"), "12:34:xyz", used}) {
      try {
        scmListener("getUserRoleList", String[].class, key, "bob", "exsy1001");
        fail("key " + key + " taken");
      } catch (AxisFault expected) {
        assertEquals("Invalid request key", expected.getFaultString());
      }
    }
  }

  private static String post(String path, String form) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(standIn.url() + path).openConnection();
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = conn.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0;) {
      body.write(b);
    }
    return conn.getResponseCode() + " " + new String(body.toByteArray(), StandardCharsets.UTF_8);
  }

  @Test
  public void tokenVerifiesAgainstTheKeyset() throws Exception {
    String reply = post("/sf/auth/token", "client_id=api-client&grant_type=password"
        + "&scope=urn:ctf:services:gerrit&username=alice&password=alice-secret");
    assertTrue(reply, reply.startsWith("200 "));
    String token = new com.google.gson.JsonParser().parse(reply.substring(4)).getAsJsonObject()
        .get("access_token").getAsString();

    JWKSet keys = JWKSet.load(new URL(standIn.url() + "/sf/auth/token/keyset"));
    SignedJWT jwt = SignedJWT.parse(token);
    RSAKey key = (RSAKey) keys.getKeyByKeyId(jwt.getHeader().getKeyID());
    assertTrue(jwt.verify(new RSASSAVerifier(key)));
    assertEquals("urn:ctf:iss:tf-idp", jwt.getJWTClaimsSet().getIssuer());
    assertEquals(Arrays.asList("gerrit"), jwt.getJWTClaimsSet().getAudience());
    assertEquals("alice", jwt.getJWTClaimsSet().getSubject());

    assertTrue(post("/sf/auth/token", "client_id=api-client&grant_type=password"
        + "&scope=urn:ctf:services:gerrit&username=alice&password=bad")
        .startsWith("400 {\"error\":\"invalid_grant\""));
  }
}

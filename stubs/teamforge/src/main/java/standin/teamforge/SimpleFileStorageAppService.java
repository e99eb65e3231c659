/*
 * TeamForge stand-in (stubs/teamforge): the SimpleFileStorageApp service
 * (ce-soap60/services/SimpleFileStorageApp): uploads in pieces, kept in the state under a key that
 * a later call (a linked application's icon) names.
 */
package standin.teamforge;

import com.galroto.ce.soap60.fault.IllegalArgumentFault;
import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.webservices.filestorage.ISimpleFileStorageAppSoap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

public class SimpleFileStorageAppService extends SoapService implements ISimpleFileStorageAppSoap {
  SimpleFileStorageAppService(State state, Sessions sessions) {
    super(state, sessions);
  }

  @Override
  public String startFileUpload(String sessionId) throws InvalidSessionFault {
    State.StoredFile file = new State.StoredFile();
    file.owner = caller(sessionId).username;
    file.key = state.newId("file");
    state.files.add(file);
    return file.key;
  }

  @Override
  public void write(String sessionId, String fileKey, byte[] data) throws InvalidSessionFault,
      NoSuchObjectFault, IllegalArgumentFault {
    State.StoredFile file = open(sessionId, fileKey);
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    try {
      all.write(Base64.getDecoder().decode(file.base64));
      all.write(data == null ? new byte[0] : data);
    } catch (IOException e) {
      throw new IllegalArgumentFault(e.getMessage());
    }
    file.base64 = Base64.getEncoder().encodeToString(all.toByteArray());
  }

  @Override
  public void endFileUpload(String sessionId, String fileKey) throws InvalidSessionFault,
      NoSuchObjectFault, IllegalArgumentFault {
    open(sessionId, fileKey).complete = true;
  }

  private State.StoredFile open(String sessionId, String fileKey) throws InvalidSessionFault,
      NoSuchObjectFault, IllegalArgumentFault {
    String username = caller(sessionId).username;
    State.StoredFile file = found(fileKey == null ? null : state.file(fileKey), "upload", fileKey);
    require(!file.complete && username.equals(file.owner), "Upload " + fileKey + " is not open");
    return file;
  }
}

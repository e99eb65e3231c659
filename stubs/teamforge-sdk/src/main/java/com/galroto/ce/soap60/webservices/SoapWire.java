package com.galroto.ce.soap60.webservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;

/*
 * Part of the TeamForge stand-in (stubs/teamforge-sdk): the plain wire form its SDK client and its
 * server share. A call is the operation's name and its arguments; a reply is the result or a
 * fault (the fault's class, its code and its reason), all as Java serialization. Only the SDK's
 * own types, strings, boxed primitives and arrays of them are read back.
 */
public final class SoapWire {
  public static final String CONTENT_TYPE = "application/x-java-serialized-object";
  private static final String SDK_PACKAGE = "com.galroto.ce.soap60.";
  private static final String FAULT_PACKAGE = SDK_PACKAGE + "fault.";

  /** An operation's name and its arguments, as the server reads them. */
  public static final class Call {
    public final String operation;
    public final Object[] args;

    Call(String operation, Object[] args) {
      this.operation = operation;
      this.args = args == null ? new Object[0] : args;
    }
  }

  private SoapWire() {
  }

  public static void writeCall(OutputStream out, String operation, Object[] args)
      throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeUTF(operation);
    oos.writeObject(args);
    oos.flush();
  }

  public static Call readCall(InputStream in) throws IOException {
    ObjectInputStream ois = new SdkObjectInputStream(in);
    String operation = ois.readUTF();
    try {
      return new Call(operation, (Object[]) ois.readObject());
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException("bad call " + operation + ": " + e.getMessage(), e);
    }
  }

  public static void writeResult(OutputStream out, Object result) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeBoolean(true);
    oos.writeObject(result);
    oos.flush();
  }

  public static void writeFault(OutputStream out, AxisFault fault) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeBoolean(false);
    String name = fault.getClass().getName();
    oos.writeUTF(name.startsWith(FAULT_PACKAGE) ? name : "");
    QName code = fault.getFaultCode();
    oos.writeUTF(code == null ? "Server" : code.getLocalPart());
    String reason = fault.getFaultReason();
    oos.writeUTF(reason == null ? "" : reason);
    oos.flush();
  }

  /** Returns the result of a reply, or throws the fault it carries. */
  public static Object readReply(InputStream in) throws IOException {
    ObjectInputStream ois = new SdkObjectInputStream(in);
    try {
      if (ois.readBoolean()) {
        return ois.readObject();
      }
    } catch (ClassNotFoundException e) {
      throw new IOException("bad reply: " + e.getMessage(), e);
    }
    String faultClass = ois.readUTF();
    String code = ois.readUTF();
    String reason = ois.readUTF();
    throw toFault(faultClass, code, reason);
  }

  private static RemoteException toFault(String faultClass, String code, String reason) {
    if (faultClass.startsWith(FAULT_PACKAGE)) {
      try {
        Class<?> type = Class.forName(faultClass, true, SoapWire.class.getClassLoader());
        Constructor<?> ctor = type.getConstructor(String.class);
        return (RemoteException) ctor.newInstance(reason);
      } catch (ReflectiveOperationException | ClassCastException e) {
        // falls through to a plain fault with the same code and reason
      }
    }
    return new AxisFault(new QName(code), reason, null, null);
  }

  /** Reads only the SDK's types, strings, boxed primitives and arrays of them. */
  private static final class SdkObjectInputStream extends ObjectInputStream {
    SdkObjectInputStream(InputStream in) throws IOException {
      super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException {
      String name = desc.getName();
      String element = name.replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
      boolean allowed = element.startsWith(SDK_PACKAGE)
          || element.length() == 1
          || element.equals("java.lang.String")
          || element.equals("java.lang.Object")
          || element.equals("java.lang.Number")
          || element.equals("java.lang.Boolean")
          || element.equals("java.lang.Integer")
          || element.equals("java.lang.Long");
      if (!allowed) {
        throw new InvalidClassException(name, "not a type of the TeamForge SDK");
      }
      return Class.forName(name, false, SoapWire.class.getClassLoader());
    }
  }
}

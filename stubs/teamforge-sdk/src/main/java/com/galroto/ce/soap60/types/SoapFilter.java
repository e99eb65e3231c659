package com.galroto.ce.soap60.types;

/*
 * Stand-in for a TeamForge SOAP SDK type (stubs/teamforge-sdk). The project names it only in an
 * operation's signature that nothing calls.
 */
public class SoapFilter implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
}

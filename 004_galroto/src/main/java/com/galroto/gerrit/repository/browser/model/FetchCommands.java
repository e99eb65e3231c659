package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * Has no _type and no root element, so it appears only nested in another response. A null protocol
 * or commands list is omitted from the output.
 */
@XmlType(propOrder = {"protocol", "commands"})
@JsonInclude(Include.NON_NULL)
public class FetchCommands {
  private String protocol;
  private List<Command> commands;

  /**
   * @return the protocol
   */
  public String getProtocol() {
    return protocol;
  }

  /**
   * @param protocol
   *          the protocol to set
   */
  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  /**
   * @return the commands
   */
  public List<Command> getCommands() {
    return commands;
  }

  /**
   * @param commands
   *          the commands to set
   */
  public void setCommands(List<Command> commands) {
    this.commands = commands;
  }
}
